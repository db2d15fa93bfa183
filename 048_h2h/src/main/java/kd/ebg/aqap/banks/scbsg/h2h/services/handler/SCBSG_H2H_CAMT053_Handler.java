/*
 * Turns camt.053 statement files into OverseaDetail records, one per Ntry, and appends them to
 * detailInfoList. isNeedToProcessFile picks the files by name, and processFile hands each one to
 * processHisDetail. processFile logs any exception with the file name and does not rethrow it.
 * initContext must run first, because processHisDetail reads the stored context for the bank
 * version. payInfoList and balanceInfoList are passed through but nothing is added to them here.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.handler;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT940Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class SCBSG_H2H_CAMT053_Handler extends AbstractMT940Handler {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(SCBSG_H2H_CAMT053_Handler.class);

    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        // If parsing fails partway, the details already added from earlier entries stay in
        // detailInfoList.
        try {
            processHisDetail(file, detailInfoList, payInfoList, balanceInfoList);
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理报告[%1$s]出错。", "SCBSG_H2H_CAMT052_Handler_1", "ebg-aqap-banks-scbsg-h2h",
                    new Object[0]), file.getName()), e);
        }

    }

    /**
     * Reads the camt.053 statement shape Document/BkToCstmrStmt/Stmt/Ntry. Every path step assumes
     * the element exists: a missing Acct, Id, Othr or ValDt throws and ends the whole file.
     * NtryDtls, TxDtls and RmtInf may be missing, as on a fee entry.
     */
    private void processHisDetail(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {
        //bkToCstmrStmt
        Element root = this.getRootFromFile(file, "UTF-8");
        // Children are looked up in the root's own namespace, so the file's declared default
        // namespace is used whatever its URI is.
        Namespace ns = root.getNamespace();
        Element bkToCstmrStmt = root.getChild("BkToCstmrStmt", ns);
        List<Element> stmtList = bkToCstmrStmt.getChildren("Stmt", ns);
        for (Element stmt : stmtList) {
            Element acct = stmt.getChild("Acct", ns);
            Element id = acct.getChild("Id", ns);
            Element othr = id.getChild("Othr", ns);
            // The account number comes from Acct/Id/Othr/Id and is stamped on every Ntry in this
            // Stmt.
            String acntNumber = othr.getChildText("Id", ns);
            List<Element> list = stmt.getChildren("Ntry", ns);
            for (Element Ntry : list) {
                OverseaDetail detail = new OverseaDetail();
                Element amt = Ntry.getChild("Amt", ns);
                String amtText = amt.getText();
                String ccy = amt.getAttributeValue("Ccy");
                String cdtDbtInd = Ntry.getChildText("CdtDbtInd", ns);
                Element valDt = Ntry.getChild("ValDt", ns);
                // Only the Dt child of ValDt is read. If it is absent, getChildText returns null
                // and LocalDate.parse throws.
                detail.setTxDate(LocalDate.parse(valDt.getChildText("Dt", ns), DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                detail.setNumber(acntNumber);
                // Both the bank name and the bank version are set from the context's bank version
                // ID, so context must not be null here.
                detail.setPayBankName(context.getBankVersionID());
                detail.setPayBankVersion(context.getBankVersionID());
                detail.setDetailFileName(file.getName());
                detail.setCreatetime(LocalDateTime.now());
                detail.setCustomId(EBContext.getContext().getCustomID());
                detail.setCurrency(ccy);
                // The amount text is parsed as written. The debit or credit direction is carried
                // only by cordFlag.
                detail.setTxAmt(new BigDecimal(amtText));
                // The indicator is matched ignoring case. Any other value is only logged: cordFlag
                // stays unset, but the detail is still added.
                if ("DBIT".equalsIgnoreCase(cdtDbtInd)) {
                    detail.setCordFlag("DEBIT");
                } else if ("CRDT".equalsIgnoreCase(cdtDbtInd)) {
                    detail.setCordFlag("CREDIT");
                } else {
                    logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向。",
                            "SCBSG_H2H_CAMT052_Handler_2", "ebg-aqap-banks-scbsg-h2h",
                            new Object[0]), cdtDbtInd));
                }
                Element ntryDtls = Ntry.getChild("NtryDtls", ns);
                Element txDtls = ntryDtls == null ? null : ntryDtls.getChild("TxDtls", ns);
                Element rmtInf = txDtls == null ? null : txDtls.getChild("RmtInf", ns);
                // Each step is null-guarded, and only the first Ustrd becomes the explanation.
                List<Element> ustrd = rmtInf == null ? null : rmtInf.getChildren("Ustrd", ns);
                if (CollectionUtil.isNotEmpty(ustrd)) {
                    Element element = ustrd.get(0);
                    detail.setExplanation(element.getText());
                }
                detailInfoList.add(detail);

            }
        }
    }

    @Override
    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // The match is case-sensitive, so a name containing only "camt053" in lower case is not
        // processed.
        return fileName.contains("CAMT053") || fileName.contains("CAMT53");
    }
}

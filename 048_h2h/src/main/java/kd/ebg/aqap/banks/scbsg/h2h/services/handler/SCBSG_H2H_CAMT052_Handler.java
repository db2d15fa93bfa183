/*
 * Turns SCB H2H bank report files into detail and balance records, appending them to lists the
 * caller supplies. processFile routes each file by name. CAMT052 or CAMT52 files are parsed as XML
 * account reports, giving one detail per entry. Balance-pattern files are read as CSV, and only
 * their first line becomes a balance. Both parsers take the bank version ID from the context
 * stored by initContext, and each file's errors are logged and never thrown to the caller.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT942Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class SCBSG_H2H_CAMT052_Handler extends AbstractMT942Handler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(SCBSG_H2H_CAMT052_Handler.class);

    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) {
        try {
            // The detail check runs first, so a name matching both patterns is parsed only as a
            // detail report.
            if (isTodayDetail(file.getName())) {
                processTodayDetail(file, detailInfoList, payInfoList, balanceInfoList);
            } else if (isBalance(file.getName())) {
                processTodayBalance(file, balanceInfoList);
            }
        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString("处理报告[%1$s]出错。", "SCBSG_H2H_CAMT052_Handler_1", "ebg-aqap-banks-scbsg-h2h", new Object[0]), file.getName()), e);
        }
    }

    private void processTodayBalance(File file, List<OverseaBalance> balanceInfoList) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                //只取第一行数据
                if ((line = reader.readLine()) != null) {
                    // Quotes are stripped before splitting, and the -1 limit keeps trailing empty
                    // fields so the fixed indices below still line up when the last columns are
                    // blank.
                    line = line.replaceAll("\"", "");
                    String[] split = line.split(",", -1);
                    OverseaBalance balanceInfo = new OverseaBalance();
                    // Uses columns 5 account, 6 currency, 11 available, 13 current, and 8 or else
                    // 7 for the date. A line with fewer than 14 fields throws
                    // ArrayIndexOutOfBoundsException, which the catch logs, and no balance is
                    // added.
                    balanceInfo.setNumber(split[5]);
                    balanceInfo.setCurrency(split[6]);
                    //可用余额
                    String availableBalance = split[11];
                    // A blank amount leaves that balance unset; a non-numeric one throws
                    // NumberFormatException and drops the whole record.
                    if (StringUtils.isNotEmpty(availableBalance)) {
                        balanceInfo.setAvailableBalance(new BigDecimal(availableBalance));
                    }
                    //当前余额
                    String currentBalance = split[13];
                    if (StringUtils.isNotEmpty(currentBalance)) {
                        balanceInfo.setCurrentBalance(new BigDecimal(currentBalance));
                    }

                    String balanceDate = split[8];
                    //第9列日期为空时取第8列
                    if (StringUtils.isEmpty(balanceDate)) {
                        balanceDate = split[7];
                    }

                    // The date must be dd/MM/yyyy, the same pattern the request file uses, and is
                    // stored as midnight of that day.
                    balanceInfo.setBalanceDate(LocalDate.parse(balanceDate, DateTimeFormatter.ofPattern("dd/MM/yyyy")).atStartOfDay());
                    balanceInfo.setUpdateSource(file.getName());
                    balanceInfo.setBankVersion(context.getBankVersionID());
                    balanceInfoList.add(balanceInfo);
                }
            }

        } catch (Exception e) {
            logger.error("解析余额文件异常", e);
        }

        // The count is the size of the whole list passed in, so it includes any records added
        // before this call.
        logger.info("从余额文件解析出余额记录笔数:{}", balanceInfoList.size());
    }

    private void processTodayDetail(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList) throws Exception {

        // Every lookup below uses the root's namespace, so children in any other namespace are not
        // found.
        Element root = getRootFromFile(file, "UTF-8");

        Namespace ns = root.getNamespace();

        Element bkToCstmrAcctRpt = root.getChild("BkToCstmrAcctRpt", ns);
        // Every element on the path from Rpt to Othr/Id, and each Ntry's ValDt, is required; a
        // missing one throws, which aborts the rest of the file. NtryDtls, TxDtls and RmtInf may
        // be missing, as on a fee entry.
        List<Element> rptList = bkToCstmrAcctRpt.getChildren("Rpt", ns);
        for (Element rpt : rptList) {
            Element acct = rpt.getChild("Acct", ns);
            Element id = acct.getChild("Id", ns);
            Element othr = id.getChild("Othr", ns);
            // This one account number is applied to every Ntry inside the same Rpt.
            String acntNumber = othr.getChildText("Id", ns);

            List<Element> list = rpt.getChildren("Ntry", ns);
            for (Element Ntry : list) {
                OverseaDetail detail = new OverseaDetail();
                Element amt = Ntry.getChild("Amt", ns);
                String amtText = amt.getText();
                // The amount is stored unsigned; debit or credit is carried only by CdtDbtInd.
                String ccy = amt.getAttributeValue("Ccy");
                //借贷标志
                String cdtDbtInd = Ntry.getChildText("CdtDbtInd", ns);
                Element valDt = Ntry.getChild("ValDt", ns);
                String dt = valDt.getChildText("Dt", ns);
                // Value dates are ISO yyyy-MM-dd here, unlike the dd/MM/yyyy dates of the balance
                // CSV.
                detail.setTxDate(LocalDate.parse(dt, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                detail.setNumber(acntNumber);
                detail.setPayBankName(context.getBankVersionID());
                detail.setPayBankVersion(context.getBankVersionID());
                detail.setDetailFileName(file.getName());
                detail.setCreatetime(LocalDateTime.now());
                detail.setCustomId(EBContext.getContext().getCustomID());

                detail.setCurrency(ccy);
                detail.setTxAmt(new BigDecimal(amtText));
                // Any indicator other than DBIT or CRDT only logs, and the detail is still added
                // with no flag set.
                if ("DBIT".equalsIgnoreCase(cdtDbtInd)) {
                    detail.setCordFlag("DEBIT");
                } else if ("CRDT".equalsIgnoreCase(cdtDbtInd)) {
                    detail.setCordFlag("CREDIT");
                } else {
                    logger.info(String.format(ResManager.loadKDString("未能确定借贷标志[%1$s]所属的类型,无法设置金额借贷方向。", "SCBSG_H2H_CAMT052_Handler_2", "ebg-aqap-banks-scbsg-h2h", new Object[0]), cdtDbtInd));
                }

                Element ntryDtls = Ntry.getChild("NtryDtls", ns);
                Element txDtls = ntryDtls == null ? null : ntryDtls.getChild("TxDtls", ns);
                Element rmtInf = txDtls == null ? null : txDtls.getChild("RmtInf", ns);
                // The null chain leaves the explanation unset for entries without details; when
                // several Ustrd exist, only the first is used.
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
        // Both parsers read the bank version ID from the context stored here.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        //日终明细或者当日余额
        return isTodayDetail(fileName) || isBalance(fileName);
    }

    private boolean isBalance(String fileName) {
        // Matching H2H-501-AERQ requires the .csv ending, so request files named as BalanceImpl
        // writes them, ending in .H2H-501-AERQ, are not matched.
        return fileName.contains("H2H-MEC-ACBQ") || fileName.contains("H2H-501-AERQ.csv");
    }

    private boolean isTodayDetail(String fileName) {
        // Both spellings are accepted, but contains is case-sensitive, so lowercase camt052 names
        // are skipped.
        return fileName.contains("CAMT052") || fileName.contains("CAMT52");
    }
}

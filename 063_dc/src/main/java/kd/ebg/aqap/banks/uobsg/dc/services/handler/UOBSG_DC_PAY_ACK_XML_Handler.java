/*
 * Reads payment status report XML files (CstmrPmtStsRpt) and maps the bank's status codes onto
 * stored payments. isNeedToProcessFile accepts names matching the batch-level patterns
 * (isStatus123) or the transaction-level pattern (isStatus4). processFile sends each file to
 * processFileLevelACK or processTransactionLevelACK. Both read the batch id from OrgnlMsgId, load
 * that batch's payments through OverseaDBHelper and set their states through EBGBusinessUtils.
 * getRootFromFile reads and logs the whole file before parsing it into a JDOM root element.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.handler;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractACKHandler;
import kd.ebg.aqap.proxy.oversea.utils.JDom11Utils;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.commons.io.FileUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * 回执文件分两类
 * 01 文件名以PA开头，以_1/A1/R1加.xml(.pgp)结尾：批次的状态（1-3级回执）
 * 02 文件名以PA开头，含O1，以.xml(.pgp)结尾：明细的状态（4级回执）
 */

public class UOBSG_DC_PAY_ACK_XML_Handler extends AbstractACKHandler {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(UOBSG_DC_PAY_ACK_XML_Handler.class);

    @Override
    public void initContext(EBContext ebContext) {
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // Either pattern family admits the file. processFile then tries isStatus123 first.
        return isStatus123(fileName) || isStatus4(fileName);
    }

    public boolean isStatus123(String fileName) {
        // The first two patterns accept ".xml" or ".xml.pgp", optionally followed by another
        // ".xml", while the R1 pattern ends at ".xml" or ".xml.pgp".
        String regStatus1 = "^(PA).*(_1(\\.xml|\\.xml\\.pgp)(\\.xml)?)$";
        String regStatus2 = "^(PA).*(A1(\\.xml|\\.xml\\.pgp)(\\.xml)?)$";
        String regStatus3 = "^(PA).*(R1(\\.xml|\\.xml\\.pgp))$";
        String[] regs = {regStatus1, regStatus2, regStatus3};
        for (String reg : regs) {
            if (fileName.matches(reg)) {
                return true;
            }
        }
        return false;
    }

    public boolean isStatus4(String fileName) {
        // "O1" may appear anywhere after the leading "PA", with any text between it and the final
        // ".xml" or ".xml.pgp".
        String reg = "^(PA).*(O1.*(\\.xml|\\.xml\\.pgp))$";
        return fileName.matches(reg);
    }


    @Override
    protected List<PaymentInfo> processFile(File file) {

        List<PaymentInfo> list = Lists.newArrayList();
        try {
            // A name matching both families is handled as batch-level. For example,
            // "PA_x_O1_1.xml" matches regStatus1 and also isStatus4.
            if (isStatus123(file.getName())) {
                logger.info("Level 1-3 Status Report File");
                list = processFileLevelACK(file);
            } else if (isStatus4(file.getName())) {
                logger.info("Level 4 Status Report File");
                list = processTransactionLevelACK(file);
            }

        } catch (Exception e) {
            // The list is assigned only after a handler returns, so any exception leaves the
            // caller with the empty list.
            logger.error(String.format(ResManager.loadKDString("处理付款应答报告[%s]出错", "", "", new Object[0]), file.getName()), e);
            logger.error(e.getMessage());
        }
        return list;
    }

    public List<PaymentInfo> processFileLevelACK(File file) throws Exception {
        Element root = getRootFromFile(file, "UTF-8");
        logger.info(root.toString());
        Namespace ns = root.getNamespace();
        Element cstrpt = JDom11Utils.getUnNullChildElement(root, "CstmrPmtStsRpt", ns);

        Element orgnlgst = JDom11Utils.getUnNullChildElement(cstrpt, "OrgnlGrpInfAndSts", ns);
        String batchId = JDom11Utils.getUnNuLLChildText(orgnlgst, "OrgnlMsgId", ns);
        // Every payment in the batch is fetched up front, and all of them receive the same
        // batch-level state below.
        List<PaymentInfo> payInfoList = OverseaDBHelper.getPaymentInfoByBatchId(batchId);
        logger.info("根据批次号查询到" + payInfoList.size() + "笔记录");

        String GrpSts = orgnlgst.getChildText("GrpSts", ns);

        Element StsRsnInf = orgnlgst.getChild("StsRsnInf", ns);
        // The message defaults to the group status code and is replaced by AddtlInf when StsRsnInf
        // is present.
        String txMsg = GrpSts;
        if (StsRsnInf != null) {
            txMsg = StsRsnInf.getChildText("AddtlInf", ns);
        }
        logger.info(String.format(ResManager.loadKDString("批次号:%1$s,GrpSts:%2$s,AddtlInf:%3$s", "UOBSG_DC_PAY_ACK_XML_Handler_5", "ebg-aqap-banks-uobsg-dc", new Object[0]), batchId, GrpSts, txMsg));
        // Any four-character code starting with "AC" (such as ACCP or ACTC) marks the batch
        // SUBMITED with an empty message. This check is case-sensitive, while the codes below are
        // compared ignoring case.
        if (GrpSts.startsWith("AC") && GrpSts.length() == 4) {
            EBGBusinessUtils.setPaymentState(payInfoList, PaymentState.SUBMITED, "", GrpSts, "");
        } else if ("RJCT".equalsIgnoreCase(GrpSts)) {
            EBGBusinessUtils.setPaymentState(payInfoList, PaymentState.FAIL, "", GrpSts, txMsg);
        } else if ("RCVD".equalsIgnoreCase(GrpSts)) {
            EBGBusinessUtils.setPaymentState(payInfoList, PaymentState.SUBMITED, "", GrpSts, "File received");
        } else if ("PART".equalsIgnoreCase(GrpSts)) {
            // A partially accepted batch cannot be resolved per payment from this report, so every
            // payment becomes UNKNOWN.
            EBGBusinessUtils.setPaymentState(payInfoList, PaymentState.UNKNOWN, "", GrpSts, "Partially Accepted");
        } else {
            // An unrecognised code throws before any state is returned. processFile catches the
            // exception and returns an empty list.
            throw EBExceiptionUtil.serviceException("Unknown GroupStatus`" + GrpSts + "`,please contact bank for assistance");
        }
        return payInfoList;
    }


    protected List<PaymentInfo> processTransactionLevelACK(File file) throws Exception {
        Element root = getRootFromFile(file, "UTF-8");
        Namespace ns = root.getNamespace();
        Element cstrpt = JDom11Utils.getUnNullChildElement(root, "CstmrPmtStsRpt", ns);

        Element orgnlgst = JDom11Utils.getUnNullChildElement(cstrpt, "OrgnlGrpInfAndSts", ns);
        String batchId = JDom11Utils.getUnNuLLChildText(orgnlgst, "OrgnlMsgId", ns);
        List<Element> pmtList = cstrpt.getChildren("OrgnlPmtInfAndSts", ns);

        // The map is keyed by OrgnlEndToEndId. If an id appears twice, the later entry wins. Each
        // PaymentInfo here only carries a status and a message.
        Map<String, PaymentInfo> map = new HashMap<>(16);
        for (Element ele : pmtList) {
            // Every TxInfAndSts within each OrgnlPmtInfAndSts is read.
            for (Element TxInfAndSts : ele.getChildren("TxInfAndSts", ns)) {
            String seqId = TxInfAndSts.getChildText("OrgnlEndToEndId", ns);
            String TxSts = TxInfAndSts.getChildText("TxSts", ns);

            Element StsRsnInf = TxInfAndSts.getChild("StsRsnInf", ns);
            String txMsg = TxSts;
            if (StsRsnInf != null) {
                txMsg = StsRsnInf.getChildText("AddtlInf", ns);
            }
            logger.info(String.format(ResManager.loadKDString("批次号:%1$s,TxSts:%2$s,AddtlInf:%3$s", "", "", new Object[0]), batchId, TxSts, txMsg));
            PaymentInfo paymentInfo = new PaymentInfo();
            paymentInfo.setBankStatus(TxSts);
            paymentInfo.setBankMsg(txMsg);
            map.put(seqId, paymentInfo);
            }
        }

        List<PaymentInfo> payInfoList = OverseaDBHelper.getPaymentInfoByBatchId(batchId);
        logger.info("根据批次号" + batchId + "查询到" + payInfoList.size() + "笔记录");
        for (PaymentInfo paymentInfo : payInfoList) {
            // Payments are matched on bankDetailSeqID. A stored payment missing from the report
            // keeps its state but is still returned.
            PaymentInfo info = map.get(paymentInfo.getBankDetailSeqID());
            if (info != null) {
                String status = info.getBankStatus(), txMsg = info.getBankMsg();

                // Codes are compared case-sensitively: ACCP gives SUCCESS, RJCT gives FAIL, and
                // any other code, such as PDNG, leaves the payment SUBMITED with the bank's code
                // and message recorded.
                if ("ACCP".equals(status)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", status, txMsg);
                } else if ("RJCT".equals(status)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", status, txMsg);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", status, txMsg);
                }
                logger.info("付款单明细号<" + paymentInfo.getBankDetailSeqID() + "> 状态<" + status + "> 银行信息<" + txMsg + ">");
            }
        }
        return payInfoList;
    }

    protected Element getRootFromFile(File file, String encoding) throws Exception {

        String fileContent = FileUtils.readFileToString(file, encoding);
        logger.info("文件内容>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        logger.info(fileContent);
        logger.info("文件内容<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // The string is parsed with the same encoding it was read with.
        Document doc = JDom11Utils.str2Doc(fileContent, encoding);
        return doc.getRootElement();
    }


}

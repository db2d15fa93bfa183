/*
 * Reads a pain.002 status report, loads every stored payment of the batch it answers, and sets
 * their states twice: first from the group status, then per transaction matched by end-to-end id.
 * isNeedToProcessFile picks files by their P002-001-003 name part. processFile looks up every
 * child in the root element's own namespace. Any exception is only logged with the file name, and
 * the list as far as it got is returned. A failure before the batch lookup therefore returns an
 * empty list.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.handler;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractACKHandler;
import kd.ebg.aqap.proxy.oversea.utils.JDom11Utils;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The bank's acknowledgements of the payment files: pain.002.001.03 status reports, named like the
 * pain.001.001.03 files sent (".P001-001-003") with P002-001-003. OrgnlMsgId is the batch sent (MsgId),
 * OrgnlEndToEndId a payment of it (EndToEndId, the bank detail sequence id).
 */
public class SCBSG_H2H_PAY_ACK_Handler extends AbstractACKHandler {
    /**
     * Messages stored with each state. The raw bank status and its reason are passed alongside
     * them.
     */
    private static final String SUCCESS = ResManager.loadKDString("交易成功", "SCBSG_H2H_PAY_ACK_Handler_1", "ebg-aqap-banks-scbsg-h2h", new Object[0]);
    private static final String FAIL = ResManager.loadKDString("交易失败", "SCBSG_H2H_PAY_ACK_Handler_2", "ebg-aqap-banks-scbsg-h2h", new Object[0]);
    private static final String SUBMITED = ResManager.loadKDString("银行处理中", "SCBSG_H2H_PAY_ACK_Handler_3", "ebg-aqap-banks-scbsg-h2h", new Object[0]);
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(SCBSG_H2H_PAY_ACK_Handler.class);

    @Override
    public void initContext(EBContext ebContext) {
        // Keeps the given context in the inherited field; nothing else is prepared here.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // Only status reports qualify; the pain.001 files sent carry P001-001-003 instead.
        return fileName.contains("P002-001-003");
    }

    /**
     * A rejected group (GrpSts RJCT) fails every payment of the batch and any other group status keeps
     * them submitted; then each transaction status sets its payment: ACSC or ACCP success, RJCT
     * failed, any other submitted.
     */
    @Override
    protected List<PaymentInfo> processFile(File file) {
        List<PaymentInfo> payInfoList = Lists.newArrayList();
        try {
            // The file is read as UTF-8. The root's namespace is then reused for every lookup
            // below.
            Element root = getRootFromFile(file, "UTF-8");
            Namespace ns = root.getNamespace();
            Element rpt = JDom11Utils.getUnNullChildElement(root, "CstmrPmtStsRpt", ns);
            Element grpInf = JDom11Utils.getUnNullChildElement(rpt, "OrgnlGrpInfAndSts", ns);
            String batchId = JDom11Utils.getUnNuLLChildText(grpInf, "OrgnlMsgId", ns);
            // Payments are found only through OrgnlMsgId, the id of the batch they were sent
            // under.
            payInfoList = OverseaDBHelper.getPaymentInfoByBatchId(batchId);
            String grpSts = grpInf.getChildText("GrpSts", ns);
            // Without GrpSts the group step is skipped, and only the transaction statuses set
            // states.
            if (grpSts != null) {
                // Here RJCT is matched ignoring case, while the transaction statuses below must
                // match exactly in upper case.
                if ("RJCT".equalsIgnoreCase(grpSts)) {
                    EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(payInfoList, PaymentState.FAIL, FAIL, grpSts, reason(grpInf, ns, grpSts));
                } else {
                    EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(payInfoList, PaymentState.SUBMITED, SUBMITED, grpSts, reason(grpInf, ns, grpSts));
                }
            }
            // Transaction statuses are applied after the group status, so they override it. For
            // example, group ACCP followed by TxSts RJCT leaves that payment failed.
            for (Element pmtInf : rpt.getChildren("OrgnlPmtInfAndSts", ns)) {
                for (Element tx : pmtInf.getChildren("TxInfAndSts", ns)) {
                    String seqId = tx.getChildText("OrgnlEndToEndId", ns);
                    String txSts = tx.getChildText("TxSts", ns);
                    String txMsg = reason(tx, ns, txSts);
                    for (PaymentInfo paymentInfo : payInfoList) {
                        // Every payment of the batch is scanned for each transaction. A payment
                        // named by two transactions ends with the status of the later one.
                        if (paymentInfo.getBankDetailSeqID().equals(seqId)) {
                            if ("ACSC".equals(txSts) || "ACCP".equals(txSts)) {
                                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, SUCCESS, txSts, txMsg);
                            } else if ("RJCT".equals(txSts)) {
                                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, FAIL, txSts, txMsg);
                            } else {
                                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, SUBMITED, txSts, txMsg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the caller still gets the payments as updated up to the
            // failure.
            logger.error(String.format(ResManager.loadKDString("处理付款应答报告[%s]出错。", "SCBSG_H2H_PAY_ACK_Handler_0",
                    "ebg-aqap-banks-scbsg-h2h", new Object[0]), file.getName()), e);
        }
        return payInfoList;
    }

    /** StsRsnInf/AddtlInf where the report gives it, else the status. */
    private static String reason(Element parent, Namespace ns, String status) {
        // For example, AddtlInf "wrong account" under StsRsnInf becomes the message. With no
        // StsRsnInf, or no AddtlInf in it, the status code itself, such as RJCT, is used.
        Element stsRsnInf = parent.getChild("StsRsnInf", ns);
        String addtlInf = stsRsnInf == null ? null : stsRsnInf.getChildText("AddtlInf", ns);
        return addtlInf == null ? status : addtlInf;
    }
}

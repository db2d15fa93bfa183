/*
 * Queries the bank for the outcome of one earlier payment submission and maps the reply onto the
 * payment's state. pack builds an XML request carrying the submission date and bank serial of the
 * first payment, under the same business code that getBizCode reports, and wraps it through
 * Packer. parse reads the reply through Parser and checks the head's combined response code. It
 * then reads the body's journal and business status to choose fail, success, still processing or
 * unknown.
 */
package kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdcb.cms.utils.Packer;
import kd.ebg.aqap.banks.cdcb.cms.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 交易查证
 */

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, since pack only reads the first entry of the request's payment
        // list.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankRequest) {
        PaymentInfo paymentInfo = (PaymentInfo) bankRequest.getPaymentInfos().get(0);

        Element reqRoot = Packer.creatHead("03020104A0239", Sequence.gen18Sequence());

        Element reqBody = JDomUtils.addChild(reqRoot, "body");
        // The date the payment was submitted and its bank batch serial tell the bank which earlier
        // transaction to look up.
        JDomUtils.addChild(reqBody, "reqDate", LocalDateUtil.formatDate(paymentInfo.getSubmitSuccessTime()));
        JDomUtils.addChild(reqBody, "reqSerialNo", paymentInfo.getBankBatchSeqId());

        // Serialized without an XML declaration, in the request's charset, before Packer wraps it
        // into the outgoing message.
        String msg = JDomUtils.root2StringWithoutXMLDeclaration(reqRoot, RequestContextUtils.getCharset());

        return Packer.createCommonMsg(msg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankRequest, String rSMsg) {

        List<PaymentInfo> paymentInfos = bankRequest.getPaymentInfos();

        Element resMsg = Parser.getResponseElement(rSMsg);
        // 获取报文头  
        Element resHead = resMsg.getChild("head");
        // 获取body
        Element resBody = resMsg.getChild("body");

        // 校验
        BankResponse bankResponse = Parser.parseBankResponse(resHead);

        // Only a head with succ_flag 0 and ret_code 0000 counts as answered. Any other code marks
        // the payments UNKNOWN with that code and message, not FAIL.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            //业务处理成功：
            String busiStat = resBody.getChildText("busiStat");
            String jnlStat = resBody.getChildText("jnlStat");
            String jnlMsg = resBody.getChildText("jnlMsg");
            // Journal status is checked first: N or F fails the payment whatever busiStat says,
            // e.g. jnlStat F with busiStat S still ends as FAIL.
            if ("N".equals(jnlStat) || "F".equals(jnlStat)) {
                //流水状态为N或F，本次交易失败
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_0", "ebg-aqap-banks-cdcb-cms", new Object[0]), jnlStat, jnlMsg);
            } else {
                //按业务状态判断：F-失败，S-成功，其他视为处理中
                if ("F".equals(busiStat)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_0", "ebg-aqap-banks-cdcb-cms", new Object[0]), busiStat, jnlMsg);
                } else if ("S".equals(busiStat)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-cdcb-cms", new Object[0]), busiStat, jnlMsg);
                } else {
                    // Any busiStat other than F or S, including a missing element, which reads as
                    // null, leaves the payment SUBMITED.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_2", "ebg-aqap-banks-cdcb-cms", new Object[0]), busiStat, jnlMsg);
                }
            }
        } else {
            // 未知的情况
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_3", "ebg-aqap-banks-cdcb-cms", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "03020104A0239";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易查证", "QueryPayImpl_4", "ebg-aqap-banks-cdcb-cms", new Object[0]);
    }


}

/*
 * Reads the bank's reply to a same-bank transfer and sets the payment state. parsePay parses the
 * XML with the request context's charset and has GYB_Parser extract the common response code and
 * message. It then maps code 0000 to SUCCESS and any other code to UNKNOWN, on every entry of the
 * array.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.samebank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TransferSameBankParser {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(TransferSameBankParser.class);

    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element headEl = bank_root.getChild("RespondHeader");
        Element bodyEl = bank_root.getChild("RespondBody");
        // The code and message come from the common part of the reply, which GYB_Parser reads from
        // the root element.
        BankResponse headRsp=GYB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        PaymentInfo paymentInfo = paymentInfos[0];
        // A code other than 0000 does not mark the payment failed. It is left UNKNOWN, and the
        // bank's code and message are kept for a later status check.
        if ("0000".equals(bankStatus)) {
            // In the success case the bank code is stored with an empty message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","TransferSameBankParser_0","ebg-aqap-banks-gyb-dc",new Object[0]),
                    bankStatus, "");
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未知","TransferSameBankParser_1","ebg-aqap-banks-gyb-dc",new Object[0]),
                    bankStatus, headRsp.getResponseMessage());
        }
    }

}

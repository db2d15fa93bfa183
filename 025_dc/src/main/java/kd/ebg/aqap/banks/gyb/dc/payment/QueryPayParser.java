/*
 * Turns the transfer-result reply into payment states. The header code decides whether the request
 * was handled, and the record's TransStatus decides the outcome.
 */
package kd.ebg.aqap.banks.gyb.dc.payment;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public final class QueryPayParser {
    private  EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr,encoding);
        Element RespondBody = bank_root.getChild("RespondBody");

        // RespondBody and RespondRecord are read before the header code is checked, so a reply
        // lacking them fails with a null pointer even when the code is not "0000".
        Element body = RespondBody.getChild("RespondRecord");
        BankResponse headRsp =    GYB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        String bodyStauts = body.getChildTextTrim("TransStatus");
        if ("0000".equals(bankStatus)) {//处理请求成功
            PaymentInfo paymentInfo = paymentInfos[0];
            // With header "0000", status "0" gives SUCCESS, "2" gives FAIL with the header
            // message, and any other value, including a missing one, gives UNKNOWN.
            if ("0".equals(bodyStauts)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", bankStatus, "");
            }else if("2".equals(bodyStauts)) {//交易状态
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
            }else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            }
        } else {//处理请求失败
            // A header code other than "0000" marks every payment UNKNOWN, never FAIL.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
        }
    }
}

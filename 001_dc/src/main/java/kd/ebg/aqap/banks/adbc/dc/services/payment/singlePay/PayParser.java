/*
 * Interprets the bank's immediate reply to a transfer. The reply is parsed by
 * Parser.parseResponse, its code is stored on the payments as preResponseCode, and the first
 * payment's state is set from it. QueryPayParser later reads that stored code, so this parse has
 * to run before the status query's reply is parsed.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

final class PayParser {

    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {

            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("获得报文为空",
                            "PayParser_0", "ebg-aqap-banks-adbc-dc"));
        }

        BankResponse rsp = Parser.parseResponse(rspStr);
        // The code is saved on every payment in the array, not only the first, so the later result
        // query can read it.
        PaymentInfoSysFiled.set(paymentInfos, "preResponseCode", rsp.getResponseCode());

        // Only S0121 counts as accepted and marks the payment submitted. Any other code, including
        // a rejection, leaves the outcome unknown until the status query resolves it.
        if ("S0121".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中",
                            "PayParser_1", "ebg-aqap-banks-adbc-dc"),
                    rsp.getResponseCode(),
                    rsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知",
                            "PayParser_3", "ebg-aqap-banks-adbc-dc"),
                    rsp.getResponseCode(),
                    rsp.getResponseMessage());
        }
    }

}

/*
 * Reads the bank's immediate reply to a batch transfer. An empty reply throws a service exception;
 * otherwise Parser.parseResponse yields the response code, which is stored on every payment as
 * preResponseCode and decides the state.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

final class PayParser {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);

    /**
     * 解析转账交易接口返回报文信息
     */
    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {
    	// 根据返回报文判断成功还是失败
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空"
                    , "PayParser_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        BankResponse rsp = Parser.parseResponse(rspStr);
        // Kept for QueryPayParser, which treats a later S0127 as a failure only when this code
        // starts with A00 or B00.
        PaymentInfoSysFiled.set(paymentInfos, "preResponseCode", rsp.getResponseCode());
        // S0121 is the only code treated as accepted: each payment is marked submitted with a
        // bank-processing note and waits for the result query.
        if ("S0121".equals(rsp.getResponseCode())) {
            for (int i = 0; i < paymentInfos.length; i++) {
                EBGBusinessUtils.setPaymentState(paymentInfos[i]
                        , PaymentState.SUBMITED
                        , ResManager.loadKDString("银行处理中"
                                , "PayParser_1", "ebg-aqap-banks-adbc-dc", new Object[0])
                        , rsp.getResponseCode()
                        , rsp.getResponseMessage());
            }
            logger.info("银行返回码为" + rsp.getResponseCode() + "，解析转账支付成功！");
        } else {
            // Any other code marks the whole batch unknown rather than failed, leaving the final
            // outcome to the result query.
            EBGBusinessUtils.setPaymentState(paymentInfos
                    , PaymentState.UNKNOWN
                    , ResManager.loadKDString("交易未知"
                            , "PayParser_2", "ebg-aqap-banks-adbc-dc", new Object[0])
                    , rsp.getResponseCode()
                    , rsp.getResponseMessage());
        }

    }
}

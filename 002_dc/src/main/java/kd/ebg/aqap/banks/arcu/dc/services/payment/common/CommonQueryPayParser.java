/*
 * Applies a payment-result query reply to a batch of payments. After parsing with the request
 * charset and checking the common header, it reads each Map row under Body/List and builds a key
 * from payer account, payee account, amount and payee name. It then looks that key up in a map
 * built the same way from the payments. A matched payment becomes SUCCESS for status "0", FAIL for
 * "1", "2" or "7", and UNKNOWN otherwise, with CommonParser.getBankMsg giving the bank text.
 * Unlike CommonParser, a bad header code or an empty row list throws instead of setting a state.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 对支付状态查询报文进行解析
 */
public class CommonQueryPayParser {

    public static void parserPaymentState(PaymentInfo[] paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        // Any code other than "000000", including null, takes the else branch and throws with the
        // bank's code in the message, and no payment state is changed.
        if (null != bankResponse.getResponseCode() && "000000".equals(bankResponse.getResponseCode())) {
            Element body = JDomUtils.getChildElement(root, "Body");
            Element list = JDomUtils.getChildElement(body, "List");
            List<Element> mapsList = list.getChildren("Map");
            // Zero Map rows is an error, not "nothing to update": it throws the empty-detail
            // service exception.
            if (mapsList.size() > 0) {
                // 按付款账号+收款账号+金额+收款户名匹配明细与支付信息
                Map<String, PaymentInfo> paymentUniquece = getPaymentUniqueFlag(paymentInfos);
                for (int i = 0; i < mapsList.size(); i++) {
                    String payerAcNo = JDomUtils.getChildText(mapsList.get(i), "PayerAcNo");
                    String payeeAcNo = JDomUtils.getChildText(mapsList.get(i), "PayeeAcNo");
                    String amout = JDomUtils.getChildText(mapsList.get(i), "Amount");
                    String payeeAcName = JDomUtils.getChildText(mapsList.get(i), "PayeeAcName");
                    // Parts are joined with no separator, in the same order as
                    // getPaymentUniqueFlag, and each must equal the payment's string form exactly;
                    // an Amount of "100.00" does not match a payment amount that prints as
                    // "100.0".
                    String seqenceID = payerAcNo + payeeAcNo + amout + payeeAcName;
                    String status = JDomUtils.getChildText(mapsList.get(i), "Status");
                    // Rows with no matching payment are skipped, and payments that no row matches
                    // keep their current state; if two rows share a key, the later row's status is
                    // applied last.
                    if (paymentUniquece.containsKey(seqenceID)) {
                        PaymentInfo payInfo = paymentUniquece.get(seqenceID);
                        if (isSuccess(status)) {
                            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "CommonQueryPayParser_2", "ebg-aqap-banks-arcu-dc", new Object[0]), status, CommonParser.getBankMsg(status));
                        } else if (isFailed(status)) {
                            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "CommonQueryPayParser_3", "ebg-aqap-banks-arcu-dc", new Object[0]), status, CommonParser.getBankMsg(status));
                        } else {
                            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "CommonQueryPayParser_4", "ebg-aqap-banks-arcu-dc", new Object[0]), status, CommonParser.getBankMsg(status));
                        }
                    }
                }
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行明细为空。", "CommonQueryPayParser_1", "ebg-aqap-banks-arcu-dc", new Object[0]));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询交易结果出错。银行返回:%s。", "CommonQueryPayParser_5", "ebg-aqap-banks-arcu-dc", new Object[0]), bankResponse.getResponseCode()));
        }
    }

    private static boolean isSuccess(String statusCode) {
        if ("0".equals(statusCode)) {
            return true;
        }
        return false;
    }

    /**
     * Only "1", "2" and "7" count as failures; every other non-"0" code is left to the UNKNOWN
     * branch.
     */
    private static boolean isFailed(String statusCode) {
        if ("1".equals(statusCode) || "2".equals(statusCode) || "7".equals(statusCode)) {
            return true;
        }
        return false;
    }

    /**
     * Keys each payment by account number, payee account, amount text and payee name, in the same
     * order as the row key. A null field becomes the text "null". Payments with equal keys
     * overwrite one another, so only the last such payment in the array can be matched.
     */
    private static Map<String, PaymentInfo> getPaymentUniqueFlag(PaymentInfo[] paymentInfos) {
        Map<String, PaymentInfo> paymentUniquesMap = new ConcurrentHashMap<>();
        for (int i = 0; i < paymentInfos.length; i++) {
            String accNo = paymentInfos[i].getAccNo();
            String incomeAccNo = paymentInfos[i].getIncomeAccNo();
            String amount = paymentInfos[i].getAmount().toString();
            String incomeAccName = paymentInfos[i].getIncomeAccName();
            String seqence = accNo + incomeAccNo + amount + incomeAccName;
            paymentUniquesMap.put(seqence, paymentInfos[i]);
        }
        return paymentUniquesMap;
    }

}

/*
 * Turns the bank's query reply into a state on the first PaymentInfo. Unlike PayParser, a
 * non-"000000" response code throws a service exception carrying the bank's message instead of
 * setting UNKNOWN. On success, check first compares the reply with the stored payment and throws
 * on any difference. Only then is pay_status mapped: "1" to SUCCESS, "2" to FAIL, a code in
 * submiteds to SUBMITED, and anything else to UNKNOWN.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ncb.dc.helper.Constant;
import kd.ebg.aqap.banks.ncb.dc.helper.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public final class QueryPayParser {
    /**
     * This set differs from PayParser's. For example, "1" means SUBMITED there but SUCCESS here,
     * while "3", "8", "14" and "16" become UNKNOWN here.
     */
    private static String[] submiteds = new String[]{"4", "5", "7", "9", "17", "18", "19", "20", "21", "22", "23", "24"};

    public QueryPayParser() {
    }

    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parserCommonInfo(root);
        if (!"000000".equals(bankResponse.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%1$s", "QueryPayParser_6", "ebg-aqap-banks-ncb-dc", new Object[0]), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        } else {
            PaymentInfo paymentInfo = paymentInfos[0];
            Element resBody = JDomUtils.getChildElement(root, "body");
            String status = JDomUtils.getChildText(resBody, "pay_status");
            // check runs before any setPaymentState call, so a mismatch throws and this method
            // leaves the payment's state as it was.
            this.check(paymentInfo, resBody);
            if ("1".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", status, Constant.PAYSTATUSMAP.get(status));
            } else if ("2".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", status, Constant.PAYSTATUSMAP.get(status));
            } else if (Arrays.asList(submiteds).contains(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", status, Constant.PAYSTATUSMAP.get(status));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", status, Constant.PAYSTATUSMAP.get(status));
            }

        }
    }

    /**
     * Collects every mismatch into one message and throws once at the end. The amount is compared
     * numerically, while the account numbers and payee name use exact, case-sensitive equals with
     * the stored value on the left. A pay_amount that is not numeric makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    private void check(PaymentInfo paymentInfo, Element resBody) {
        String msg = "";
        // compare by value so that differing scales (e.g. 100.0 vs 100.00) still match
        if (paymentInfo.getAmount().compareTo(new BigDecimal(JDomUtils.getChildText(resBody, "pay_amount"))) != 0) {
            msg = String.format(ResManager.loadKDString("金额不匹配：%1$s，%2$s。", "QueryPayParser_7", "ebg-aqap-banks-ncb-dc", new Object[0]), paymentInfo.getAmount(), JDomUtils.getChildText(resBody, "pay_amount"));
        }

        if (!paymentInfo.getAccNo().equals(JDomUtils.getChildText(resBody, "payer_acct_no"))) {
            msg = msg + String.format(ResManager.loadKDString("账号不匹配：%1$s，%2$s。", "QueryPayParser_8", "ebg-aqap-banks-ncb-dc", new Object[0]), paymentInfo.getAccNo(), JDomUtils.getChildText(resBody, "payer_acct_no"));
        }

        // If both the amount and this account differ, the message holds both parts in order,
        // amount first.
        if (!paymentInfo.getIncomeAccNo().equals(JDomUtils.getChildText(resBody, "payee_acct_no"))) {
            msg = msg + String.format(ResManager.loadKDString("收款账号不匹配：%1$s，%2$s。", "QueryPayParser_9", "ebg-aqap-banks-ncb-dc", new Object[0]), paymentInfo.getIncomeAccNo(), JDomUtils.getChildText(resBody, "payee_acct_no"));
        }

        if (!paymentInfo.getIncomeAccName().equals(JDomUtils.getChildText(resBody, "payee_acct_name"))) {
            msg = msg + String.format(ResManager.loadKDString("收款账户名不匹配：%1$s，%2$s。", "QueryPayParser_10", "ebg-aqap-banks-ncb-dc", new Object[0]), paymentInfo.getIncomeAccName(), JDomUtils.getChildText(resBody, "payee_acct_name"));
        }

        // An empty msg means all four fields matched.
        if (!StringUtils.isEmpty(msg)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("匹配失败：%1$s。", "QueryPayParser_11", "ebg-aqap-banks-ncb-dc", new Object[0]), msg));
        }
    }
}

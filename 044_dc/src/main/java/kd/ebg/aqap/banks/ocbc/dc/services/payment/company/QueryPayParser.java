/*
 * Reads the bank's reply to a status query and records the result on the first PaymentInfo. The
 * reply is parsed in the request context's charset. The header under opRep is checked first, and
 * only a success code leads on to the status code JYZT in opResultSet/opResult.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayParser {
    /**
     * Only paymentInfos[0] is updated, which matches the single-payment query that QueryPayPacker
     * builds.
     */
    public static void parseQueryPay(PaymentInfo[] paymentInfos, String resData) throws EBServiceException {
        Element root = JDomUtils.string2Root(resData, RequestContextUtils.getCharset());
        Element opRep = root.getChild("opRep");
        BankResponse parseHeader = OCBC_DC_Parser.parseHeader(opRep);
        PaymentInfo paymentInfo = paymentInfos[0];
        // Any response code other than "000000" throws, with the code and message joined by a
        // space. In that case no payment state is set.
        if (!"000000".equalsIgnoreCase(parseHeader.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("同步付款失败 :%1$s。",
                    "QueryPayParser_5", "ebg-aqap-banks-ocbc-dc"), StringUtils.catWithSpace(new String[]{parseHeader.getResponseCode(), parseHeader.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);
        } else {
            Element opResultSet = opRep.getChild("opResultSet");
            Element opResult = opResultSet.getChild("opResult");
            // The status text ZTSM is stored next to JYZT with every state below.
            String JYZT = opResult.getChildTextTrim("JYZT");
            String ZTSM = opResult.getChildTextTrim("ZTSM");

            // The mapping runs as follows: "13" becomes SUCCESS, and "14", "15", "16", "06" or
            // "04" become FAIL. "11" or "12" become SUBMITED. Any other value, including a missing
            // JYZT (null), becomes UNKNOWN, so a status code not listed here never marks a payment
            // failed.
            if ("13".equalsIgnoreCase(JYZT)) {
                //支付成功
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                        "QueryPayParser_1", "ebg-aqap-banks-ocbc-dc"), JYZT, ZTSM);
            } else if ("14".equalsIgnoreCase(JYZT) || "15".equalsIgnoreCase(JYZT) || "16".equalsIgnoreCase(JYZT) || "06".equalsIgnoreCase(JYZT) || "04".equalsIgnoreCase(JYZT)) {
                //支付失败
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                        "QueryPayParser_2", "ebg-aqap-banks-ocbc-dc"), JYZT, ZTSM);
            } else if ("11".equalsIgnoreCase(JYZT) || "12".equalsIgnoreCase(JYZT)) {
                //支付中
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                        "QueryPayParser_3", "ebg-aqap-banks-ocbc-dc"), JYZT, ZTSM);
            } else {
                //未确认
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认",
                        "QueryPayParser_4", "ebg-aqap-banks-ocbc-dc"), JYZT, ZTSM);
            }

        }
    }
}

/*
 * Reads the reply to the CBE010 status query and sets the final state of every payment in the
 * given list. The reply has the same layout as the payment reply: a "|"-separated return code,
 * with the XML after the first "#". Unlike PayImpl.parse, orderState "90" means success here. "99"
 * means failure, and any other value leaves the payment unknown.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.inner;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内单笔付款状态查询报文解析类
 */
public class QueryPayParser {
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);
    public void parseQueryPay(List<PaymentInfo> paymentInfos, String resp) throws EBServiceException {
        String[] result = resp.split("\\|");
        String reCode=result[0];
        // This literal is the same success code that PayImpl keeps in SUCCESS_CODE. Any other code
        // throws, and no payment state is changed.
        if (!reCode.equalsIgnoreCase("0000000")) {
            logger.error("付款查询失败：" + result[1]);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款查询失败：%s。", "QueryPayParser_6", "ebg-aqap-banks-hrb-dc", new Object[0]), resp));
        }
        else {
            // Takes the text between the first and second "#" as the XML body.
            String xml = resp.split("#")[1];
            Element BankData = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
            Element opRep = JDomUtils.getChildElement(BankData, "opRep");
            Element list = JDomUtils.getChildElement(opRep, "opResult");
            // Both fields are read with getChildTextNotNull, which is given a display label for
            // each field.
            String orderState = JDomUtils.getChildTextNotNull(list, "orderState", ResManager.loadKDString("交易状态", "QueryPayParser_1", "ebg-aqap-banks-hrb-dc", new Object[0]));
            String responseResult = JDomUtils.getChildTextNotNull(list, "responseResult", ResManager.loadKDString("状态说明", "QueryPayParser_2", "ebg-aqap-banks-hrb-dc", new Object[0]));
            if ("90".equalsIgnoreCase(orderState)) {
                // A "90" reply sets SUCCESS, with a fixed success text for both the message and
                // the status description.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-hrb-dc", new Object[0]), orderState, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-hrb-dc", new Object[0]));
            }
            else if ("99".equalsIgnoreCase(orderState)) {
                // "99" keeps the bank's responseResult as the message, with a fixed failure text
                // as the description.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, responseResult, orderState, ResManager.loadKDString("交易失败", "QueryPayParser_4", "ebg-aqap-banks-hrb-dc", new Object[0]));
            }
            else {
                // Any other state becomes UNKNOWN with the bank's explanation, so the payment is
                // not treated as settled.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, responseResult, orderState, ResManager.loadKDString("交易未确认", "QueryPayParser_5", "ebg-aqap-banks-hrb-dc", new Object[0]));
            }
        }
    }
}

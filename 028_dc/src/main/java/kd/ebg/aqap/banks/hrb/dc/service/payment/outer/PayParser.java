/*
 * Interprets the bank's reply to a cross-bank payment. The first pipe-separated field must equal
 * SUCCESS_CODE, otherwise a service exception carrying the whole reply is thrown. On success, the
 * XML after the first "#" is read for opRep/opResult/orderState and responseResult. One
 * PaymentState is then applied to every PaymentInfo in the list.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.outer;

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
 * 逐笔付款解析
 */
public class PayParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);
    private static final String SUCCESS_CODE = "0000000";

    public void parsePay(List<PaymentInfo> paymentInfos, String resp)
            throws EBServiceException {
        // The return code is compared case-insensitively; any other value logs the second field
        // and aborts without touching payment states.
        String[] result =resp.split("\\|");
        String reCode = result[0];
        if(!reCode.equalsIgnoreCase(SUCCESS_CODE)){
            logger.error("付款失败："+result[1]);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款失败：%s。"
                    ,"PayParser_2", "ebg-aqap-banks-hrb-dc", new Object[0]), resp));
        }
        // Index 1 is the text between the first and second "#", which is where the XML part of the
        // reply sits.
        String xml = resp.split("#")[1];
        Element root = JDomUtils.string2Root(xml,RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElementNotNull(root, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");
        String orderState = JDomUtils.getChildText(opResult,"orderState");
        String responseResult = JDomUtils.getChildText(opResult,"responseResult");
        logger.info("交易返回结果："+orderState);
        // For example, orderState "90" marks the payments SUBMITED with a fixed in-process
        // message, and "99" marks them FAIL with the bank's responseResult. Any other value goes
        // to UNKNOWN, including a missing orderState, because the literal-first equalsIgnoreCase
        // returns false for null.
        if ("90".equalsIgnoreCase(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString(
                    "银行处理中","PayParser_1", "ebg-aqap-banks-hrb-dc", new Object[0]), orderState, PaymentState.SUBMITED.getCnName());
        } else if("99".equalsIgnoreCase(orderState))  {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, responseResult, orderState, responseResult);
        }
        else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, responseResult, orderState, responseResult);
        }
    }
}

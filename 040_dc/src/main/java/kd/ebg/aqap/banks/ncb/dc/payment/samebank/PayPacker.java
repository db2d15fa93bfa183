/*
 * Builds the XML request for one same-bank payment. It takes a message head from Packer.buildHead,
 * using code "0100" and the payment's bank batch sequence id. It then fills that head's "body"
 * child with the payment's fields and serialises the whole tree with the request context's
 * charset. The batch sequence id set here is the value QueryPayPacker later sends as EntReqSeqNo.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ncb.dc.helper.Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayPacker {
    public PayPacker() {
    }

    /**
     * Only arrays of length 0 or 1 get past the guard. An empty array still reaches
     * paymentInfos[0] and throws ArrayIndexOutOfBoundsException.
     */
    public String packPay(PaymentInfo[] paymentInfos) {
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款。", "PayPacker_0", "ebg-aqap-banks-ncb-dc", new Object[0]));
        } else {
            Element root = Packer.buildHead("0100", paymentInfos[0].getBankBatchSeqId());
            Element body = JDomUtils.getChildElement(root, "body");
            // A LinkedHashMap iterates in put order, so the fields come out in the order they are
            // listed below.
            Map<String, String> parameterMap = new LinkedHashMap();
            parameterMap.put("PayerAcctNo", paymentInfos[0].getAccNo());
            // The payee flag is "1" when the payment goes to an individual and "0" otherwise.
            parameterMap.put("PayeeFlag", paymentInfos[0].is2Individual() ? "1" : "0");
            parameterMap.put("PayeeAcctNo", paymentInfos[0].getIncomeAccNo());
            parameterMap.put("PayeeAcctName", paymentInfos[0].getIncomeAccName());
            parameterMap.put("PayCurr", paymentInfos[0].getCurrency());
            // BigDecimal.toString keeps the scale, so 100.50 is sent as "100.50".
            parameterMap.put("PayAmount", paymentInfos[0].getAmount().toString());
            parameterMap.put("PayUsage", paymentInfos[0].getExplanation());
            Packer.buildBody(body, parameterMap);
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        }
    }
}

/*
 * Builds the XML that asks the bank for one payment's status. The head uses code "0004" with a new
 * value from Sequence.gen18Sequence as this query's own serial. The body carries only the earlier
 * payment's bank batch sequence id, which PayPacker sent in its head.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.aqap.banks.ncb.dc.helper.Packer;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public final class QueryPayPacker {
    public QueryPayPacker() {
    }

    public String packQueryPay(PaymentInfo[] paymentInfos) {
        Element root = Packer.buildHead("0004", Sequence.gen18Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        Map<String, String> parameterMap = new LinkedHashMap();
        // This links the query to the original payment request, so it must be the same id
        // PayPacker used.
        parameterMap.put("EntReqSeqNo", paymentInfos[0].getBankBatchSeqId());
        Packer.buildBody(body, parameterMap);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }
}

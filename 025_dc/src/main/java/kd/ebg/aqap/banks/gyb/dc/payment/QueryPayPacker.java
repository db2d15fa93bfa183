/*
 * Builds the XML query for a transfer result. A transaction root holds a header with the query
 * code and a fresh sequence, then a RequestBody whose single RequestRecord names the earlier batch
 * and its date. Only the first payment is read, so an empty array fails with an index error.
 */
package kd.ebg.aqap.banks.gyb.dc.payment;

import java.time.ZoneOffset;
import java.util.Date;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public final class QueryPayPacker {
    private static final String TRANCODE = "B2eQueryTransferResult4UTF8";

    public String packQueryPay(PaymentInfo[] paymentInfos) {
        Element ebank_root = new Element("transaction");
        //报文头
        JDomUtils.addChild(ebank_root,
                           GYB_Packer.buildHead(TRANCODE, Sequence.genSequence()));

        Element RequestBody = new Element("RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");

        JDomUtils.addChild(body, "EbankSeqNo", "");
        JDomUtils.addChild(body, "batchID", paymentInfos[0].getBankDetailSeqID());
        // The submit time is read as UTC+8 local time before formatting, and a null submit time
        // fails here.
        String time = DateUtil.formatDate(Date.from(paymentInfos[0].getSubmitSuccessTime()
                    .atZone(ZoneOffset.ofHours(8)).toInstant()));

        JDomUtils.addChild(body, "TransDate", time);

        // The body is appended after the header so the header comes first in the output.
        JDomUtils.addChild(ebank_root, RequestBody);
        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2String(ebank_root, encoding);
        return requestMessage;
    }

}

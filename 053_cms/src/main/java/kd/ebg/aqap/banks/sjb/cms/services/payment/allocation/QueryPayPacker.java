/*
 * Builds the status query for an earlier fund-allocation transfer, using the first PaymentInfo of
 * the batch. The head gets a freshly generated sequence. The original transfer is named in the
 * body by its package id and the date it was submitted, and the message is framed like the other
 * requests.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.allocation;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayPacker.class);

    public static String packQueryPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        //请求参数
        String tr_code = "200205";
        // The query gets its own new request number instead of reusing the package id that
        // PayPacker placed in the transfer's head.
        String req_no = Sequence.genSequence();

        //head部分
        Element ap = TPacker.createCommonHead(tr_code, req_no);

        //body部分
        Element body = ap.getChild("body");

        // 原划拨凭证号
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The package id fills both cert_no and req_no. PayPacker sent that id as the transfer's
        // head request number.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "req_no", paymentInfo.getPackageId());

        // The submit-success time must already be set; its date part is sent in basic ISO form as
        // the original trade date.
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE);
        JDomUtils.addChild(body, "tr_acdt", d);
        JDomUtils.addChild(body, "cms_corp_no", "");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return TCommon.createCommonMsg(xmlMsg);
    }
}

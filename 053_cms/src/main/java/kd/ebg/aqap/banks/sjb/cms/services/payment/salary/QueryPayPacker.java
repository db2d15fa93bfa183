/*
 * Builds the detail query for an already submitted salary batch, taking the batch number and
 * submission date from the first payment and wrapping the XML in the common length-prefixed frame.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.salary;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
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
        String tr_code = TConstants.CODE_SalaryDetail;
        // The request number is generated fresh on each call, unlike the salary request, whose
        // head id is the package id.
        String req_no = Sequence.genSequence();
        Element ap = TPacker.createCommonHead(tr_code, req_no);
        Element body = ap.getChild(TConstants.XML_body);
        PaymentInfo paymentInfo = paymentInfos.get(0);
        JDomUtils.addChild(body, "batch_no", paymentInfo.getPackageId()); //指令批次号

        JDomUtils.addChild(body, "serial_no", "");
        JDomUtils.addChild(body, "cms_corp_no", "");
        // The submit time must not be null; it is written as an eight-digit year, month and day
        // with no separators.
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.BASIC_ISO_DATE);
        JDomUtils.addChild(body, "tr_acdt",d);

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return TCommon.createCommonMsg(xmlMsg);
    }
}

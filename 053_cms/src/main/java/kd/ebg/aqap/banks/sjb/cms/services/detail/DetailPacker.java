/*
 * Builds the XML request for an account-detail query and wraps it as a complete bank message. A
 * common head carrying the request sequence from the current request context is filled with the
 * account, currency and date range from the request, then serialized in the context charset and
 * framed by TCommon.createCommonMsg.
 */
package kd.ebg.aqap.banks.sjb.cms.services.detail;

import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailPacker.class);

    /**
     * Needs a running request context, because both the head's request number and the output
     * charset come from it.
     */
    public static String packTodayDetail(BankDetailRequest req, String pageTag) throws EBServiceException {
        BankAcnt acnt = req.getAcnt();
        //请求参数
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        String tr_code = "200110";

        //head部分
        Element ap = TPacker.createCommonHead(tr_code, req_no);

        //body部分
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", req.getBankCurrency());
        // BASIC_ISO_DATE writes a LocalDate as eight digits in yyyyMMdd form, with no separators.
        JDomUtils.addChild(body, "start_date", req.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "end_date", req.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));

        String encoding = RequestContextUtils.getCharset();
        // The XML declaration is left off; TCommon.createCommonMsg then adds whatever framing the
        // bank expects around the bare XML.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return TCommon.createCommonMsg(xmlMsg);
    }

    public static String packHisDetail(BankDetailRequest req, String pageTag) throws EBServiceException {
        // Historical queries send exactly the same message as today's queries; only the requested
        // date range differs.
        return packTodayDetail(req, pageTag);
    }
}

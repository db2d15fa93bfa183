/*
 * Builds the XML request strings for the bank's QRACHS account-detail query, one for a date range
 * and one for the current day. Both methods create a CBHB root, attach the common head from Packer
 * with a fresh sequence number and the page tag, fill a body, and serialize it with the request
 * context's charset. The page tag is the record offset produced by DetailPage, so each later page
 * is a new request with its own sequence number.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.ebg.aqap.banks.cbhb.dc.services.Packer;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailPacker
{

    public String packHisDetail(BankDetailRequest rqst, String pageTag) throws EBServiceException
    {
        // A new sequence number is generated on every call, so each page request carries a
        // different one.
        String seqNo = Sequence.genSequence();
        Element root = JDomUtils.createRoot("CBHB");
        Element head = Packer
                .ccreateCommonHead("QRACHS", seqNo, pageTag);
        JDomUtils.addChild(root, head);
        final Element body = JDomUtils.addChild(root, "body");
        // QueryType 1 marks the ranged query with BeginDate and EndDate, while packTodayDetail
        // sends 0 with no dates.
        JDomUtils.addChild(body, "QueryType", "1");
        JDomUtils.addChild(body, "AcctNo", rqst.getAcnt().getAccNo());

        // Each LocalDate becomes midnight in the system zone and is formatted back with
        // yyyy-MM-dd, so only the calendar day reaches the bank and the time part is dropped.
        ZonedDateTime startDate = rqst.getStartDate().atStartOfDay(ZoneId.systemDefault());
        JDomUtils.addChild(body, "BeginDate", DateTimeUtils.format(Date.from(startDate.toInstant()), "yyyy-MM-dd"));
        ZonedDateTime endDate = rqst.getEndDate().atStartOfDay(ZoneId.systemDefault());
        JDomUtils.addChild(body, "EndDate", DateTimeUtils.format(Date.from(endDate.toInstant()), "yyyy-MM-dd"));
        JDomUtils.addChild(body, "Ccy", rqst.getBankCurrency());

        String xmlStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return xmlStr;
    }

    public String packTodayDetail(BankDetailRequest rqst, String pageTag) throws EBServiceException
    {
        String seqNo = Sequence.genSequence();
        Element root = JDomUtils.createRoot("CBHB");
        Element head = Packer
                .ccreateCommonHead("QRACHS", seqNo, pageTag);
        JDomUtils.addChild(root, head);
        final Element body = JDomUtils.addChild(root, "body");
        // The head and page tag are built exactly as in packHisDetail; only QueryType and the
        // missing date fields differ.
        JDomUtils.addChild(body, "QueryType", "0");
        JDomUtils.addChild(body, "AcctNo", rqst.getAcnt().getAccNo());
        JDomUtils.addChild(body, "Ccy", rqst.getBankCurrency());
        String xmlStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return xmlStr;
    }

}

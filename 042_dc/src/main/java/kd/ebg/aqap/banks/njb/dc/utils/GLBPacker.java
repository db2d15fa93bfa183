/*
 * Builds the XML "head" element that starts each request to the bank. Both methods take date and
 * time from the current moment, read the corporation number from the request context's bank
 * parameters and add the same twelve children in the same order; they differ in where req_no comes
 * from and whether user_no and org_code are filled.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import java.util.Date;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class GLBPacker {
    
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GLBPacker.class);
    
    /**
     * Each call generates a new sequence for req_no, so no two heads built here share a request
     * number; file_flag is copied through unchanged.
     */
    public static Element getHeadPackerData(String serviceId, String file_flag) throws EBServiceException {
        Element head = new Element("head");
        // A single Date instance feeds both tr_acdt and tr_time, so a call made at 23:59:59 cannot
        // pair that time with the next day's date.
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMdd");
        String time = DateTimeUtils.format(now, "HHmmss");
        RequestContextUtils.getParameter().getBankParameter("check_flag");
        String bankBatchSeqId = Sequence.genSequence();
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
        String user_no = RequestContextUtils.getParameter().getBankParameter("user_no");
        String org_code = RequestContextUtils.getParameter().getBankParameter("org_code");
        JDomUtils.addChild(head, "tr_code", serviceId);
        JDomUtils.addChild(head, "cms_corp_no", cms_corp_no);
        JDomUtils.addChild(head, "user_no", user_no);
        JDomUtils.addChild(head, "org_code", org_code);
        // Children appear in the serialized head in the order they are added here; serial_no and
        // sign are sent empty.
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", bankBatchSeqId);
        JDomUtils.addChild(head, "tr_acdt", date);
        JDomUtils.addChild(head, "tr_time", time);
        JDomUtils.addChild(head, "channel", "5");//固定值：5
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", file_flag);
        JDomUtils.addChild(head, "reserved", "");
        return head;
    }
    
    /**
     * 报文头的请求流水号取第一笔付款的银行批次号
     */
    public static Element getHeadPackerData2(String serviceId, PaymentInfo[] paymentInfos, String file_flag) throws EBServiceException {
        Element head = new Element("head");
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMdd");
        String time = DateTimeUtils.format(now, "HHmmss");
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
        // The first payment's bank batch id is used as req_no, so the array must hold at least one
        // element; an empty array throws ArrayIndexOutOfBoundsException.
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        JDomUtils.addChild(head, "tr_code", serviceId);
        JDomUtils.addChild(head, "cms_corp_no", cms_corp_no);
        // Unlike getHeadPackerData, user_no and org_code are sent empty instead of being read from
        // bank parameters.
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", bankBatchSeqId);
        JDomUtils.addChild(head, "tr_acdt", date);
        JDomUtils.addChild(head, "tr_time", time);
        JDomUtils.addChild(head, "channel", "5");//固定值：5
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", file_flag);
        JDomUtils.addChild(head, "reserved", "");
        return head;
    }
}

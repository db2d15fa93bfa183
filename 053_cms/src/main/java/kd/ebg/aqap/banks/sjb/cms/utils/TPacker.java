/*
 * Builds the request skeleton that every trade starts from: a root ap holding a head with a fixed
 * field order and an empty body that callers fetch and fill. The two-argument form sends file_flag
 * 0. The three-argument form lets a trade mark its details as carried in an uploaded file.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

import java.util.Date;

import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 请求报文的根节点 ap：公共报文头 head 和待各交易填写的空报文体 body。
 */
public class TPacker {

    public static Element createCommonHead(String tr_code, String req_no) {
        return createCommonHead(tr_code, req_no, "0");
    }

    /**
     * file_flag 为 "1" 时本交易的明细在上传的文件中。
     */
    public static Element createCommonHead(String tr_code, String req_no, String fileFlag) {
        Element ap = JDomUtils.createRoot(TConstants.XML_ap);
        Element head = JDomUtils.addChild(ap, TConstants.XML_head);
        JDomUtils.addChild(head, TConstants.XML_tr_code, tr_code);
        // The corporate number, user, organisation, serial and sign fields all go out as empty
        // elements here.
        JDomUtils.addChild(head, TConstants.XML_cms_corp_no, "");
        JDomUtils.addChild(head, TConstants.XML_user_no, "");
        JDomUtils.addChild(head, TConstants.XML_org_code, "");
        JDomUtils.addChild(head, TConstants.XML_serial_no, "");
        JDomUtils.addChild(head, TConstants.XML_req_no, req_no);
        // 日期和时间取自同一时刻
        Date now = new Date();
        JDomUtils.addChild(head, TConstants.XML_tr_acdt, DateTimeUtils.format(now, TConstants.Format_reqDate));
        JDomUtils.addChild(head, TConstants.XML_tr_time, DateTimeUtils.format(now, TConstants.Format_reqTime));
        JDomUtils.addChild(head, TConstants.XML_channel, "5");
        JDomUtils.addChild(head, TConstants.XML_sign, "");
        JDomUtils.addChild(head, TConstants.XML_file_flag, fileFlag);
        JDomUtils.addChild(head, TConstants.XML_reserved, "");
        // body is added last and left empty, so each packer can find it by name and append its own
        // fields.
        JDomUtils.addChild(ap, TConstants.XML_body);
        return ap;
    }
}

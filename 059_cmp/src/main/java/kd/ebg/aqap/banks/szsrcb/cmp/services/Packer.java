/*
 * Builds the common request envelope: an ap root holding a filled head and an empty body. Callers
 * fetch the body by name, add their own fields, then serialize the whole root.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services;

import java.util.Date;

import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    public static Element createCommonHead(String tr_code,String req_no,String file_flag) {

        Element ap = JDomUtils.createRoot(Constants.XML_ap) ;
        Element head = JDomUtils.addChild(ap,Constants.XML_head);
        JDomUtils.addChild(head, Constants.XML_tr_code,tr_code);
        JDomUtils.addChild(head, Constants.XML_cms_corp_no,"");
        JDomUtils.addChild(head, Constants.XML_user_no,"");
        JDomUtils.addChild(head, Constants.XML_org_code,"");
        JDomUtils.addChild(head,Constants.XML_serial_no,"");
        JDomUtils.addChild(head,Constants.XML_req_no,req_no);

        // One Date instance feeds both tr_acdt and tr_time, so the date and the time always come
        // from the same moment, even across midnight.
        Date d = new Date();
        JDomUtils.addChild(head,Constants.XML_tr_acdt,DateTimeUtils.format(d, Constants.Format_reqDate));
        JDomUtils.addChild(head,Constants.XML_tr_time,DateTimeUtils.format(d,Constants.Format_reqTime));
        JDomUtils.addChild(head,Constants.XML_channel,"5");
        JDomUtils.addChild(head,Constants.XML_sign,"");
        JDomUtils.addChild(head,Constants.XML_file_flag,file_flag);
        JDomUtils.addChild(head,Constants.XML_reserved,"");

        // The body is left empty for the caller to fill.
        JDomUtils.addChild(ap,Constants.XML_body);

        return ap ;
    }
}

/*
 * Holds shared date and time formatters plus two small helpers. buildHead makes a Head element
 * from a transaction code, a request number and the current timestamp. checkSynNo stops processing
 * when no sync serial number is present.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ZZB_Packer {
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Used by ZZB_DCFileUtils.createHead for the six-digit reqTime value.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");
    public static final DateTimeFormatter DATE_TIME_SEPARATION_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String formatDate(LocalDate localDate) {
        return localDate.format(DATE_FORMATTER);
    }

    /**
     * 获取Head节点
     *
     * @param tr_code 功能号
     */
    public static Element buildHead(String tr_code, String req_no) {
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode", tr_code);
        JDomUtils.addChild(head, "ERPJnlNo", req_no);
        // The timestamp uses the separated yyyy-MM-dd HH:mm:ss pattern through DateTimeUtils on a
        // java.util.Date, the same pattern as DATE_TIME_SEPARATION_FORMATTER.
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        return head;
    }

    public static void checkSynNo(String batchNo) {
        // An empty batch number fails with a message asking for manual confirmation of the payment
        // status. Any non-empty value passes without further checks.
        if (StringUtils.isEmpty(batchNo))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("同步流水号不存在，请人工确认付款状态。", "ZZB_Packer_1", "ebg-aqap-banks-zzb-dc", new Object[0]));
    }
}

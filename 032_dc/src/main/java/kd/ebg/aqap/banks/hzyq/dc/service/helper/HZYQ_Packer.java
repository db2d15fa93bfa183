/*
 * Shared helpers for the bank's XML messages: a head element carrying the trade name and two bank
 * parameters, a prefix placed before the serialized XML, yyyy-MM-dd date formatting and a check on
 * the payment purpose. The pay and query classes call createHZYQRoot and headnumber while packing,
 * and match calls isSalary.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HZYQ_Packer {
    /**
     * Reads erpSysCode and custNo from the current request's bank parameters, so a request context
     * must exist; callers attach the returned element under their body element.
     */
    public static Element createHZYQRoot(String tradeName) throws EBServiceException{
        Element head = new Element("head");
        JDomUtils.addChild(head, "erpSysCode", RequestContextUtils.getBankParameterValue("erpSysCode"));
        JDomUtils.addChild(head, "custNo", RequestContextUtils.getBankParameterValue("custNo"));
        JDomUtils.addChild(head, "tradeName", tradeName);
        return head;
    }

    public static String formateY2SDate(Date date) {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * 返回请求报文头
     */
    public static String headnumber(String tradeName){
        //请求报文头部分，交易码倒数两位组装计算得出
        String jym = tradeName;
        int i = 2;
        // Needs at least two characters; BY0002 gives the tail 02 and so 02BY0002.
        String lx  = jym.substring(jym.length()-i,jym.length());
        return lx+jym;
    }

    public static boolean isSalary(PaymentInfo paymentInfo)throws EBServiceException {
        // Only use code -1 is handled, by comparing the purpose text with the localized salary
        // word; any other code throws.
        if("-1".equals(paymentInfo.getUseCode())){
            return ResManager.loadKDString("工资","HZYQ_Packer_0","ebg-aqap-banks-hzyq-dc",new Object[0]).equals(paymentInfo.getUseCn());
        }else{
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s。","HZYQ_Packer_2","ebg-aqap-banks-hzyq-dc",new Object[0]),paymentInfo.getUseCode()));
        }

    }

    public static String strToDateFormat(String date)throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // Leniency off makes a month 13 throw ParseException instead of rolling over.
        formatter.setLenient(false);
        Date newDate= formatter.parse(date);
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(newDate);
    }

}

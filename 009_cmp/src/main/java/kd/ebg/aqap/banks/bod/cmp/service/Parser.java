/*
 * Helpers for reading bank replies. parserHead validates the response head and turns it into a
 * BankResponse, whose code is the success flag and whose message is the best text available.
 * findPaymentInfo checks whether one payment matches the fields of a returned detail.
 */
package kd.ebg.aqap.banks.bod.cmp.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class Parser {

    /**
     * <head>
     * <chnl><![CDATA[ESB]]></chnl>
     * <txcode><![CDATA[399022]]></txcode>
     * <custom_code></custom_code>
     * <sys_date></sys_date>
     * <sys_time>172747</sys_time>
     * <ref_no></ref_no>
     * <succ_flag></succ_flag>
     * <ret_code>0000</ret_code>
     * <ret_info></ret_info>
     * <ext_info><![CDATA[单笔发布成功！]]></ext_info>
     * </head>
     */

    public static BankResponse parserHead(Element root) {
        BankResponse response = new BankResponse();
        Element head = root.getChild("head");

        String succ_flag = head.getChildTextTrim("succ_flag");
        String ret_code = head.getChildTextTrim("ret_code");
        String ret_msg = head.getChildTextTrim("ret_info");
        String ext_info = head.getChildTextTrim("ext_info");

        // Any ret_code other than "0000" aborts with a service exception that carries the code,
        // the info and the extra info, so callers only need to examine the success flag.
        if (!"0000".equals(ret_code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行响应报文出错，报文返回状态：%1$s，银行返回信息：%2$s，银行返回附加信息：%3$s。", "Parser_8", "ebg-aqap-banks-bod-cmp", new Object[0]), ret_code, ret_msg, ext_info));
        }

        // The success flag, not ret_code, becomes the response code that callers such as the
        // balance query compare against "0".
        response.setResponseCode(succ_flag);

        // Message priority is ext_info first, then ret_info, then a generated text naming the
        // success flag when both are empty.
        if (!StringUtils.isEmpty(ext_info)) {
            response.setResponseMessage(ext_info);
        } else {
            if (!StringUtils.isEmpty(ret_msg)) {
                response.setResponseMessage(ret_msg);
            } else {
                response.setResponseMessage(String.format(ResManager.loadKDString("银行响应信息为空，交易状态码为：%s。", "Parser_10", "ebg-aqap-banks-bod-cmp", new Object[0]), succ_flag));
            }
        }


        return response;
    }

    public static PaymentInfo findPaymentInfo(PaymentInfo paymentInfo, String batchNo, String recAcc, String recAccName, String amount) {
        String packageId = paymentInfo.getPackageId();
        // Returns the given payment only when the account number, account name, amount text and
        // batch number all match. The amount is compared in its string form, so "100.00" would not
        // match "100.0".
        if (paymentInfo.getIncomeAccNo().equals(recAcc)) {
            if (paymentInfo.getIncomeAccName().equals(recAccName)) {
                if (paymentInfo.getAmount().toString().equals(amount)) {
                    if (packageId.equals(batchNo)) {
                        return paymentInfo;
                    }
                }
            }
        }
        return null;
    }


}

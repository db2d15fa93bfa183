/*
 * Reads the bank's XML replies and turns them into payment states. Both reply parsers first read
 * the head through parserMsgHead: SE50019 marks every payment failed, any code other than 000000
 * marks every payment unknown, and only on 000000 is the body's pay_status applied to the first
 * payment. The same pay_status 4 means submitted after a payment but success after a status query,
 * while 5 is failure in both. A separate helper finds a payment by payee account and amount.
 */
package kd.ebg.aqap.banks.shrcb.dc.utils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Parser {
    /**
     * 解析响应报文头
     *
     * @param root 响应报文根节点
     * @return 响应对象
     * @throws EBServiceException 解析异常
     */
    public static BankResponse parserMsgHead(Element root) throws EBServiceException {
        BankResponse response = new BankResponse();
        // Any exception while reading the head, such as a NullPointerException when the head
        // element is absent, is wrapped into an EBServiceException carrying the original message.
        try {
            Element head = root.getChild("head");
            // getChildTextTrim returns null for a missing child; a null ret_code fails the 000000
            // test in the callers and ends as unknown.
            String respCode = head.getChildTextTrim("ret_code");
            String respMsg = head.getChildTextTrim("err_msg");
            response.setResponseCode(respCode);
            response.setResponseMessage(respMsg);
            // SE50000 calls clearToken on a new LoginImpl and the head is still returned, so the
            // callers then record the payments as unknown.
            if ("SE50000".equals(respCode)) {
                new LoginImpl().clearToken();
            }
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析消息头异常 异常信息：%1$s。", "Parser_6", "ebg-aqap-banks-shrcb-dc", new Object[0]), e.getMessage()), e);
            throw ex;

        }
        return response;
    }

    /**
     * 付款响应报文解析
     *
     * @param paymentInfos 付款数据
     * @param rspStr       银行响应报文
     * @throws EBServiceException 解析异常
     */
    public static void parsePayRsp(List<PaymentInfo> paymentInfos, String rspStr) throws EBServiceException {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse response = parserMsgHead(root);
        // Taken before the head checks but used only for body statuses; an empty list throws here.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Checked before the 000000 test so that SE50019 is recorded as failure rather than
        // unknown.
        if ("SE50019".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "Parser_1", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
            return;
        }
        // Every other non-success code, including null, leaves the payments unknown with the
        // bank's code and message.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_2", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
            return;
        }
        Element body = root.getChild("body");
        // A missing pay_status gives null and falls to the unknown branch below.
        String pay_status = body.getChildTextTrim("pay_status");
        String bank_remark = body.getChildTextTrim("bank_remark");
        // On 4 the payment is only submitted, and its message is a fixed text rather than
        // bank_remark.
        if ("4".equals(pay_status)) {//4表示等待银行进一步处理
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "Parser_3", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, ResManager.loadKDString("处理成功", "Parser_4", "ebg-aqap-banks-shrcb-dc", new Object[0]));
        } else if ("5".equals(pay_status)) {//5表示交易失败
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "Parser_1", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, bank_remark);
        } else {
            // Any other status, for example 3, is recorded as unknown with pay_status and
            // bank_remark.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_2", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, bank_remark);
        }
    }

    /**
     * 查询付款状态响应报文解析
     *
     * @param paymentInfos 付款数据
     * @param rspStr       银行响应报文
     * @throws EBServiceException 解析异常
     */
    public static void parseQueryPayRsp(List<PaymentInfo> paymentInfos, String rspStr) throws EBServiceException {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse response = parserMsgHead(root);
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Head handling is the same as in parsePayRsp; only the meaning of pay_status 4 differs.
        if ("SE50019".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "Parser_1", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
            return;
        }
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_2", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    response.getResponseCode(),
                    response.getResponseMessage());
            return;
        }
        Element body = root.getChild("body");
        String pay_status = body.getChildTextTrim("pay_status");
        String bank_remark = body.getChildTextTrim("bank_remark");
        // Here 4 is recorded as final success, whereas parsePayRsp records the same code as
        // submitted.
        if ("4".equals(pay_status)) {//4表示成功
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "Parser_5", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, ResManager.loadKDString("处理成功", "Parser_4", "ebg-aqap-banks-shrcb-dc", new Object[0]));
        } else if ("5".equals(pay_status)) {//5表示交易失败
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "Parser_1", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, bank_remark);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_2", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                    pay_status, bank_remark);
        }

    }


    /**
     * 匹配付款实体，通过收款账号及金额定位
     *
     * @param paymentInfos 付款数据
     * @param recAccount   收款账号信息
     * @param amount       本次支付的金额
     * @return 匹配到的付款实体，未匹配到时返回 null
     * @throws EBServiceException
     */
    public static PaymentInfo findPaymentInfo(List<PaymentInfo> paymentInfos, String recAccount, String amount) throws EBServiceException {
        // Returns the first payment in list order whose payee account and amount both match, so
        // later duplicates are never reached; returns null when none match.
        for (PaymentInfo pay : paymentInfos) {
            // The amount is compared as text, so the caller must pass the exact form toString
            // produces; a payment with a null payee account throws NullPointerException here.
            if (pay.getIncomeAccNo().equals(recAccount) && pay.getAmount().toString().equals(amount)) {
                return pay;
            }
        }
        return null;
    }
}

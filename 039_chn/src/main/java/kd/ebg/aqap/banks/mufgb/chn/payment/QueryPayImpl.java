/*
 * Asks the bank for the status of one earlier transfer by its serial and maps the answer to a
 * final or pending state. pack sends h2h.002.004 carrying only corpSerial. parse unwraps the
 * reply, throws if acceptFlag is not "1", then checks statusFlag. If it is "1", the first row's
 * tranStatus is mapped through PayState: pending codes become SUBMITED, 13 becomes SUCCESS, 14
 * becomes FAIL, and the rest become UNKNOWN. Any other statusFlag gives UNKNOWN. Unlike
 * PaymentImpl.parse, a reply the bank did not accept raises an exception instead of setting a
 * state.
 */
package kd.ebg.aqap.banks.mufgb.chn.payment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.mufgb.chn.utils.Packer;
import kd.ebg.aqap.banks.mufgb.chn.utils.Paser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 支付指令受理处理信息查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(RequestContextUtils.getBankParameterValue("uri"));
        factory.setHttpHeader("Content-Type", "text/xml");
        factory.setHttpHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
    }

    @Override
    public int getBatchSize() {
        // parse reads only the first row, so each query carries one payment.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        //创建报文根节点
        Element root = Packer.createRootWithHead("h2h.002.004");
        Element body = JDomUtils.createRoot("req");
        // This must equal the corpSerial that PaymentImpl sent, or the bank looks up a different
        // payment.
        JDomUtils.addChild(body, "corpSerial", paymentInfo.getBankDetailSeqId());  // 支付请求流水号
        JDomUtils.addChild(root, body);
        String reqMsg = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        logger.info("付款状态查询请求报文原文:" + reqMsg);
        reqMsg = Packer.transferRequestToWsdl(reqMsg);
        return reqMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = Paser.parseH2H(rspStr);
        Element head = root.getChild("respInfo");
        String respCode = head.getChildTextTrim("respCode");
        String respMsg = head.getChildTextTrim("respMsg");
        String acceptFlag = head.getChildTextTrim("acceptFlag");
        // The exception carries the bank code and message through the %1$s and %2$s placeholders.
        // Payment states are not set on this path.
        if (!"1".equalsIgnoreCase(acceptFlag))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询付款状态异常，银行返回错误码:%1$s,错误信息:%2$s", "QueryPayImpl_0", "ebg-aqap-banks-mufgb-chn", new Object[0]), respCode, respMsg));
        Element resp = root.getChild("resp");
        // Rows are read only when statusFlag is "1"; any other value, including a missing one,
        // goes to the UNKNOWN branch below.
        String statusFlag = resp.getChildTextTrim("statusFlag");
        if ("1".equalsIgnoreCase(statusFlag)) {
            List<Element> rows = resp.getChildren("row");
            Element row = rows.get(0);
            // getChildTextTrim strips surrounding whitespace, so " 13 " still matches.
            String tranStatus = row.getChildTextTrim("tranStatus");
            Map<String, String> paymetStateMap = PayState.getPaymetStateMap();
            String statusMsg = paymetStateMap.get(tranStatus);
            // This is the same still-processing set as in PaymentImpl.parse.
            if ("01".equalsIgnoreCase(tranStatus) || "02".equalsIgnoreCase(tranStatus) || "03".equalsIgnoreCase(tranStatus) || "06".equalsIgnoreCase(tranStatus) || "07".equalsIgnoreCase(tranStatus) || "11".equalsIgnoreCase(tranStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_1", "ebg-aqap-banks-mufgb-chn", new Object[0]), tranStatus, statusMsg);

            } else if ("13".equalsIgnoreCase(tranStatus)) {
                // 13 is the only code mapped to SUCCESS.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_2", "ebg-aqap-banks-mufgb-chn", new Object[0]), tranStatus, statusMsg);
            } else if ("14".equalsIgnoreCase(tranStatus)) {
                // 14 is the only code mapped to FAIL. Codes such as 04, 05, 08 and 12 fall through
                // to UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_3", "ebg-aqap-banks-mufgb-chn", new Object[0]), tranStatus, statusMsg);
            } else {
                // When the code is not in PayState, respMsg stands in for the status message.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_4", "ebg-aqap-banks-mufgb-chn", new Object[0]), tranStatus, StringUtils.isNotEmpty(statusMsg) ? statusMsg : respMsg);
            }
        } else {
            // Here the bank's respCode is recorded in place of a transaction status.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_4", "ebg-aqap-banks-mufgb-chn", new Object[0]), respCode, respMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 开发人员
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 业务代码
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return "h2h.002.004";
    }

    /**
     * 业务描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付指令受理处理信息查询", "QueryPayImpl_5", "ebg-aqap-banks-mufgb-chn", new Object[0]);
    }
}

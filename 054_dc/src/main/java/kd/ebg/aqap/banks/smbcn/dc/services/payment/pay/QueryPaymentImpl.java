/*
 * Builds a status query for one previously sent payment and turns the bank's XML reply into a
 * payment state. pack rejects batches of more than one payment and payments without a bankRefID,
 * then wraps that reference in an "h2h" message whose header comes from PackerCommon. parse reads
 * the reply in three layers: the respInfo acceptFlag first, then the resp statusFlag, then
 * tranStatus, and stops at the first layer that makes the result unknown. configFactory points the
 * connection at a fixed path with a GBK XML content type, and getBatchSize of 1 matches the
 * single-payment check in pack.
 */
package kd.ebg.aqap.banks.smbcn.dc.services.payment.pay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.util.PackerCommon;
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

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPaymentImpl.class);

    /**
     * Sets the endpoint path and GBK XML header on the factory first, then passes the same factory
     * to the base class for the rest of its setup.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/corpfe/H2HService/SC_I";
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");

        super.configFactory(factory);
    }

    public int getBatchSize() {// 批量打包请求最大笔数，仅支持单笔
        return 1;
    }

    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only lists larger than one are rejected here; an empty list passes this check and then
        // fails at get(0) with an IndexOutOfBoundsException.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("仅支持单笔付款。", "QueryPaymentImpl_0", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }
        PaymentInfo info = paymentInfos.get(0);
        // The bank reference from the original payment is the only query key, so a blank one
        // raises a pay-unknown exception rather than the service exception used for batch size.
        if (StringUtils.isEmpty(info.getBankRefID())) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("付款流水号bankRefID为空,无法同步状态。", "QueryPaymentImpl_15", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        }

        // The layout is an h2h root holding reqInfo and then req, the same order
        // PackerCommon.getReqElement(root, transCode) produces; the transCode matches getBizCode.
        Element root = new Element("h2h");
        // reqInfo
        Element reqInfo = PackerCommon.getHeaderElement("h2h.002.002");
        JDomUtils.addChild(root, reqInfo);
        Element req = new Element("req");
        JDomUtils.addChild(root, req);
        JDomUtils.addChild(req, "corpSerial", info.getBankRefID());//原请求传入的请求序号
        // Serialized with the request-context charset; parse decodes the reply with the same
        // charset.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        return RspMsg;
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element respInfo = JDomUtils.getChildElement(root, "respInfo");
        String acceptFlag = JDomUtils.getChildText(respInfo, "acceptFlag"); //-1时状态置为未知
        String respCode = JDomUtils.getChildText(respInfo, "respCode");
        String respMsg = JDomUtils.getChildText(respInfo, "respMsg");
        // On a header rejection, the respInfo code and message are recorded and resp is never
        // read; otherwise respCode and respMsg are overwritten below with the values from resp.
        if ("-1".equals(acceptFlag)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", respCode, respMsg);
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }

        Element resp = JDomUtils.getChildElement(root, "resp");
        respCode = JDomUtils.getChildText(resp, "respCode");
        respMsg = JDomUtils.getChildText(resp, "respMsg");
        String statusFlag = JDomUtils.getChildText(resp, "statusFlag"); // "1"-查询成功，其他情况状态置为未知
        // Any statusFlag other than "1" means the query itself did not succeed, so the payment's
        // outcome stays UNKNOWN instead of being guessed.
        if (!"1".equals(statusFlag)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", respCode, respMsg);
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        String tranStatus = JDomUtils.getChildText(resp, "tranStatus");
        logger.info("开始进行状态解析：" + tranStatus);
        // tranStatus mapping: "1", "2", "4" and "7" give SUBMITED; "5" gives SUCCESS; "6" and "8"
        // give FAIL; "0", "3", "19" and any other value give UNKNOWN. For example, "5" marks the
        // payment SUCCESS with the localized processed text plus resp's code and message.
        if ("0".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("受理失败", "QueryPaymentImpl_1", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("1".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("待授权", "QueryPaymentImpl_2", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("2".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("授权中", "QueryPaymentImpl_3", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("3".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("已退回 付款申请被授权人退回。", "QueryPaymentImpl_4", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("4".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已发送，银行处理状态。", "QueryPaymentImpl_5", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("5".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("银行处理完毕 银行处理状态。", "QueryPaymentImpl_6", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("6".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("已取消，银行处理状态。", "QueryPaymentImpl_7", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("7".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中，银行处理状态。", "QueryPaymentImpl_8", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("8".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("错误，银行处理状态。", "QueryPaymentImpl_9", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else if ("19".equals(tranStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("记录不存在,未查询到该笔付款指令记录。", "QueryPaymentImpl_10", "ebg-aqap-banks-smbcn-dc",new Object[0]), respCode, respMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", respCode, respMsg);
        }
        // The response wraps the same list whose states were just set, which after pack's check
        // holds one payment.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public String getDeveloper() {
        return "developer";
    }

    /**
     * Also used as the transCode in the request header built by pack.
     */
    public String getBizCode() {
        return "h2h.002.002";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("人民币支付状态查询。","QueryPaymentImpl_11", "ebg-aqap-banks-smbcn-dc", new Object[0]);
    }
}

/*
 * Asks the bank (trade BY0003) for the status of payments sent by CompanyBatchPayImpl and maps
 * each returned row onto the matching payment. pack sends only the first payment's detail sequence
 * id and the batch number, framed the same way as the payment request. parse rejects any reply
 * whose retCode is not 0, then walks the loopData rows, pairing each with a payment by erpReqNo
 * and translating payState.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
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
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyBatchPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayQueryImpl.class);
    /**
     * Appears in the head and gives the prefix 03BY0003.
     */
    private static final String tradeName = "BY0003";

    @Override
    public int getBatchSize() {
        return 150;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Picks up only payments whose recorded implementation class is CompanyBatchPayImpl; a
        // null class name throws NullPointerException.
        return info.getImplClassName().equals(CompanyBatchPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = new Element("body");
        //公共头部
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);
        Element map = new Element("map");
        // Only the first payment's erpReqNo is sent, with an empty billCode, alongside the batch
        // number; the request must hold at least one payment.
        JDomUtils.addChild(map, "erpReqNo", paymentInfos[0].getBankDetailSeqId());
        JDomUtils.addChild(map, "billCode", "");
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());
        JDomUtils.addChild(root, map);

        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // Framing matches the payment request: prefix, then XML, with an eight-digit byte-length
        // header in front of both.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;

        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(root, "head");
        JDomUtils.getChildText(head, "erpSysCode");
        JDomUtils.getChildText(head, "custNo");
        JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");
        // A non-zero retCode throws a pay-unknown exception carrying retMsg, so no payment state
        // is changed by that reply.
        if(!"0".equals(retCode)){
            String errorMsg = String.format(ResManager.loadKDString("查询付款状态异常，银行返回retCode不为0，retMsg为%s。", "CompanyBatchPayQueryImpl_12", "ebg-aqap-banks-hzyq-dc"), retMsg);
            throw EBExceiptionUtil.payUnknownException(errorMsg);
        }
        Element loopData = JDomUtils.getChildElement(root, "loopData");
        if(null == loopData){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回loopData为空", "CompanyBatchPayQueryImpl_14", "ebg-aqap-banks-hzyq-dc"));
        }
        // JDOM returns an empty list when there are no row children, in which case every payment
        // keeps its state.
        List list = loopData.getChildren("row");
        for (int i = 0; i < list.size(); i++) {
            Element row = (Element) list.get(i);
            String erpReqNo = row.getChildTextTrim("erpReqNo");
            row.getChildTextTrim("erpBatchNo");
            row.getChildTextTrim("billCode");
            row.getChildTextTrim("payeeAccNo");
            row.getChildTextTrim("payMoney");
            String payState = row.getChildTextTrim("payState");
            String payMsg = row.getChildTextTrim("payMsg");
            /**
             * 校验该笔交易是否属于本次查询的交易
             */
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, erpReqNo);
            // Rows whose erpReqNo matches no payment in this request are skipped, so payments
            // absent from the reply keep their earlier state.
            if (null == paymentInfo) {
                continue;
            }
            log.info("###本次付款结果查询查询返回状态" + payState);
            // payState 00 is success with a fixed message, 01, 02 and 03 are still submitted, 98
            // is failure with payMsg, and any other value, including a missing payState, becomes
            // unknown.
            if ("00".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", payState, ResManager.loadKDString("处理成功", "CompanyBatchPayQueryImpl_2", "ebg-aqap-banks-hzyq-dc"));
            } else if ("01".equals(payState) || "02".equals(payState) || "03".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", payState, payMsg);
            } else if ("98".equals(payState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", payState, payMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", payState, payMsg);
            }
        }

        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Same as the payment class: a uri lookup failure is logged and an empty uri is set.
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }
}

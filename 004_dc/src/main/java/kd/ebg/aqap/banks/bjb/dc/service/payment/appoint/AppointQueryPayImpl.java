/*
 * Queries the status of a payment sent by the payment classes, using the CebankQryOrderOp
 * transaction. It reuses the current login session rather than forcing a new one. The first
 * payment's package id serves as both the request serial number and the order number being
 * queried.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.appoint;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class AppointQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // false leaves the cached token in place, so the session comes from a plain doBiz call.
        LoginImpl.getInstance().configFactoryForSession(connectionFactory, false);
    }

    @Override
    public int getBatchSize() {
        // Each request queries exactly one payment.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "Corwin";
    }

    @Override
    public String getBizCode() {
        return "CebankQryOrderOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询转账交易状态。", "AppointQueryPayImpl_0", "ebg-aqap-banks-bjb-dc");
    }

    /**
     * 以首笔付款的批次号作为请求流水号和订单号查询
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        Element root = new Element("BCCBEBankData");
        // Only the first payment in the list is read; an empty list throws
        // IndexOutOfBoundsException here.
        Element head = PackerUtil.createRequestHead("CebankQryOrderOp", ((PaymentInfo) bankPayRequest.getPaymentInfos().get(0)).getPackageId());
        Element param = JDomUtils.addChild(head, "ReqParam");
        // The same package id goes in the head and in orderSerialNo, so the bank looks up the
        // order by the serial number the payment was sent with.
        JDomUtils.addChild(param, "orderSerialNo", ((PaymentInfo) bankPayRequest.getPaymentInfos().get(0)).getPackageId());
        JDomUtils.addChild(root, head);
        // PackerUtil.joinRequest turns the XML into the final request body, using the same
        // transaction code.
        return PackerUtil.joinRequest(root, "CebankQryOrderOp");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        // The query reply is read by ParserUtil.parsePayQueryResponse, not by the parser that the
        // payment classes use.
        return ParserUtil.parsePayQueryResponse(bankPayRequest, responseStr);
    }
}

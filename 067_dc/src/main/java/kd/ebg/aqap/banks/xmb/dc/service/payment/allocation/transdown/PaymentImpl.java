package kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.xmb.dc.service.sign.SignService;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "CBE010";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("集团下拨",
                "PaymentImpl_0", "ebg-aqap-banks-xmb-dc",
                new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // One payment per request, the same limit that pack enforces by throwing on more than one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Never chosen by matching; pretreatment routes payments here by setting this class name.
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("集团下拨不支持批量付款。",
                    "PaymentImpl_1", "ebg-aqap-banks-xmb-dc",
                    new Object[0]));
        }
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        // The payment's package id serves as the request serial number.
        JDomUtils.addChild(opReq, "serialNo", paymentInfos[0].getPackageId());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "FKZH", paymentInfos[0].getAccNo());
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(ReqParam, "JYJE", paymentInfos[0].getAmount().toString());
        JDomUtils.addChild(ReqParam, "BIZH", paymentInfos[0].getCurrency());
        JDomUtils.addChild(ReqParam, "YOTU", paymentInfos[0].getExplanation());
        // The body is signed before the session is fetched. The session id is not part of the
        // signed XML and goes only into the outer envelope.
        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        String signData = SignService.sign(xmlMessage);
        // This may block on the shared instance's lock while another thread logs in, and it throws
        // if login fails, so nothing is returned to send.
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();
        return Packer.packAll(sessionId, "CBE010", signData);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseMsg) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        // Parser updates the PaymentInfo objects in the array, and the array is then wrapped as a
        // list, so the response holds the same objects the request carried.
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        EBBankPayResponse response  = new EBBankPayResponse();
        Parser.parsePayRsp(paymentInfos, responseMsg);
        response.setPaymentInfos(Arrays.asList(paymentInfos));
        return response;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Set after the base configuration so the GBK XML content type is added on top of the
        // defaults.
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }
}

/*
 * Builds and reads the message for a single same-bank transfer on this bank's direct-connect
 * channel. pack takes the one payment in the request and writes its payer, payee, amount, currency
 * and purpose into an XML tree. It formats that tree as GBK text, signs the text, and wraps the
 * signature with the current login session id and business code CBE006. parse hands the bank reply
 * to the shared Parser, which records results on the request's own PaymentInfo objects, and
 * returns them in a new response.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.company.inner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown.QueryPayImpl;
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

/**
 * 同行付款实现类。只支持单笔。不支持批量。
 */
public class PaymentImpl extends AbstractPayImpl implements IPay
{

    @Override
    public String getDeveloper()
    {
        return "sample_dev";
    }

    @Override
    public String getBizCode()
    {
        return "CBE006";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("同行付款", "PaymentImpl_2", "ebg-aqap-banks-xmb-dc", new Object[0]);
    }

    @Override
    public int getBatchSize()
    {
        // A batch size of one matches the single-payment check at the top of pack.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        // Status queries for this payment type use the transdown query class from the allocation
        // package, not a class in this package.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest)
    {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Only requests with more than one payment are rejected here; every field below reads
        // index 0, so a request needs exactly one payment.
        if (paymentInfos.length > 1)
        {// 单笔
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("同行付款不支持批量付款。", "PaymentImpl_3", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        // The payment's package id becomes the message serial number, and reqTime is the moment
        // pack runs.
        JDomUtils.addChild(opReq, "serialNo", paymentInfos[0].getPackageId());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        // FKZH-付款账号
        JDomUtils.addChild(ReqParam, "FKZH", paymentInfos[0].getAccNo());
        // SKZH-收款账号
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfos[0].getIncomeAccNo());
        // SKHM-收款户名
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfos[0].getIncomeAccName());
        // JYJE-交易金额
        JDomUtils.addChild(ReqParam, "JYJE", paymentInfos[0].getAmount().toString());
        // BIZH-币种
        JDomUtils.addChild(ReqParam, "BIZH", paymentInfos[0].getCurrency());
        // YOTU-用途
        JDomUtils.addChild(ReqParam, "YOTU", paymentInfos[0].getExplanation());

        // The order matters: the tree is formatted as GBK text first, the signature is computed
        // over that exact text, and only the signed data is wrapped with the session id, so every
        // field must be in the tree before this line.
        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        String signData = SignService.sign(xmlMessage);
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();
        // The code passed here is the same CBE006 that getBizCode returns, so the two must stay in
        // step.
        return Packer.packAll(sessionId, "CBE006", signData);

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr)
    {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        // parsePayRsp writes results onto the array elements; the array holds the same PaymentInfo
        // objects as the request list, so the response below carries the updated states.
        Parser.parsePayRsp(paymentInfos, rspStr);
        // 由于跨行和同行付款的接口返回报文一致，因此设置完交易结果后直接new一个返回对象。
        EBBankPayResponse response = new EBBankPayResponse();
        response.setPaymentInfos(Arrays.asList(paymentInfos));

        return response;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo)
    {
        return false;
    }

    /**
     * 通信模板配置入口
     */
    @Override
    public void configFactory(ConnectionFactory factory)
    {
        // The header is set after the superclass setup and declares GBK XML, matching the encoding
        // pack uses for the message body.
        super.configFactory(factory);
        // 设置指定的头部
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }
}

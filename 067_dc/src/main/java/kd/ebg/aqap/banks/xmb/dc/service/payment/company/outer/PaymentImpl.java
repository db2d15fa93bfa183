/*
 * Builds and reads the message for a single interbank transfer on this bank's direct-connect
 * channel. pack puts the one payment's payer account, payee account and name, payee bank name,
 * CNAPS code, amount, currency, transfer class and purpose into an XML tree. It formats the tree
 * as GBK, signs it, and wraps the result with the login session id under business code CBE007. The
 * transfer class is chosen from the amount and the payment's urgent flag. parse lets the shared
 * Parser set results on the request's PaymentInfo objects and returns those in a new response,
 * while status queries go to the allocation transdown QueryPayImpl.
 */
package kd.ebg.aqap.banks.xmb.dc.service.payment.company.outer;

import java.math.BigDecimal;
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
 * 跨行付款实现类。只支持单笔。不支持批量。
 */
public class PaymentImpl extends AbstractPayImpl implements IPay, IQueryPay
{

    @Override
    public String getDeveloper()
    {
        return "sample_dev";
    }

    @Override
    public String getBizCode()
    {
        return "CBE007";
    }

    @Override
    public String getBizDesc()
    {
        return ResManager.loadKDString("跨行付款", "PaymentImpl_4", "ebg-aqap-banks-xmb-dc", new Object[0]);
    }

    /**
     * 通信模板配置入口
     */
    @Override
    public void configFactory(ConnectionFactory factory)
    {
        // After the superclass setup, the Content-Type header is set to GBK XML to match the
        // encoding pack uses for the message body.
        super.configFactory(factory);
        // 设置指定的头部
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }

    @Override
    public int getBatchSize()
    {
        // One payment per request, in line with the check at the top of pack.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest)
    {
        PaymentInfo[] paymentInfoList = bankPayRequest.getPaymentInfoAsArray();
        // Only requests with more than one payment are rejected; every field below reads index 0,
        // so exactly one payment is required.
        if (paymentInfoList.length > 1)
        {// 单笔
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("跨行付款不支持批量付款。", "PaymentImpl_5", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        // The payment's package id doubles as the message serial number.
        JDomUtils.addChild(opReq, "serialNo", paymentInfoList[0].getPackageId());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        // FKZH-付款账号
        JDomUtils.addChild(ReqParam, "FKZH", paymentInfoList[0].getAccNo());
        // SKZH-收款账号
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfoList[0].getIncomeAccNo());
        // SKHM-收款户名
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfoList[0].getIncomeAccName());
        // SKYH-收款银行(开户行)
        JDomUtils.addChild(ReqParam, "SKYH", paymentInfoList[0].getIncomeBankName());
        // LHNO-联行号
        JDomUtils.addChild(ReqParam, "LHNO", paymentInfoList[0].getIncomeCnaps());
        // JYJE-交易金额
        JDomUtils.addChild(ReqParam, "JYJE", paymentInfoList[0].getAmount().toString());
        // BIZH-币种
        JDomUtils.addChild(ReqParam, "BIZH", paymentInfoList[0].getCurrency());
        // ZZLB-转账类别
        String zzlb = "0";
        zzlb = paymentInfoList[0].is2Urgent() ? "1" : "0"; // false-普通,true加急
        // 如果金额超过2万元，都自动按照加急处理。
        BigDecimal amout = paymentInfoList[0].getAmount();
        // The urgent flag is forced on above 20000 and otherwise follows is2Urgent: 20000.01
        // gives "1", while exactly 20000 follows is2Urgent because compareTo must return more than 0.
        if (0 < amout.compareTo(BigDecimal.valueOf(20000.0)))
        {
            // compareTo compares by value and ignores scale, so an amount written as 20000.00
            // counts as equal here and takes the else branch.
            zzlb = "1"; // 加急
        } else
        {
            zzlb = paymentInfoList[0].is2Urgent() ? "1" : "0"; // false-普通,true加急
        }
        // ZZLB is added after BIZH and before YOTU, so the element order inside ReqParam follows
        // the order of these calls.
        JDomUtils.addChild(ReqParam, "ZZLB", zzlb);
        // YOTU-用途
        JDomUtils.addChild(ReqParam, "YOTU", paymentInfoList[0].getExplanation());

        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        // The signature is taken over the formatted GBK text, so every field must be in the tree
        // before formatting.
        String signData = SignService.sign(xmlMessage);
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();
        // The business code here is the same CBE007 that getBizCode returns.
        return Packer.packAll(sessionId, "CBE007", signData);

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr)
    {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        // Results are written onto the same PaymentInfo objects the request holds, and the new
        // response then wraps those objects.
        Parser.parsePayRsp(paymentInfos, rspStr);
        // 由于跨行和同行付款的接口返回报文一致，因此设置完交易结果后直接new一个返回对象。
        EBBankPayResponse response = new EBBankPayResponse();
        response.setPaymentInfos(Arrays.asList(paymentInfos));

        return response;
    }

    @Override
    public boolean match(PaymentInfo paymentInfos)
    {
        return false;
    }

}

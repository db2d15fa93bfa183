/*
 * Sends a single RMB payment instruction to the bank's XML service and turns the reply's status
 * code into the payment's state. pack allows only one payment, adds the payee element, and
 * generates a reference number that it stores on the PaymentInfo. It sends that number as
 * corpSerial and sets a local or cross-city flag by comparing the payer's city with the payee's
 * city or address. parse sets the state of every PaymentInfo in the request through
 * EBGBusinessUtils and returns the same list. Batch size 1 matches the single-payment check in
 * pack, follow-up status queries use QueryPaymentImpl, and match restricts this service to
 * sub-business type "pay".
 */
package kd.ebg.aqap.banks.smbcn.dc.services.payment.pay;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.util.PackerCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 *  人民币单笔支付
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    /**
     *  配置通信接口：交易提交
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/corpfe/H2HService/SC_I";
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
        super.configFactory(factory);
    }

    @Override
    public int getBatchSize() {
        // One payment per request, in line with the size check in pack.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {

        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        int defaultRequestCount = 1 ;
        //单笔支付
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // More than one payment is rejected, and an empty list fails at get(0) with an index
        // error.
        if (paymentInfos.size() > defaultRequestCount) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("仅支持单笔付款。",
                            "PaymentImpl_0", "ebg-aqap-banks-smbcn-dc"));
        }

        PaymentInfo info = paymentInfos.get(0);

        //1.报文构造。
        Element root = new Element("h2h");
        // The header carries the payment's own currency, while currCode below is always sent as
        // "001".
        Element req = PackerCommon.getBaseElement(root, "h2h.002.001", bankPayRequest.getAcnt().getAccNo(), info.getCurrency());

        //收款方账户信息
        Element opAccPro = PackerCommon.getOpAccProElement(info);
        JDomUtils.addChild(req, opAccPro);
        //corpSerial指令编号
        String bankRef = Sequence.getUniqueincrementNumber(7, "PAY");
        info.setBankRefID(bankRef);
        JDomUtils.addChild(req, "corpSerial", bankRef);
        //客户参考号
        JDomUtils.addChild(req, "custRef",info.getBankDetailSeqId());
        //货币码,001是人民币
        JDomUtils.addChild(req, "currCode","001");
        JDomUtils.addChild(req, "amount",info.getAmount().toString());
        //交易类型
        JDomUtils.addChild(req, "tranType","1");
        //本地跨行标识
        String cityName = bankPayRequest.getAcnt().getCity();
        String oppCityName = info.getIncomeCity();
        String oppAddress = info.getIncomeAddress();
        //收方的地点信息都为空，默认跨行跨地。
        if(StringUtils.isEmpty(oppCityName) && StringUtils.isEmpty(oppAddress)){
            JDomUtils.addChild(req, "localFlag","1");
        }
        //收方如果有城市信息，优先匹配城市信息。
        else  if(!StringUtils.isEmpty(oppCityName)){
            // A payer account without a city is treated as cross-city.
            if(!StringUtils.isEmpty(cityName) && oppCityName.contains(cityName))
                JDomUtils.addChild(req, "localFlag","0");
            else {
                JDomUtils.addChild(req, "localFlag","1");
            }
        }
        //如果收方城市信息为空，再比较详细地址，可能只有一个复杂的地址字符串，要使用匹配比较包含关系。
        else if(!StringUtils.isEmpty(oppAddress)){
            // With no payee city the free-form address is searched instead, so an address
            // containing the payer's city counts as local.
            if(!StringUtils.isEmpty(cityName) && oppAddress.contains(cityName))
                JDomUtils.addChild(req, "localFlag","0");
            else {
                JDomUtils.addChild(req, "localFlag","1");
            }
        }
        //起息日期
        JDomUtils.addChild(req, "valueDate", DateTimeUtils.format(new Date(),"yyyy-MM-dd"));
        JDomUtils.addChild(req, "message",info.getExplanation());
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root,encoding);
        return RspMsg;
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element root =JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element respInfo=JDomUtils.getChildElement(root,"respInfo");
        String acceptFlag = JDomUtils.getChildText(respInfo,"acceptFlag");
        String respCode = JDomUtils.getChildText(respInfo,"respCode");
        String respMsg = JDomUtils.getChildText(respInfo,"respMsg");
        // A rejected request is marked UNKNOWN rather than failed, and the resp element is not
        // read.
        if("-1".equals(acceptFlag)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",respCode, respMsg);
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        Element resp=JDomUtils.getChildElement(root,"resp");

        respCode = JDomUtils.getChildText(resp,"respCode");
        respMsg = JDomUtils.getChildText(resp,"respMsg");
        String tranStatus = JDomUtils.getChildText(resp,"tranStatus");
        JDomUtils.getChildText(resp,"bankRef");
        //银行处理状态。
        if("0".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("受理失败","PaymentImpl_1","ebg-aqap-banks-smbcn-dc" )
                    , respCode, respMsg);
        }
        else if("1".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("待授权","PaymentImpl_2","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("2".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("授权中","PaymentImpl_3","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("3".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("已退回 付款申请被授权人退回。","PaymentImpl_4","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("4".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已发送 银行处理状态。","PaymentImpl_5","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("5".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理完毕 银行处理状态。","PaymentImpl_6","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("6".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("已取消 银行处理状态。","PaymentImpl_7","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("7".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中 银行处理状态。","PaymentImpl_8","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("8".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("错误 银行处理状态。","PaymentImpl_9","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else if("19".equals(tranStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("记录不存在 未查询到该笔付款指令记录。","PaymentImpl_10","ebg-aqap-banks-smbcn-dc" ),
                    respCode, respMsg);
        }
        else {
            // An absent or unlisted tranStatus also ends as UNKNOWN, with an empty description.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", respCode, respMsg);
        }
        // The returned response wraps the same PaymentInfo objects whose state was just set.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
    @Override
    public String getDeveloper() {
        return "dev";
    }
    @Override
    public String getBizCode() {
        return "h2h.002.001";
    }
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("人民币单笔支付。",
                "PaymentImpl_11","ebg-aqap-banks-smbcn-dc" );
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments whose sub-business type is exactly "pay" are routed to this
        // implementation.
        return "pay".equals(paymentInfo.getSubBizType());
    }
}

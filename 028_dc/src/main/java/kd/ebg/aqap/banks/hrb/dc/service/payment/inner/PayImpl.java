/*
 * Sends same-bank transfers and reads the bank's reply to them. pack builds a BankData/opReq XML
 * tree and picks CBE003 for one payment or CBE012 for several. A helper then fills ReqParam, signs
 * a text that quotes the reqTime already in the tree, and adds the header "code|CUST_NO|1106|#".
 * The whole message is compressed and encoded by Base64Util. parse splits the reply on "|" and
 * "#", reads opRep/opResult, and sets the state of every payment in the request. QueryPayImpl
 * later follows up on payments this parse leaves pending.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.inner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.banks.hrb.dc.util.StatusEnum;
import kd.ebg.aqap.banks.hrb.dc.util.SvsSignInfoSec;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayImpl extends AbstractPayImpl implements IPay {

    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);
    /**
     * Compared, ignoring case, with the first "|"-separated field of the reply.
     */
    private final String SUCCESS_CODE = "0000000";

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // This class applies only to payments whose payee is at the same bank.
        return paymentInfo.is2SameBank();

    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The charset in the header is the same request-context charset used to serialize the XML,
        // so the declared and actual encodings match.
        factory.setUri("/corplink/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The follow-up status query for these payments is done by QueryPayImpl.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        String CUST_NO = RequestContextUtils.getBankParameterValue("CUST_NO");
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("signPort");

        Element BankData = new Element("BankData");

        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);

        int n = paymentInfos.length;
        // Two or more payments use CBE012; exactly one uses CBE003. An empty list has no element
        // at index 0, so it fails on the next step.
        if (n > 1) {
            JDomUtils.addChild(opReq, "bsnCode", "CBE012");
        } else {
            JDomUtils.addChild(opReq, "bsnCode", "CBE003");
        }
        // The first payment's bank batch sequence ID becomes serialNo. QueryPayPacker later sends
        // this same ID as orderFlowNo to look the payment up.
        JDomUtils.addChild(opReq, "serialNo", paymentInfos[0].getBankBatchSeqID());
        // This is a 14-digit timestamp from year to second. Both helpers read it back from the
        // tree, so the signed text and the message carry the same time.
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));

        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        String result = "";
        // This test matches the bsnCode choice above: one payment goes to the single builder, and
        // anything else goes to the multiple builder.
        if (n == 1) {
            result = addElementBySingle(ReqParam, paymentInfos, BankData);
        } else {
            result = addElementByMultiple(ReqParam, paymentInfos, BankData);
        }
        logger.info("同行付款报文原文:{}", result);
        // The plain message is logged first. The returned value is the compressed and encoded
        // form, not the XML itself.
        return Base64Util.compressDataAndEncode(result);
    }

    /**
     * Fills ReqParam from the first payment, signs the transfer's key fields, and returns the
     * header line with the serialized XML appended.
     */
    private String addElementBySingle(Element ReqParam, PaymentInfo[] paymentInfos, Element BankData) {
        PaymentInfo paymentInfo = paymentInfos[0];
        String accNo = paymentInfo.getAccNo();//付款账号
        JDomUtils.addChild(ReqParam, "payAccount", accNo);
        JDomUtils.addChild(ReqParam, "payAccountName", paymentInfo.getAccName());
        JDomUtils.addChild(ReqParam, "recAccount", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(ReqParam, "recAccountName", paymentInfo.getIncomeAccName());
        // The amount is written with String.valueOf, so the decimal keeps whatever scale it
        // arrives with. For example, 100.5 stays "100.5".
        JDomUtils.addChild(ReqParam, "payAmount", String.valueOf(paymentInfo.getAmount()));

        String currency = paymentInfo.getCurrency();
        // An empty currency is sent as "01"; otherwise the payment's own currency is passed
        // through unchanged.
        if (StringUtils.isEmpty(currency))
            JDomUtils.addChild(ReqParam, "currencyType", "01");
        else
            JDomUtils.addChild(ReqParam, "currencyType", currency);
        JDomUtils.addChild(ReqParam, "payUse", paymentInfo.getExplanation());

        // The signed time is the reqTime already written into the message.
        String reqTime = BankData.getChild("opReq").getChildText("reqTime");
        String port = RequestContextUtils.getBankParameterValue("signPort");
        String ip = RequestContextUtils.getBankParameterValue("ip");
        // The signed text follows a fixed order: code, time, payer account, payee account, payee
        // name, amount.
        String SrcStr = String.format(ResManager.loadKDString("交易码#CBE003|请求时间#%1$s|付款账号#%2$s|收款账号#%3$s|收款户名#%4$s|交易金额#%5$s", "PayImpl_12", "ebg-aqap-banks-hrb-dc", new Object[0]),
                reqTime, paymentInfos[0].getAccNo(), paymentInfos[0].getIncomeAccNo(),
                paymentInfos[0].getIncomeAccName(), paymentInfo.getAmount().toString());
        logger.info("同行付款签名原文：{}", SrcStr);
        // The sign service is reached at the configured ip and signPort. Both the signature and
        // the exact signed text are added to ReqParam.
        String signData = SvsSignInfoSec.signData(SrcStr, ip, port);
        logger.info("同行付款签名值：{}", signData);
        JDomUtils.addChild(ReqParam, "signData", signData);
        JDomUtils.addChild(ReqParam, "signDataField", SrcStr);
        String CUST_NO = RequestContextUtils.getBankParameterValue("CUST_NO");
        // With customer number C1, the message is "<INNER_INFO code>|C1|1106|#" followed by the
        // BankData XML. parse takes the part after "#" from the reply in the same way.
        String reqMsg = StatusEnum.INNER_INFO.getCode() + "|" + CUST_NO + "|1106|#" + JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        return reqMsg;
    }

    /**
     * Each payment becomes a row under list, and the amounts are summed for the batch totals and
     * the signed text.
     */
    private String addElementByMultiple(Element ReqParam, PaymentInfo[] paymentInfos, Element BankData) {
        String port = RequestContextUtils.getBankParameterValue("signPort");
        String ip = RequestContextUtils.getBankParameterValue("ip");
        Element list = new Element("list");
        JDomUtils.addChild(ReqParam, list);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < paymentInfos.length; i++) {
            Element itemRecord = new Element("row");
            JDomUtils.addChild(itemRecord, "payAccount", paymentInfos[i].getAccNo());
            JDomUtils.addChild(itemRecord, "payAccountName", paymentInfos[i].getAccName());
            JDomUtils.addChild(itemRecord, "recAccount", paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(itemRecord, "recAccountName", paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(itemRecord, "payAmount", String.valueOf(paymentInfos[i].getAmount()));
            logger.info("付款币种：" + paymentInfos[i].getCurrency());
            // This path uses isNotBlank, so a whitespace-only currency also falls back to "01".
            if (org.apache.commons.lang3.StringUtils.isNotBlank(paymentInfos[i].getCurrency())) {
                JDomUtils.addChild(ReqParam, "currencyType", paymentInfos[i].getCurrency());
            } else {
                JDomUtils.addChild(ReqParam, "currencyType", "01");
            }
            JDomUtils.addChild(itemRecord, "payUse", paymentInfos[i].getExplanation());
            JDomUtils.addChild(list, itemRecord);
            // Sums the amounts exactly. For example, 10.5 plus 2.25 gives 12.75.
            total = total.add(paymentInfos[i].getAmount());
        }
        JDomUtils.addChild(ReqParam, "totalCnt", String.valueOf(paymentInfos.length));
        // totalAmt is rounded half up to 2 decimals. For example, a total of 12.755 is written as
        // "12.76".
        JDomUtils.addChild(ReqParam, "totalAmt", total.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        JDomUtils.addChild(ReqParam, "payAccount", paymentInfos[0].getAccNo());

        // The signed time is the reqTime already written into the message.
        String reqTime = BankData.getChild("opReq").getChildText("reqTime");
        // %3$s prints the total with BigDecimal's own toString, so it is not rescaled to 2
        // decimals. The count is the number of payments.
        String SrcStr = String.format(ResManager.loadKDString("交易码#CBE012|请求时间#%1$s|付款账号#%2$s|总金额#%3$s|总笔数#%4$s", "PayImpl_13", "ebg-aqap-banks-hrb-dc", new Object[0]),
                reqTime, paymentInfos[0].getAccNo(), total, paymentInfos.length);
        String signData = SvsSignInfoSec.signData(SrcStr, ip, port);
        JDomUtils.addChild(ReqParam, "signData", signData);
        JDomUtils.addChild(ReqParam, "signDataField", SrcStr);
        String CUST_NO = RequestContextUtils.getBankParameterValue("CUST_NO");
        String reqMsg = StatusEnum.MULTI_INNER_INFO.getCode() + "|" + CUST_NO + "|1106|#" + JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        return reqMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resp) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        logger.info("哈尔滨银行同行付款返回结果：" + resp);
        // Field 0 of the "|"-split reply is the return code, and field 1 is logged when that code
        // is not success.
        String[] result = resp.split("\\|");
        String reCode = result[0];
        if (!reCode.equalsIgnoreCase(SUCCESS_CODE)) {
            logger.error("付款失败：" + result[1]);
            // A non-success code fails the whole call, and the full raw reply is put in the
            // message. No payment state is set in that case.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款失败：%s。", "PayImpl_14", "ebg-aqap-banks-hrb-dc", new Object[0]), resp));
        } else {
            // split("#")[1] takes the text between the first and second "#", which is the XML
            // body.
            resp = resp.split("#")[1];
            Element xml = JDomUtils.string2Root(resp, RequestContextUtils.getCharset());
            Element opRep = JDomUtils.getChildElementNotNull(xml, "opRep");
            Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");
            String orderState = JDomUtils.getChildText(opResult, "orderState");
            String responseResult = JDomUtils.getChildText(opResult, "responseResult");
            logger.error("交易返回结果：" + orderState);
            // Here "90" only marks the payments as submitted and being processed by the bank, and
            // QueryPayParser gives the final outcome. "99" is a failure that carries the bank's
            // responseResult, and any other state is left as unknown.
            if ("90".equalsIgnoreCase(orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayImpl_9", "ebg-aqap-banks-hrb-dc", new Object[0]), orderState, PaymentState.SUBMITED.getCnName());
            } else if ("99".equalsIgnoreCase(orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, responseResult, orderState, responseResult);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, responseResult, orderState, responseResult);
            }
        }
        return new EBBankPayResponse(Arrays.asList(paymentInfos));
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return super.pay(request);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "xs";
    }

    @Override
    public String getBizCode() {
        // Matches the single-payment code CBE003 that pack uses when there is one payment.
        return "CBE003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "PayImpl_10", "ebg-aqap-banks-hrb-dc", new Object[0]);
    }
}

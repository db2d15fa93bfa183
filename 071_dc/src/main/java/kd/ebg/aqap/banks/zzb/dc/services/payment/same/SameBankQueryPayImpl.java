/*
 * Asks the bank for the final result of one earlier in-bank transfer and sets each matched
 * payment's state from the record the bank returns. pack builds the request from the payment's
 * submit date (or an 8-character test date), its bank batch sequence id and the McJnlno journal
 * number that SameBankPayImpl.parse stored. parse throws unless the head code is 000000. An empty
 * record list marks the payments UNKNOWN. Each returned record is matched back to a payment by
 * payee account and amount, and then mapped to SUCCESS, FAIL, SUBMITED or UNKNOWN.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.same;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SameBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final String TRANCODE = "SingleTrsJnlsQryB2E";


    /**
     * Each query covers a single payment, which fits pack reading only the first entry.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        //拿到付款信息
        PaymentInfo paymentInfo = (PaymentInfo) bankPayRequest.getPaymentInfos().get(0);


        Element ebank_root = new Element("Message");// xml

        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, paymentInfo.getBankBatchSeqId())); // add Head children
        // The body is built detached and attached only after all its fields are filled, so it ends
        // up after the Head element.
        Element body = new Element("Body");


        JDomUtils.addChild(body, "TrsType", "1");//局端交易类型
        JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());//账号
        //日期，测试参数为8位时使用该参数，否则为提交成功日期
        String mode = RequestContextUtils.getParameter().getBankParameter("signDate4Test");
        String time = "";
        if (!StringUtils.isEmpty(mode)&& mode.length()==8) {
            time = mode;
        }else {
            // The submit success time is formatted as yyyyMMdd, and the same day is used for both
            // BeginDate and EndDate, so the query covers one day.
            time = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        JDomUtils.addChild(body, "BeginDate", time);//起始日期
        JDomUtils.addChild(body, "EndDate",time);//结束日期

        JDomUtils.addChild(body, "ErpJnlNo", paymentInfo.getBankBatchSeqId());// 企业流水号
        // The McJnlno system field may hold no value, so it goes through ZZB_Packer.checkSynNo
        // before it is sent as JnlNo.
        ZZB_Packer.checkSynNo(PaymentInfoSysFiled.get(paymentInfo,"McJnlno")); //预留字段有可能没有值

        JDomUtils.addChild(body, "JnlNo",PaymentInfoSysFiled.get(paymentInfo,"McJnlno")); //体系编号
        // The query starts at the first record and asks for at most one.
        JDomUtils.addChild(body, "BeginCount", "1");
        JDomUtils.addChild(body, "QueryCount", "1");

        JDomUtils.addChild(ebank_root, body);

        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2String(ebank_root, encoding);
        return requestMessage;
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();//单笔查询
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element body = bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);

        String bankStatus = headRsp.getResponseCode();

        // A head code other than 000000 throws with the bank's message, and no payment state is
        // changed.
        if (!"000000".equals(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%s。","SameBankQueryPayImpl_7","ebg-aqap-banks-zzb-dc",new Object[0]), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element list = body.getChild("List");
        List<Element> lists = list.getChildren("Map");
        // When no Map records come back, every payment is set to UNKNOWN rather than failed, with
        // a message that points to the test environment's date.
        if (lists.size() == 0) {
            String bankErrMsg = String.format(ResManager.loadKDString("银行返回数据为空，可能是测试环境时间问题%s。","SameBankQueryPayImpl_8","ebg-aqap-banks-zzb-dc",new Object[0]), headRsp.getResponseMessage());
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, bankErrMsg);

        } else {
            for (Element element : lists) {
                // The amount is required because it is part of the match key below; a missing or
                // empty amount aborts the whole parse.
                String incom_balance = element.getChildText("TrsAmount");
                if (StringUtils.isEmpty(incom_balance)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文格式错误，金额为空。","SameBankQueryPayImpl_3","ebg-aqap-banks-zzb-dc",new Object[0]));
                }
                String incom_account = element.getChildText("PayeeAcNo");
                // The payment is chosen by the record's payee account together with its amount
                // parsed as a BigDecimal; if nothing matches, a service exception is thrown.
                PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, incom_account, new BigDecimal(incom_balance));
                if (paymentInfo == null) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据返回报文的收款帐号和金额找不到相应的付款记录。","SameBankQueryPayImpl_4","ebg-aqap-banks-zzb-dc",new Object[0]));
                }
                String returnCode = JDomUtils.getChildText(element, "ProcessState");
                // OK 成功；FL 失败；UC、BH 视为已提交；其余为未知
                if ("OK".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", bankStatus, ResManager.loadKDString("交易成功","SameBankQueryPayImpl_5","ebg-aqap-banks-zzb-dc",new Object[0]));
                } else if ("FL".equals(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
                } else if ("UC".equals(returnCode) || "BH".equalsIgnoreCase(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
                }

            }
        }
        // The full request list is returned, including any payment that no record matched.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行转账查询","SameBankQueryPayImpl_6","ebg-aqap-banks-zzb-dc",new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        String s = "/eb2e/SingleTrsJnlsQryB2E.do?";
        //userPassword赋值启网安证书密码
        s += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword");

        //SIGDATA=1签名报文需要验签,0不需要验签
        s += "&SIGDATA=0&_locale=zh_CN";

        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}

/*
 * Sends a single transfer as an h2h.002.001 XML request and turns the bank's immediate reply into
 * payment states. pack builds the header with Packer, adds a req body holding one row filled from
 * the first PaymentInfo, serializes it in the request charset, logs it, and wraps it with
 * Packer.transferRequestToWsdl. parse unwraps the reply with Paser.parseH2H, checks acceptFlag in
 * respInfo, and maps the first row's tranStatus to SUBMITED or UNKNOWN. It never sets success or
 * failure; those come later from QueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.mufgb.chn.payment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.mufgb.chn.utils.Packer;
import kd.ebg.aqap.banks.mufgb.chn.utils.Paser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 转账（PI支付指令申请）
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint comes from the bank parameter "uri". The same headers are set in
        // QueryPayImpl, so both requests reach the bank in the same form.
        factory.setUri(RequestContextUtils.getBankParameterValue("uri"));
        factory.setHttpHeader("Content-Type", "text/xml");
        factory.setHttpHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
    }

    /**
     * 每次请求只发一笔
     *
     * @return
     */
    @Override
    public int getBatchSize() {
        // pack and parse only read index 0 of the payment list and the first response row, so they
        // depend on this size of 1.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // QueryPayImpl later looks this payment up by the same corpSerial.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The header code matches getBizCode.
        Element root = Packer.createRootWithHead("h2h.002.001");
        Element body = JDomUtils.createRoot("req");
        // Only the first PaymentInfo is packed; any others in the request would not be sent.
        PaymentInfo paymentInfo = (PaymentInfo) bankPayRequest.getPaymentInfos().get(0);

        Element row = JDomUtils.addChild(body, "row");
        // QueryPayImpl sends this same detail sequence id as corpSerial, so the two values must
        // stay in step.
        JDomUtils.addChild(row, "corpSerial", paymentInfo.getBankDetailSeqID());  //支付请求流水号
        JDomUtils.addChild(row, "manualType", "1");  //提交方式：1-全自动
        // A same-bank payment gives channel 1 (in-bank); any other payment gives 0 (interbank).
        if (paymentInfo.is2SameBank()) {
            JDomUtils.addChild(row, "channelType", "1"); // 通道类型:  1-行内	  0-行际
        } else {
            JDomUtils.addChild(row, "channelType", "0");
        }
        // The value date is the server's current date at pack time in yyyy-MM-dd form. It does not
        // come from the PaymentInfo.
        JDomUtils.addChild(row, "valueDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));  //起息日:当天
        // Currency is fixed to CNY. PretreatmentImpl throws for any other currency before routing
        // a payment here.
        JDomUtils.addChild(row, "currCode", "CNY");     // 币种
        // toPlainString keeps exponent notation out of the message: an amount held as 1E+3 is sent
        // as 1000.
        JDomUtils.addChild(row, "amount", paymentInfo.getAmount().toPlainString());    //金额
        // The proposer element is sent with no text.
        JDomUtils.addChild(row, "proposer");
        JDomUtils.addChild(row, "accNo", paymentInfo.getAccNo());                          //付款账号
        JDomUtils.addChild(row, "bankName", paymentInfo.getBankName());                    //付款开户行名
        JDomUtils.addChild(row, "accName", paymentInfo.getAccName());                      //付款账户名称
        JDomUtils.addChild(row, "opAccName", paymentInfo.getIncomeAccName());              //收款账户名称
        JDomUtils.addChild(row, "opBankName", paymentInfo.getIncomeBankName());            //收款开户行名
        JDomUtils.addChild(row, "opBankCode", paymentInfo.getIncomeCnaps());               //收款联行号
        JDomUtils.addChild(row, "opAccNo", paymentInfo.getIncomeAccNo());                  //收款账号
        JDomUtils.addChild(row, "opAccProv", paymentInfo.getIncomeProvince());             //收款开户省份
        JDomUtils.addChild(row, "opAccCity", paymentInfo.getIncomeCity());                 //收款开户城市
        JDomUtils.addChild(row, "usage", paymentInfo.getExplanation());                    // 用途
        JDomUtils.addChild(row, "payType", "00");                                   //付款类型 00:常规支付   05:冻结
        // The real-time flag is the inverse of channelType: same-bank gives 0, interbank gives 1.
        JDomUtils.addChild(row, "svsFlag", paymentInfo.is2SameBank() ? "0" : "1");        //  实时到账标志:  1:实时到账   0:非实时到账
        JDomUtils.addChild(row, "tranFlag", paymentInfo.is2Urgent() ? "1" : "0");         // 加急标识:   1:加急      0:普通
        // Fields without data are still sent as empty elements.
        JDomUtils.addChild(row, "customerNo", "");              //客户号
        JDomUtils.addChild(row, "opType", paymentInfo.is2Individual() ? "1" : "0");        //  支付类型:  0:对公  ；  1:对私；
        JDomUtils.addChild(row, "type1", "1");              //默认为 1
        JDomUtils.addChild(row, "type2", "");
        JDomUtils.addChild(row, "type3", "");
        JDomUtils.addChild(row, "type4", "");
        JDomUtils.addChild(row, "tranCode1", "");
        JDomUtils.addChild(row, "currAmount1", "");
        JDomUtils.addChild(row, "postscript1", "");
        JDomUtils.addChild(row, "tranCode2", "");
        JDomUtils.addChild(row, "currAmount2", "");
        JDomUtils.addChild(row, "postscript2", "");
        JDomUtils.addChild(row, "type5", "");
        JDomUtils.addChild(row, "contractNo", "");      // 合同号
        JDomUtils.addChild(row, "invoiceNo", "");
        JDomUtils.addChild(row, "businessNo", "");
        JDomUtils.addChild(row, "applicant", "");
        JDomUtils.addChild(row, "tel", paymentInfo.getMobiles());

        JDomUtils.addChild(root, body);
        String reqMsg = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        // The log is written before wrapping, so it shows the bare h2h XML.
        logger.info("付款请求报文原文：" + reqMsg);
        reqMsg = Packer.transferRequestToWsdl(reqMsg);
        return reqMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Paser.parseH2H unwraps the envelope that Packer added on the request side.
        Element root = Paser.parseH2H(rspStr);
        Element head = root.getChild("respInfo");
        String respCode = head.getChildTextTrim("respCode");
        String respMsg = head.getChildTextTrim("respMsg");
        String acceptFlag = head.getChildTextTrim("acceptFlag");
        // Any acceptFlag other than "1", including a missing one, leaves the payment UNKNOWN and
        // not failed. The bank's respCode and respMsg are recorded with it.
        if (!"1".equalsIgnoreCase(acceptFlag)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, respMsg, respCode, respMsg);
        } else {
            Element resp = root.getChild("resp");
            List<Element> rows = resp.getChildren("row");
            // Only the first row is read, matching the batch size of 1.
            Element element = rows.get(0);     //只发一笔交易
            String tranStatus = element.getChildText("tranStatus");  //交易状态
            Map<String, String> paymetStateMap = PayState.getPaymetStateMap();
            // statusMsg is null for any code not in PayState.
            String statusMsg = paymetStateMap.get(tranStatus);
            // Codes 01, 02, 03, 06, 07 and 11 mean waiting to modify, waiting for authorization,
            // authorizing, waiting to send, sent, and accepted by the bank. All of these count as
            // still processing.
            if ("01".equalsIgnoreCase(tranStatus) || "02".equalsIgnoreCase(tranStatus) || "03".equalsIgnoreCase(tranStatus)
                    || "06".equalsIgnoreCase(tranStatus) || "07".equalsIgnoreCase(tranStatus) || "11".equalsIgnoreCase(tranStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PaymentImpl_0", "ebg-aqap-banks-mufgb-chn", new Object[0]), tranStatus, statusMsg);
            } else {
                // Every other code ends UNKNOWN here, including 13 and 14. For example, "12" gets
                // the message for a failed bank acceptance. An unlisted "09" falls back to
                // respMsg.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "PaymentImpl_1", "ebg-aqap-banks-mufgb-chn", new Object[0]),
                        tranStatus, StringUtils.isNotEmpty(statusMsg) ? statusMsg : respMsg);
            }
        }
        // The response wraps the same list that was passed to setPaymentState.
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
        // Same code as the request header built in pack.
        return "h2h.002.001";
    }

    /**
     * 业务描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString(" PI支付指令申请", "PaymentImpl_2", "ebg-aqap-banks-mufgb-chn", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}

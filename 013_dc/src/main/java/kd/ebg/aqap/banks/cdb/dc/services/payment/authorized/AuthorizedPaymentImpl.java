/*
 * Sends a single payment as a signed STDC0301 XML request and maps the bank's immediate reply into
 * a payment state. match enables this class purely on the BankBusinessConfig switch. pack builds
 * the request from the first PaymentInfo and the request-context account, signs the serialized
 * packet, then appends the signature. parse saves the returned OrigMSGsID on the PaymentInfo;
 * AuthorizedQueryPayImpl later reads it to ask for the final result. The reply handled here never
 * yields SUCCESS: accepted statuses stop at SUBMITED.
 */
package kd.ebg.aqap.banks.cdb.dc.services.payment.authorized;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.dc.utils.CommonUtils;
import kd.ebg.aqap.banks.cdb.dc.utils.SignUtils;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class AuthorizedPaymentImpl extends AbstractPayImpl implements IPay {


    @Override
    public int getBatchSize() {
        // A batch size of 1 is why pack and parse read only index 0 of the payment list.
        return 1;
    }


    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The status of payments sent here is followed up with this query class.
        return AuthorizedQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "jdoe";
    }

    @Override
    public String getBizCode() {
        return "STDC0301";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付", "AuthorizedPaymentImpl_0", "ebg-aqap-banks-cdb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The paymentInfo argument is ignored, so either every payment uses this route or none
        // does.
        return BankBusinessConfig.isPaymetByAuthorized();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String trCode = "STDC0301";
        Element Packet = TCommon.createCommonHead(trCode);
        Element Data = Packet.getChild("Data");

        // Req
        Element REQ = JDomUtils.addChild(Data, "Req");
        // The payer's bank number, name and address come from the context account, while the
        // payer's name and account number come from paymentInfo.
        BankAcnt acnt = RequestContextUtils.getRequestContext().getAcnt();
        JDomUtils.addChild(REQ, "ItemCode");
        // CorpNO is the bank parameter GID from the request context.
        JDomUtils.addChild(REQ, "CorpNO", RequestContextUtils.getBankParameterValue("GID"));
        // 转账类型 必输：0：行内转账1：同城支付2：异地(大额)支付3：异地(小额)支付4：零售等级支付
        String payType = "0";
        // Truncated to 2 places only for choosing PayType. For example, 49999.999 becomes
        // 49999.99, which is below 50000.00 and so gets type 4.
        BigDecimal amount = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN);
        // Same-city payments use type 1. Otherwise amounts below 50000.00 use type 4 and amounts
        // from 50000.00 upward use type 2. Type 0 is never sent.
        if (paymentInfo.is2SameCity()) {
            payType = "1";
        } else {
            if (amount.compareTo(new BigDecimal("50000.00")) < 0) {
                payType = "4";
            } else {
                payType = "2";
            }
        }
        JDomUtils.addChild(REQ, "PayType", payType);
        JDomUtils.addChild(REQ, "CurrencyType", paymentInfo.getCurrency());
        JDomUtils.addChild(REQ, "PyrName", paymentInfo.getAccName());
        JDomUtils.addChild(REQ, "PyrAcct", paymentInfo.getAccNo());
        JDomUtils.addChild(REQ, "PyrBankNO", acnt.getCnaps());
        JDomUtils.addChild(REQ, "PyrBank", acnt.getBankName());
        JDomUtils.addChild(REQ, "PyrAddrStr", acnt.getBankAddress());

        JDomUtils.addChild(REQ, "PyeName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(REQ, "PyeAcct", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(REQ, "PyeBankNO", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(REQ, "PyeBank", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(REQ, "PyeAddrStr", paymentInfo.getIncomeBankAddress());
        // PayTime is today's system date as yyyyMMdd, not a date taken from the payment.
        JDomUtils.addChild(REQ, "PayTime", DateTimeUtils.format(new Date(), "yyyyMMdd"));

        // The untruncated amount is divided by 10000 and written with six decimals, so 12345.67 is
        // sent as 1.234567.
        JDomUtils.addChild(REQ, "PayAmt", paymentInfo.getAmount()
                .divide(new BigDecimal(10000)).setScale(6).toString());
        JDomUtils.addChild(REQ, "PayUse", paymentInfo.getExplanation());

        String encoding = RequestContextUtils.getCharset();

        // 防篡改部分
        String PacketMsg = JDomUtils.root2String(Packet, encoding);
        // The signature covers the packet as it stood before the Signature element existed. Adding
        // the element first would change the signed text.
        String signResMsg = SignUtils.sign(PacketMsg);
        Element Signature = JDomUtils.addChild(Packet, "Signature");
        JDomUtils.addChild(Signature, "DN", signResMsg);

        // Serialized again so the returned text includes the Signature element.
        String xmlMsg = JDomUtils.root2String(Packet, encoding);

        // The trim runs after signing, so the signed text is the untrimmed serialization.
        xmlMsg = CommonUtils.xmlToStrTrim(xmlMsg);
        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        Element packet = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

        Element data = JDomUtils.getChildElement(packet, "Data");
        Element pub = JDomUtils.getChildElement(data, "Pub");
        String retCode = JDomUtils.getChildText(pub, "RetCode");
        String retMsg = JDomUtils.getChildText(pub, "RetMsg");

        Element res = JDomUtils.getChildElement(data, "Res");
        String status = JDomUtils.getChildText(res, "Status");
        String origMSGsID = JDomUtils.getChildText(res, "OrigMSGsID");

        // Saved before the return code is checked, so even a rejected reply overwrites the stored
        // value, possibly with null.
        PaymentInfoSysFiled.set(paymentInfo, "origMSGsID", origMSGsID);

        // Both the four-digit and six-digit all-zero codes count as accepted.
        if ("0000".equals(retCode) || "000000".equals(retCode)) {

            // Status S still maps to SUBMITED here; only the later query can mark the payment
            // successful.
            if ("A".equals(status) ||"P".equals(status)||"S".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED
                        , ResManager.loadKDString("银行处理中", "AuthorizedPaymentImpl_2", "ebg-aqap-banks-cdb-dc", new Object[0])
                        , status
                        , ResManager.loadKDString("申请处理中", "AuthorizedPaymentImpl_3", "ebg-aqap-banks-cdb-dc", new Object[0]));
            } else if ("T".equals(status) || "F".equals(status) ) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL
                        , ResManager.loadKDString("交易失败", "AuthorizedPaymentImpl_4", "ebg-aqap-banks-cdb-dc", new Object[0])
                        , status
                        , ResManager.loadKDString("申请处理失败", "AuthorizedPaymentImpl_5", "ebg-aqap-banks-cdb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN
                        , ResManager.loadKDString("交易未确认", "AuthorizedPaymentImpl_6", "ebg-aqap-banks-cdb-dc", new Object[0])
                        , status
                        , ResManager.loadKDString("银行状态不识别。", "AuthorizedPaymentImpl_7", "ebg-aqap-banks-cdb-dc", new Object[0]));
            }
        } else {
                // A non-zero return code gives UNKNOWN rather than FAIL, keeping the bank's code
                // and message for later checks.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银企云不识别该标志。", "AuthorizedPaymentImpl_1",
                                "ebg-aqap-banks-cdb-dc",
                                new Object[0]), retCode, retMsg);
        }

        return new EBBankPayResponse(paymentInfos);

    }

}

/*
 * Builds the bank's batch transfer request from a group of payments and reads the bank's reply
 * back onto those payments. pack writes one XML Message whose Head carries the batch sequence id
 * and whose Body List holds one Map per payment. parse first checks the header code, then matches
 * each returned Map to a payment by payer account, payee account, payee name and amount through
 * selectPaymentInfo. Matched payments become SUBMITED or UNKNOWN. QryPaymentImpl, the default
 * query class, later resolves the final state using the same batch id and the same matching
 * routine.
 */
package kd.ebg.aqap.banks.jxnx.dc.services.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jxnx.dc.services.Parser;
import kd.ebg.aqap.banks.jxnx.dc.util.FactoryUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

public class PaymentImpl extends AbstractPayImpl implements IPay {
    /**
     * The framework reads this batch size; pack itself puts every payment of the request into a
     * single List, whatever its length.
     */
    public int getBatchSize() {
        return 10;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QryPaymentImpl.class;
    }

    @Override
    public ConnectionFactory getConnectionFactory(){
        ConnectionFactory factory = super.getConnectionFactory();
        // The parent's factory is passed through FactoryUtil with the same trade code that pack
        // writes as TrsCode, so connection and message stay in step.
        return FactoryUtil.setFactory(factory, "B2EBatchTransfer");
    }

    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment is read for the Head, so every payment in a request is expected
        // to share one bank batch sequence id.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        org.jdom2.Element Message = JDomUtils.createRoot("Message");
        org.jdom2.Element Head = JDomUtils.addChild(Message, "Head");
        JDomUtils.addChild(Head, "TrsCode","B2EBatchTransfer");
        JDomUtils.addChild(Head, "ERPTrsTimestamp", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // The bank remembers the batch under this journal number; QryPaymentImpl.pack sends the
        // same value as HistoryERPJnlNo to ask for the result.
        JDomUtils.addChild(Head, "ERPJnlNo", paymentInfo.getBankBatchSeqId());

        org.jdom2.Element Body = JDomUtils.addChild(Message, "Body");
        org.jdom2.Element List = JDomUtils.addChild(Body, "List");
        org.jdom2.Element Map;
        // Maps are appended in request order, one per payment, and each carries its own detail
        // sequence id as TransferJnlNo.
        for (PaymentInfo payInfo : paymentInfos) {
            Map = JDomUtils.addChild(List, "Map");
            if (payInfo.is2SameBank()) { //同行
                JDomUtils.addChild(Map, "TransferType", "001");
            }else { // 跨行
                JDomUtils.addChild(Map, "TransferType", "002");
            }
            JDomUtils.addChild(Map, "TransferJnlNo", payInfo.getBankDetailSeqId());
            JDomUtils.addChild(Map, "PayerAcName", payInfo.getAccName());
            JDomUtils.addChild(Map, "PayerAcNo", payInfo.getAccNo());
            JDomUtils.addChild(Map, "PayerCurrency", payInfo.getCurrency());
            JDomUtils.addChild(Map, "PayeeCurrency", payInfo.getCurrency());
            JDomUtils.addChild(Map, "PayerBankAcType", "C6");
            JDomUtils.addChild(Map, "PayeeAcName", payInfo.getIncomeAccName());
            JDomUtils.addChild(Map, "PayeeAcNo", payInfo.getIncomeAccNo());
            if (payInfo.is2SameBank()) { //同行
                JDomUtils.addChild(Map, "PayeeBankAcType", "C6");
            } else { // 跨行
                // For a cross-bank item the account type element is still written, but with empty
                // text.
                JDomUtils.addChild(Map, "PayeeBankAcType", "");
            }
            JDomUtils.addChild(Map, "Amount", payInfo.getAmount().toString());

            //跨行联行号必传
            if (!payInfo.is2SameBank()){
                // The exception is thrown while the loop is still building the message, so a
                // single cross-bank item without a clearing number stops the whole batch from
                // being packed.
                if (StringUtils.isEmpty(payInfo.getIncomeCnaps())){
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("跨行转账，联行号不能为空。",
                            "PaymentImpl_0", "ebg-aqap-banks-jsnx-dc", new Object[0]));
                }
            }
            // Same-bank items also write this element, with whatever clearing number they hold,
            // which may be empty.
            JDomUtils.addChild(Map, "UnionDeptId", payInfo.getIncomeCnaps());

            JDomUtils.addChild(Map, "Priority", "1");
            JDomUtils.addChild(Map, "Remark", payInfo.getExplanation());
        }
        return JDomUtils.root2String(Message, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest request, String respData) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // A separate mutable copy lets each payment be matched at most once, while paymentInfos
        // still holds the full list for the response.
        List<PaymentInfo> unmatched = new ArrayList<>(Arrays.asList(request.getPaymentInfoAsArray()));
        org.jdom2.Element respElement = JDomUtils.string2Root(respData, RequestContextUtils.getCharset());
        BankResponse response = Parser.parseHeader(respElement);
        // Any header code other than 000000 marks every payment UNKNOWN with the bank's code and
        // message, so none is treated as failed and the query decides later.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_1", "ebg-aqap-banks-jsnx-dc",
                            new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        org.jdom2.Element ReturnBody = respElement.getChild("Body");

        org.jdom2.Element List = ReturnBody.getChild("List");
        List<org.jdom2.Element> ReturnList1 = List.getChildren("Map");
        String ReturnCode = "";
        String ReturnMsg = "";
        String PayerAcNo = "";
        String PayeeAcNo = "";
        String PayeeAcName = "";
        String Amount = "";
        // A reply with no Map rows cannot be tied to any payment, so the whole batch becomes
        // UNKNOWN.
        if (null == ReturnList1 || ReturnList1.size() == 0) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知,银行返回的<Map>节点为空.无法确定交易状态.", "PaymentImpl_2", "ebg-aqap-banks-jsnx-dc",
                    new Object[0]), "", "");
            return new EBBankPayResponse(paymentInfos);
        } else {
            for (int i = 0; i < ReturnList1.size(); i++) {
                org.jdom2.Element ReturnList = ReturnList1.get(i);
                ReturnCode = ReturnList.getChildTextTrim("ReturnCode");
                ReturnMsg = ReturnList.getChildTextTrim("ReturnMsg");
                PayerAcNo = ReturnList.getChildTextTrim("PayerAcNo");
                PayeeAcNo = ReturnList.getChildTextTrim("PayeeAcNo");
                PayeeAcName = ReturnList.getChildTextTrim("PayeeAcName");
                Amount = ReturnList.getChildTextTrim("Amount");
                // Only payments not yet matched are searched. If two payments share payer, payee,
                // name and amount, say two rows of 100.00 to the same payee, the first row takes
                // the first payment and the second row takes the next one.
                PaymentInfo paymentInfo = selectPaymentInfo(unmatched.toArray(new PaymentInfo[0]), PayerAcNo, PayeeAcNo, PayeeAcName, Amount);
                if (null == paymentInfo) {
                    continue;
                }
                // Removal is by identity, not equals, so a matched payment drops out even when
                // another payment has identical fields.
                unmatched.removeIf(p -> p == paymentInfo);
                // A row code of 000000 only means the bank accepted the item, so it becomes
                // SUBMITED. Any other code gives UNKNOWN, not FAIL.
                if ("000000".equals(ReturnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", ReturnCode, ReturnMsg);
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", ReturnCode, ReturnMsg);
                }
            }
        }
        // Payments that no row matched keep whatever state they had before this call.
        return new EBBankPayResponse(paymentInfos);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Every payment is accepted except those whose sub business type is "income", compared
        // without regard to case.
        return !"income".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    public static PaymentInfo selectPaymentInfo(PaymentInfo[] paymentInfos,
                                                String payerAccNo, String iAccNo,
                                                String iAccName,
                                                String Amount) {
        // BigDecimal.equals also compares scale, so 100.5 and 100.50 are not equal. The bank's
        // amount is therefore sent through plain2 and parsed again before comparing, and a match
        // needs the stored amount to have the same scale.
        BigDecimal amt = BigDecimalHelper.str2BigDecimal(Amount);
        String amoutStr = BigDecimalHelper.plain2(amt);
        amt = BigDecimalHelper.str2BigDecimal(amoutStr);
        for (int i = 0; i < paymentInfos.length; i++) {
            // All four fields must match exactly, and the first payment in array order that
            // matches wins.
            if (paymentInfos[i].getAccNo().equals(payerAccNo) &&
                    paymentInfos[i].getIncomeAccNo().equals(iAccNo) &&
                    paymentInfos[i].getIncomeAccName().equals(iAccName) &&
                    paymentInfos[i].getAmount().equals(amt)) {
                return paymentInfos[i];
            }
        }

        return null;
    }
}

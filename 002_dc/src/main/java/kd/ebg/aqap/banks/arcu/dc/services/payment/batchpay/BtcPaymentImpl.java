/*
 * Builds one batch transfer request (B2EBatchTransfer) that pays from one account to many payees,
 * and applies the bank's reply to every entry. The header takes the payer account, name and
 * currency from the first payment, plus the entry count and the total. Each entry's Map picks
 * same-bank or other-bank fields by is2SameBank, then adds the payee account, name, amount and
 * remark. parse gives the whole list to CommonParser, queries use MainQryPaymentImpl, and the
 * connection goes to ARCU_DC_Packer.getURI(true).
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.batchpay;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BtcPaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // Reports 20 entries per request to the framework; pack encodes however many payments the
        // request holds.
        return 20;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return MainQryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest data) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        PaymentInfo payment = paymentInfos.get(0);
        String bizCode = "B2EBatchTransfer";
        // Serial and request time come only from the first payment and stand for the whole batch.
        Element commonHeader = ARCU_DC_Packer.getCommonHeader(bizCode, payment.getBankBatchSeqId(),
                payment.getRequestTime());
        Element body = JDomUtils.addChild(commonHeader, "Body");
        JDomUtils.addChild(body, "PayerAcNo", payment.getAccNo());
        JDomUtils.addChild(body, "PayerAcName", payment.getAccName());
        JDomUtils.addChild(body, "Currency", payment.getCurrency());
        // TotalCount is the list size, so three payments give "3"; the header Amount is the first
        // payment's getTotalAmount, not a sum built here.
        JDomUtils.addChild(body, "TotalCount", paymentInfos.size() + "");
        JDomUtils.addChild(body, "Amount", payment.getTotalAmount().toString());
        Element listTag = JDomUtils.addChild(body, "List");
        for (int i = 0; i < paymentInfos.size(); i++) {
            Element mapTag = JDomUtils.addChild(listTag, "Map");
            PaymentInfo p = paymentInfos.get(i);
            // Same-bank entries send SysFlag 0 with empty Priority and UnionDeptId elements, so
            // every Map has the same tags. The bank name comes from getBankName, not from the
            // income bank name.
            if (p.is2SameBank()) {// 行内
                JDomUtils.addChild(mapTag, "SysFlag", "0");
                JDomUtils.addChild(mapTag, "Priority");
                JDomUtils.addChild(mapTag, "UnionDeptId");
                JDomUtils.addChild(mapTag, "PayeeBankName", p.getBankName());
            } else {// 跨行、跨境
                // Other entries send SysFlag 1. Priority is 1 when is2Urgent, else 0; UnionDeptId
                // is the income CNAPS code. An urgent cross-bank payment thus gets SysFlag 1,
                // Priority 1 and its payee's CNAPS code.
                JDomUtils.addChild(mapTag, "SysFlag", "1");
                JDomUtils.addChild(mapTag, "Priority", p.is2Urgent() ? "1" : "0");
                JDomUtils.addChild(mapTag, "UnionDeptId", p.getIncomeCnaps());
                JDomUtils.addChild(mapTag, "PayeeBankName", p.getIncomeBankName());
            }
            // These payee fields are written for both branches, after the branch-specific ones.
            JDomUtils.addChild(mapTag, "PayeeAcNo", p.getIncomeAccNo());
            JDomUtils.addChild(mapTag, "PayeeAcName", p.getIncomeAccName());
            JDomUtils.addChild(mapTag, "Amount", p.getAmount().toString());
            JDomUtils.addChild(mapTag, "Remark", p.getExplanation());
        }
        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(commonHeader, RequestContextUtils.getCharset());
        return xml;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest data, String resXml) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        // Every payment of the batch receives the parsed result through the list overload of
        // CommonParser.
        CommonParser.parserCommonInfo(paymentInfos, resXml);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Must stay equal to the bizCode literal used in pack.
        return "B2EBatchTransfer";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this class never claims a payment through match.
        return false;
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
        connectionFactory.setUri(ARCU_DC_Packer.getURI(true));
        // configFactory from AbstractPayImpl runs after the URI is set, on the returned instance.
        configFactory(connectionFactory);
        return connectionFactory;
    }
}

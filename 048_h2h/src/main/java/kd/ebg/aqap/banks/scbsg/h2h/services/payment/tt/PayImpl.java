/*
 * Builds and names the upload file for TT overseas payments. Unlike the other payment types, pack
 * writes its own ISO 20022 pain.001.001.03 XML. The shared SCB_CommonPacker adds the group header
 * and the payment-info block, then one CdtTrfTxInf is appended under that block for each payment.
 * After the loop, the header's CtrlSum is filled with the running total. match accepts payments
 * whose sub-business type is overseaPay and whose use field is TT, ignoring case.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.payment.tt;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;
import static kd.ebg.egf.common.utils.xml.JDomUtils.root2String;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbsg.h2h.services.payment.SCB_CommonPacker;
import kd.ebg.aqap.banks.scbsg.h2h.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.scbsg.h2h.services.utils.SCB_H2H_Utils;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    @Override
    protected String getPayFileName(BankPayRequest request) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The batch ID comes from the first payment, so the list must be non-empty. For example,
        // batch ID B1 gives GCNA9940.TT_B1.P001-001-003.
        return "GCNA9940.TT_" + paymentInfos.get(0).getBankBatchSeqID() + ".P001-001-003";

    }

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element document = JDomUtils.createRoot("Document");
        Namespace default_ns = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace xsi_ns = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // Every element created below is placed in this default namespace, so the whole tree sits
        // in the pain.001 namespace. The xsi prefix is only declared on the root.
        document.setNamespace(default_ns);
        document.addNamespaceDeclaration(xsi_ns);
        Element cstmrCdtTrfInitn = addChild(document, "CstmrCdtTrfInitn").setNamespace(default_ns);
        // The returned header must contain a CtrlSum child in the default namespace, because that
        // child is looked up and filled after the loop.
        Element grpHdr = SCB_CommonPacker.packPayXmlhead(paymentInfos,cstmrCdtTrfInitn);
        Element pmtInf = SCB_CommonPacker.packPayXmlPmtInfo(paymentInfos,cstmrCdtTrfInitn);
        // Holds the running total of actual amounts for CtrlSum. BigDecimal keeps the larger
        // scale, so 100.50 plus 20 gives 120.50.
        BigDecimal sum = new BigDecimal("0.00");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element cdtTrfTxInf = addChild(pmtInf, "CdtTrfTxInf").setNamespace(default_ns);
            Element pmtId = addChild(cdtTrfTxInf, "PmtId").setNamespace(default_ns);
            // The bank detail sequence ID is used as both the instruction ID and the end-to-end
            // ID, so each payment is traced by one value.
            addChild(pmtId, "InstrId", paymentInfo.getBankDetailSeqId()).setNamespace(default_ns);
            addChild(pmtId, "EndToEndId", paymentInfo.getBankDetailSeqId()).setNamespace(default_ns);
            Element amt = addChild(cdtTrfTxInf, "Amt").setNamespace(default_ns);
            Element instdAmt = addChild(amt, "InstdAmt", paymentInfo.getActualAmount().toString()).setNamespace(default_ns);
            sum = sum.add(paymentInfo.getActualAmount());
            instdAmt.setAttribute("Ccy", paymentInfo.getPayCurrency());
            // Fee code 01 maps to DEBT, 02 to CRED and 03 to SHAR. Any other code writes no ChrgBr
            // element.
            if (paymentInfo.getPayerFeeType().equalsIgnoreCase("01")) {
                addChild(cdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(default_ns);
            } else if (paymentInfo.getPayerFeeType().equalsIgnoreCase("02")) {
                addChild(cdtTrfTxInf, "ChrgBr", "CRED").setNamespace(default_ns);
            } else if (paymentInfo.getPayerFeeType().equalsIgnoreCase("03")) {
                addChild(cdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(default_ns);
            }
            Element cdtrAgt = addChild(cdtTrfTxInf, "CdtrAgt").setNamespace(default_ns);
            Element finInstnId = addChild(cdtrAgt, "FinInstnId").setNamespace(default_ns);
            // The BIC is written only when a SWIFT code is present, while the bank name is always
            // written.
            if (!StringUtils.isEmpty(paymentInfo.getIncomeSwiftCode())) {
                addChild(finInstnId, "BIC", paymentInfo.getIncomeSwiftCode()).setNamespace(default_ns);
            }
            addChild(finInstnId, "Nm", paymentInfo.getIncomeBankName()).setNamespace(default_ns);
            Element cdtr = addChild(cdtTrfTxInf, "Cdtr").setNamespace(default_ns);
            // The creditor name passes through formatStringByLength with a limit of 140. The
            // account name under CdtrAcct below uses the raw value instead.
            addChild(cdtr, "Nm", SCB_H2H_Utils.formatStringByLength(paymentInfo.getIncomeAccName(), 140)).setNamespace(default_ns);
            Element cdtrPstlAdr = addChild(cdtr, "PstlAdr").setNamespace(default_ns);
            CountryISOCode countryInfo = ISOCountryUtils.getInstance().getCountryInfo(paymentInfo.getIncomeCountry());
            // An unknown payee country aborts the whole pack with a localized service error that
            // names the country, so no partial file is returned.
            if (null == countryInfo) {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("收款方国家%s格式不正确，无法匹配国家代码表。", "PayImpl_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]),
                                paymentInfo.getIncomeCountry()));
            }
            addChild(cdtrPstlAdr, "Ctry", countryInfo.geteChart2()).setNamespace(default_ns);
            // The address line and, further down, the purpose element are skipped for empty
            // values. The remittance text under RmtInf is always written.
            if (StringUtils.isNotEmpty(paymentInfo.getIncomeAddress())) {
                addChild(cdtrPstlAdr, "AdrLine", paymentInfo.getIncomeAddress()).setNamespace(default_ns);
            }
            Element cdtrAcct = addChild(cdtTrfTxInf, "CdtrAcct").setNamespace(default_ns);
            Element id = addChild(cdtrAcct, "Id").setNamespace(default_ns);
            Element othr = addChild(id, "Othr").setNamespace(default_ns);
            addChild(othr, "Id", paymentInfo.getIncomeAccNo()).setNamespace(default_ns);
            addChild(cdtrAcct, "Nm", paymentInfo.getIncomeAccName()).setNamespace(default_ns);
            if (StringUtils.isNotEmpty(paymentInfo.getBusinessTypeCode())) {
                Element purp = addChild(cdtTrfTxInf, "Purp").setNamespace(default_ns);
                addChild(purp, "Prtry", paymentInfo.getBusinessTypeCode()).setNamespace(default_ns);
            }
            Element rmtInf = addChild(cdtTrfTxInf, "RmtInf").setNamespace(default_ns);
            addChild(rmtInf, "Ustrd", paymentInfo.getExplanation()).setNamespace(default_ns);
        }
        // CtrlSum is filled only after the loop, because the total is known only once every
        // payment has been added.
        Element ctrlSum = grpHdr.getChild("CtrlSum", default_ns);
        ctrlSum.addContent(sum.toString());
        // The document is serialized with the charset of the current request context.
        return root2String(document, RequestContextUtils.getCharset());

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "TT";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo payment) {

        return "overseaPay".equalsIgnoreCase(payment.getSubBizType()) && "TT".equalsIgnoreCase(payment.getUseCN());
    }

}

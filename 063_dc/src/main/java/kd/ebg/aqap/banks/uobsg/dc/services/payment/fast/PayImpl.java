/*
 * Packs a batch of FAST or GIRO payments into a pain.001.001.03 XML string for the bank. pack
 * creates the Document root with the ISO default namespace and an xsi declaration, then has
 * CommonPacker build the header and payment-information blocks. It appends one credit-transfer
 * entry per payment, carrying amount, creditor bank, creditor, account, purpose and remittance
 * lines. While looping it builds a running total, and after the loop it writes that total into the
 * header's CtrlSum. match selects this batch variant only when the bank configuration is not in
 * single mode.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.payment.fast;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.CommonPacker;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.uobsg.dc.utils.Helper;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * Reports 100 as this variant's batch size; the single subclass overrides it to 1.
     */
    public int getBatchSize() {
        return 100;
    }

    /**
     * Payments sent through this class have their status queried through QueryPayImpl.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    /**
     * The file name comes from Helper and does not depend on the request.
     */
    public String getPayFileName(BankPayRequest request) {
        return Helper.getFileName();
    }

    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.createRoot("Document");
        Namespace ns1 = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // Every element below calls setNamespace(ns1) because JDOM puts a new element in no
        // namespace, and under this default-namespace root it would otherwise be written with
        // xmlns="".
        root.setNamespace(ns1);
        root.addNamespaceDeclaration(ns2);
        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(ns1);
        // The header is built before PmtInf so GrpHdr comes first in the document, and the
        // returned GrpHdr is kept so CtrlSum can be filled after the loop.
        Element GrpHdr = CommonPacker.packPayXmlhead(paymentInfos, CstmrCdtTrfInitn, ns1);
        Element PmtInf = CommonPacker.packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);
        // Starts at scale 2, and BigDecimal.add keeps the larger scale: for example, 100.00 plus
        // 25.5 gives 125.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        Helper helper = new Helper();
        for (PaymentInfo info : paymentInfos) {
            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf, "CdtTrfTxInf").setNamespace(ns1);
            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(ns1);
            // The bank detail sequence ID serves as both the instruction ID and the end-to-end ID.
            JDomUtils.addChild(PmtId, "InstrId", info.getBankDetailSeqId()).setNamespace(ns1);
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(ns1);

            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(ns1);
            BigDecimal amount = info.getAmount();
            // For overseaPay the actual amount replaces the amount, and the pay currency replaces
            // the currency below, so InstdAmt and its Ccy attribute stay paired for the same
            // payment.
            if ("overseaPay".equals(info.getSubBizType())) {
                amount = info.getActualAmount();
            }
            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", amount.toString()).setNamespace(ns1);
            // The total adds the same amount that was just written, so CtrlSum equals the sum of
            // the InstdAmt values.
            totalAmount = totalAmount.add(amount);

            String currency = info.getCurrency();
            if ("overseaPay".equals(info.getSubBizType())) {
                currency = info.getPayCurrency();
            }
            InstdAmt.setAttribute("Ccy", currency);


            /*
             * -----------------CdtTrfTxInf_Cdtr--------------------
             * Creditor information
             */
            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(ns1);
            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(ns1);
            // The BIC and the local clearing code are each written only when present, while the
            // bank name is always written.
            if (!StringUtils.isEmpty(info.getIncomeSwiftCode())) {
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(ns1);
            }
            if (!StringUtils.isEmpty(info.getIncomeBankLocalClearingCode())) {
                Element ClrSysMmbId = JDomUtils.addChild(CdtrAgt_FinInstnId, "ClrSysMmbId").setNamespace(ns1);
                JDomUtils.addChild(ClrSysMmbId, "MmbId", info.getIncomeBankLocalClearingCode()).setNamespace(ns1);
            }
            JDomUtils.addChild(CdtrAgt_FinInstnId, "Nm", info.getIncomeBankName()).setNamespace(ns1);
            Element CdtrAgt_FinInstnId_PstlAdr = JDomUtils.addChild(CdtrAgt_FinInstnId, "PstlAdr").setNamespace(ns1);
            // The income country is first matched as a code and then by name; packing aborts only
            // when both fail, and the unmatched value goes into the message.
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            if (null == code) {
                code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
                if (null == code) {
                    throw EBExceiptionUtil
                            .serviceException(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "收款方国家：%1$s 格式不对，或未能从国家代码表中匹配。",
                                                    "PayImpl_0", "ebg-aqap-banks-uobsg-dc",
                                                    new Object[0]),
                                            info.getIncomeCountry()));
                }
            }
            // The two-letter code from the match is reused for both the creditor agent's postal
            // country and the creditor's postal country.
            String ctry = code.geteChart2();
            JDomUtils.addChild(CdtrAgt_FinInstnId_PstlAdr, "Ctry", ctry).setNamespace(ns1);
            String name = info.getIncomeAccName();

            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(ns1);
            // The creditor name passes through Helper.formatStringByLength with a limit of 35
            // before it is written.
            JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 35)).setNamespace(ns1);
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(ns1);
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", ctry).setNamespace(ns1); // 用收款方国家
            helper.addressSplit(Cdtr_PstlAdr, info.getIncomeAddress(), ns1, 3); // 地址分拆，最多3个
            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(ns1);
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(ns1);
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(ns1);
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(ns1);

            // Helper derives the purpose code from the payment and its use value; the code is
            // written in Purp and also starts the remittance text.
            String purposeCode = Helper.convert2PurposeCode(info, info.getUseCN());
            Element Purp = JDomUtils.addChild(CdtTrfTxInf, "Purp").setNamespace(ns1);
            JDomUtils.addChild(Purp, "Cd", purposeCode).setNamespace(ns1);

            /*---------------RmtInf ---------------*/
            /*
             * Remittance information: purpose code and explanation, split into
             * chunks of 103 characters, each prefixed with "3:".
             */
            String exp = info.getExplanation();
            String tag3 = "3:";
            // RmtInf is left out entirely when the explanation is empty. Otherwise, with purpose
            // code P and explanation abc, the single chunk is written as the Ustrd value 3:P abc.
            if (!StringUtils.isEmpty(exp)) {
                Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                List<String> list = Helper.getStrList(purposeCode + " " + exp, 103);
                for (String string : list) {
                    JDomUtils.addChild(RmtInf, "Ustrd", tag3 + string).setNamespace(ns1);
                }
            }
        }
        // 更新sum
        Element CtrlSum = GrpHdr.getChild("CtrlSum", ns1);
        // getChild finds CtrlSum only because CommonPacker put it in the same ns1 namespace; with
        // a different namespace the lookup would return null and this line would fail.
        CtrlSum.addContent(totalAmount.toString());
        // Serialized with the charset of the current request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public String getDeveloper() {
        return null;
    }

    /**
     * FAST is the business code both for this class and for the single variant, which inherits it.
     */
    public String getBizCode() {
        return "FAST";
    }

    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts FAST or GIRO in any letter case, but only in batch mode; SingleFastPayImpl
        // accepts the same uses in the opposite mode, so for any payment exactly one of the two
        // matches.
        return ("FAST".equalsIgnoreCase(paymentInfo.getUseCN())
                || "GIRO".equalsIgnoreCase(paymentInfo.getUseCN()))
                && !BankBusinessConfig.singleOrBatch();
    }
}

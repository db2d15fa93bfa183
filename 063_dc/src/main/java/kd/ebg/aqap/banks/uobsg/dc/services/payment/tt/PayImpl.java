/*
 * Builds the ISO 20022 pain.001.001.03 credit transfer XML for TT and MEPS payments sent as a
 * batch, with a declared batch size of 100. pack creates the Document root and has CommonPacker
 * fill the group header and the payment-info block. It then appends one CdtTrfTxInf per payment,
 * holding the amount, charge bearer, creditor agent, creditor, account and remittance lines, and
 * keeps a running total. The total goes into the header's CtrlSum only after the loop. Helper
 * supplies the file name, text splitting and purpose code, and QueryPayImpl is the default class
 * used to query results.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.payment.tt;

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

    @Override
    public int getBatchSize() {
        return 100;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    /**
     * Helper.getFileName builds a new name on each call from the optional prefix parameter,
     * today's ddMM and a sequence value, ending in .xml.pgp.
     */
    @Override
    public String getPayFileName(BankPayRequest request) {
        return Helper.getFileName();
    }


    /**
     * 将付款信息打成要发送给银行的xml格式
     *
     * @param bankPayRequest 与银行交互的请求报文
     * @return bank的标准报文
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        Element root = JDomUtils.createRoot("Document");

        // JDOM puts new elements in no namespace, so every child below sets ns1 explicitly.
        // Without that, each one would be written with xmlns="" and fall outside the pain.001
        // schema.
        Namespace ns1 = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Namespace ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        root.setNamespace(ns1);
        root.addNamespaceDeclaration(ns2);

        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(ns1);

        // The header element is kept so that CtrlSum can be filled once all amounts are known.
        Element GrpHdr = CommonPacker.packPayXmlhead(paymentInfos, CstmrCdtTrfInitn, ns1);

        Element PmtInf = CommonPacker.packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);
        // BigDecimal.add keeps the larger scale, so the total starts at scale 2: 0.00 + 10.5 +
        // 3.125 gives 13.625.
        BigDecimal totalAmount = new BigDecimal("0.00");
        Helper helper = new Helper();
        for (PaymentInfo info : paymentInfos) {
            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf, "CdtTrfTxInf").setNamespace(ns1);

            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(ns1);
            JDomUtils.addChild(PmtId, "InstrId", info.getBankDetailSeqId()).setNamespace(ns1);
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(ns1);

            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(ns1);

            BigDecimal amount = info.getAmount();
            // For overseaPay, the actual amount and the pay currency replace the plain amount and
            // currency. CtrlSum adds each InstdAmt exactly as written.
            if ("overseaPay".equals(info.getSubBizType())) {
                amount = info.getActualAmount();
            }
            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", amount.toString()).setNamespace(ns1);
            totalAmount = totalAmount.add(amount);

            String currency = info.getCurrency();
            if ("overseaPay".equals(info.getSubBizType())) {
                currency = info.getPayCurrency();
            }
            InstdAmt.setAttribute("Ccy", currency);

            // overseaPay reads payerFeeType "01", "02" and "03" as DEBT, CRED and SHAR. Other
            // payments read feeType "1", "0" and "2" the same way. Any other value leaves out
            // ChrgBr.
            if ("overseaPay".equals(info.getSubBizType())) {
                if (info.getPayerFeeType().equals("01")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("02")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if (info.getPayerFeeType().equals("03")) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            } else {

                // The literal comes first, so a null feeType just skips ChrgBr.
                if ("1".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
                } else if ("0".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
                } else if ("2".equals(info.getFeeType())) {
                    JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
                }
            }

            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(ns1);

            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(ns1);
            // BIC and the clearing member id are each added only when non-empty, while the bank
            // name Nm is always written.
            if(!StringUtils.isEmpty(info.getIncomeSwiftCode())) {
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(ns1);
            }
            if(!StringUtils.isEmpty(info.getIncomeBankLocalClearingCode())) {
                Element ClrSysMmbId = JDomUtils.addChild(CdtrAgt_FinInstnId, "ClrSysMmbId").setNamespace(ns1);
                JDomUtils.addChild(ClrSysMmbId, "MmbId", info.getIncomeBankLocalClearingCode()).setNamespace(ns1);
            }

            JDomUtils.addChild(CdtrAgt_FinInstnId, "Nm", info.getIncomeBankName()).setNamespace(ns1);
            Element CdtrAgt_FinInstnId_PstlAdr = JDomUtils.addChild(CdtrAgt_FinInstnId, "PstlAdr").setNamespace(ns1);
            // The country is looked up by code first and then by name. If both fail, an exception
            // naming the value aborts the whole batch file, not just this payment.
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            if (null == code) {
                code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
                if (null == code) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                            "收款方国家：%1$s 格式不对，或未能从国家代码表中匹配。", "PayImpl_0",
                            "ebg-aqap-banks-uobsg-dc", new Object[0]), info.getIncomeCountry()));
                }
            }
            // This one Ctry value is used for both the creditor agent and the creditor address.
            String ctry = code.geteChart2();
            JDomUtils.addChild(CdtrAgt_FinInstnId_PstlAdr, "Ctry", ctry).setNamespace(ns1);

            String name = info.getIncomeAccName();

            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(ns1);
            // Names over 35 characters are cut, so a 40-character name keeps its first 35.
            JDomUtils.addChild(Cdtr, "Nm", helper.formatStringByLength(name, 35)).setNamespace(ns1);
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(ns1);
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", ctry).setNamespace(ns1);
            // The address becomes 35-character AdrLine entries. More than three lines throws, and
            // an empty address adds none.
            helper.addressSplit(Cdtr_PstlAdr, info.getIncomeAddress(), ns1, 3);

            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(ns1);
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(ns1);
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(ns1);
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(ns1);

            String exp = info.getExplanation();
            // The purpose code is looked up even when there is no explanation, but it is only
            // written when RmtInf exists.
            String purposeCode = Helper.convert2PurposeCode(info, info.getUseCN());
            if (!StringUtils.isEmpty(exp)) {
                // The first Ustrd is "1:" plus the purpose code. The explanation follows in
                // 103-character pieces, each prefixed "3:", so a 250-character text gives three
                // "3:" lines (103, 103, 44).
                Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
                String tag3 = "3:";
                JDomUtils.addChild(RmtInf, "Ustrd", "1:" + purposeCode).setNamespace(ns1);
                List<String> list = Helper.getStrList(exp, 103);
                for (String string : list) {
                    JDomUtils.addChild(RmtInf, "Ustrd", tag3 + string).setNamespace(ns1);
                }
            }

        }
        // This needs CommonPacker to have created CtrlSum under GrpHdr in ns1. Otherwise getChild
        // returns null here.
        Element CtrlSum = GrpHdr.getChild("CtrlSum", ns1);
        CtrlSum.addContent(totalAmount.toString());

        // The document is serialized in the charset of the current request.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // MEPS payments are reported under the TT code too.
        return "TT";
    }

    @Override
    public String getBizDesc() {
        return "";
    }
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The use code matches TT or MEPS ignoring case, and this class takes them only in batch
        // mode. SingleTTPayImpl takes the case where singleOrBatch() is true.
        return ("TT".equalsIgnoreCase(paymentInfo.getUseCN())
                ||"MEPS".equalsIgnoreCase(paymentInfo.getUseCN()))
                && !BankBusinessConfig.singleOrBatch();
    }
}

/*
 * Builds an ISO 20022 pain.001.001.03 credit-transfer XML string from a BankPayRequest. packPay
 * creates the Document root and calls packPayXmlhead for the group header, then packPayXmlPmtInfo
 * for a single PmtInf. Both helpers take batch-level values from the first PaymentInfo only.
 * packPay then appends one CdtTrfTxInf per payment under that PmtInf and keeps a running amount
 * total. The header leaves CtrlSum empty, so it can only be filled after the loop finishes.
 * Packing stops with an exception if the debtor account has no configured BIC or a payee country
 * matches no ISO code.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.payment;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbsg.h2h.BankBusinessConfig;
import kd.ebg.aqap.banks.scbsg.h2h.services.utils.SCB_H2H_Utils;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class SCB_CommonPacker {


    /**
     * 付款时 ， 报文头部
     * @param paymentInfos  数据源
     * @param CstmrCdtTrfInitn 根节点
     * @return
     */
    public static Element packPayXmlhead(List<PaymentInfo> paymentInfos,
                                         Element CstmrCdtTrfInitn) {
        // The first payment supplies the batch ID and the initiating-party name. An empty list
        // throws IndexOutOfBoundsException.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // The empty prefix makes pain.001 the default namespace, and each child is set to it
        // explicitly so the whole tree stays in the root's namespace.
        final Namespace ns1 =
                Namespace
                        .getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Element GrpHdr = JDomUtils.addChild(CstmrCdtTrfInitn, "GrpHdr").setNamespace(ns1);
        JDomUtils.addChild(GrpHdr, "MsgId", paymentInfo.getBankBatchSeqId()).setNamespace(ns1);
        JDomUtils.addChild(GrpHdr, "CreDtTm", LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))).setNamespace(ns1);
        Element NbOfTxs = JDomUtils.addChild(GrpHdr, "NbOfTxs").setNamespace(ns1);
        // NbOfTxs counts every entry in the list, so three payments give "3".
        NbOfTxs.addContent(String.valueOf(paymentInfos.size()));
        // CtrlSum is created empty here. packPay later looks it up by name in the same namespace
        // and writes the sum into it.
        JDomUtils.addChild(GrpHdr, "CtrlSum").setNamespace(ns1);//总金额
        Element InitgPty = JDomUtils.addChild(GrpHdr, "InitgPty").setNamespace(ns1);
        JDomUtils.addChild(InitgPty, "Nm", paymentInfo.getAccName())
                .setNamespace(ns1);
        return GrpHdr;
    }

    /**
     * 付款时 ， 报文组信息
     * @param paymentInfos 数据源
     * @param CstmrCdtTrfInitn 根节点
     * @return
     */
    public static Element packPayXmlPmtInfo(List<PaymentInfo> paymentInfos,
                                            Element CstmrCdtTrfInitn) {
        // Service level, payment method, account number and currency come from the first payment
        // only. The other entries' values for these are not read.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String serviceLevel = paymentInfo.getServiceLevel();
        String pmtMtd = paymentInfo.getPaymentMethod();
        String accNo = paymentInfo.getAccNo();
        final Namespace ns1 =
                Namespace
                        .getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Element PmtInf = JDomUtils.addChild(CstmrCdtTrfInitn, "PmtInf").setNamespace(ns1);
        JDomUtils.addChild(PmtInf, "PmtInfId", paymentInfo.getBankBatchSeqId()).setNamespace(ns1);
        JDomUtils.addChild(PmtInf, "PmtMtd", pmtMtd).setNamespace(ns1);
        Element PmtTpInf = JDomUtils.addChild(PmtInf, "PmtTpInf").setNamespace(ns1);
        Element SvcLvl = JDomUtils.addChild(PmtTpInf, "SvcLvl").setNamespace(ns1);
        JDomUtils.addChild(SvcLvl, "Cd", serviceLevel).setNamespace(ns1);
        LocalDateTime bookingTime = paymentInfo.getBookingTime();
        // If no booking time is given, today's date becomes the requested execution date.
        if(bookingTime == null) {
            bookingTime = LocalDateTime.now();
        }
        JDomUtils.addChild(PmtInf, "ReqdExctnDt", bookingTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))).setNamespace(ns1);
        //付款方信息
        Element Dbtr = JDomUtils.addChild(PmtInf, "Dbtr").setNamespace(ns1);
        // The debtor name comes from bank configuration keyed by the account number, not from the
        // payment's account name that the header uses.
        JDomUtils.addChild(Dbtr, "Nm", BankBusinessConfig.getPayCompanyName(accNo)).setNamespace(ns1);
        //付款方银行账号信息
        Element DbtrAcct = JDomUtils.addChild(PmtInf, "DbtrAcct").setNamespace(ns1);
        Element DbtrAcct_Id = JDomUtils.addChild(DbtrAcct, "Id").setNamespace(ns1);
        Element DbtrAcct_Othr = JDomUtils.addChild(DbtrAcct_Id, "Othr").setNamespace(ns1);
        JDomUtils.addChild(DbtrAcct_Othr, "Id", accNo).setNamespace(ns1);
        JDomUtils.addChild(DbtrAcct, "Ccy", paymentInfo.getCurrency()).setNamespace(ns1);
        //付款方银行信息(此处是付款银行 , 一个批次只有这样一条)
        Element DbtrAgt = JDomUtils.addChild(PmtInf, "DbtrAgt").setNamespace(ns1);
        Element FinInstnId = JDomUtils.addChild(DbtrAgt, "FinInstnId").setNamespace(ns1);
        //BIC swift code
        String bic = BankBusinessConfig.getBicCode(accNo);
        // A missing BIC aborts packing with a pay failure before any transaction element is built.
        if (StringUtils.isEmpty(bic)){
            throw EBExceiptionUtil.payFailException(ResManager.loadKDString("付款银行的BIC swift code不能为空，请在[银企账户]页面维护。",
                    "SCB_CommonPacker_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]));
        }
        JDomUtils.addChild(FinInstnId, "BIC", bic).setNamespace(ns1);
        return PmtInf;
    }


    public static String packPay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.createRoot("Document");
        final Namespace ns1 =
                Namespace
                        .getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        final Namespace ns2 =
                Namespace
                        .getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setNamespace(ns1);
        root.addNamespaceDeclaration(ns2);
        Element CstmrCdtTrfInitn = JDomUtils.addChild(root, "CstmrCdtTrfInitn").setNamespace(ns1);

        //组装头文件信息
        Element GrpHdr = packPayXmlhead(paymentInfos, CstmrCdtTrfInitn);
        //组装付款组信息
        Element PmtInf_Root = packPayXmlPmtInfo(paymentInfos, CstmrCdtTrfInitn);
        //组装子项信息
        BigDecimal totalAmount = new BigDecimal("0.00");
        // Each payment adds one CdtTrfTxInf under the single PmtInf, in list order.
        for (PaymentInfo info : paymentInfos) {
            Element CdtTrfTxInf = JDomUtils.addChild(PmtInf_Root, "CdtTrfTxInf").setNamespace(ns1);
            Element PmtId = JDomUtils.addChild(CdtTrfTxInf, "PmtId").setNamespace(ns1);
            JDomUtils.addChild(PmtId, "InstrId", info.getBankDetailSeqId()).setNamespace(ns1);
            JDomUtils.addChild(PmtId, "EndToEndId", info.getBankDetailSeqId()).setNamespace(ns1);
            Element Amt = JDomUtils.addChild(CdtTrfTxInf, "Amt").setNamespace(ns1);
            Element InstdAmt = JDomUtils.addChild(Amt, "InstdAmt", info.getActualAmount().toString()).setNamespace(ns1);
            // Actual amounts are summed regardless of currency; for example, 100.00 plus 250.50
            // gives 350.50 for CtrlSum.
            totalAmount = totalAmount.add(info.getActualAmount());
            // Ccy uses each payment's pay currency, while DbtrAcct's Ccy was taken from the first
            // payment's currency.
            InstdAmt.setAttribute("Ccy", info.getPayCurrency());
            // A fee type other than the three codes leaves out ChrgBr. A null fee type throws
            // NullPointerException.
            if (info.getPayerFeeType().equalsIgnoreCase("01")) {//由付款方承担
                JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "DEBT").setNamespace(ns1);
            } else if (info.getPayerFeeType().equalsIgnoreCase("02")) {//由收款方承担
                JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "CRED").setNamespace(ns1);
            } else if (info.getPayerFeeType().equalsIgnoreCase("03")) {//由双方共同承担
                JDomUtils.addChild(CdtTrfTxInf, "ChrgBr", "SHAR").setNamespace(ns1);
            }
            //收款银行
            Element CdtrAgt = JDomUtils.addChild(CdtTrfTxInf, "CdtrAgt").setNamespace(ns1);//收款银行
            //收款银行代码
            Element CdtrAgt_FinInstnId = JDomUtils.addChild(CdtrAgt, "FinInstnId").setNamespace(ns1);
            // The creditor BIC is written only when a swift code is present; otherwise FinInstnId
            // stays empty.
            if (!StringUtils.isEmpty(info.getIncomeSwiftCode())){
                JDomUtils.addChild(CdtrAgt_FinInstnId, "BIC", info.getIncomeSwiftCode()).setNamespace(ns1);
            }
            //收款人信息
            Element Cdtr = JDomUtils.addChild(CdtTrfTxInf, "Cdtr").setNamespace(ns1);
            //收款人名称
            //benefitorName
            JDomUtils.addChild(Cdtr, "Nm", SCB_H2H_Utils.formatStringByLength(info.getIncomeAccName(), 140)).setNamespace(ns1);
            // The payee country is looked up in the ISO country table to fill Ctry inside PstlAdr.
            Element Cdtr_PstlAdr = JDomUtils.addChild(Cdtr, "PstlAdr").setNamespace(ns1);
            //countrycode ISO3166
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            //dest.countryCode
            if(null == code){
                // One unmatched country aborts the whole batch, not just this payment.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款方国家%s格式不正确，无法匹配国家代码表。",
                        "PayImpl_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]), info.getIncomeCountry()));
            }
            // Ctry takes the two-letter code from the matched CountryISOCode.
            JDomUtils.addChild(Cdtr_PstlAdr, "Ctry", code.geteChart2()).setNamespace(ns1);
            if (StringUtils.isNotEmpty(info.getIncomeAddress())) {
                JDomUtils.addChild(Cdtr_PstlAdr, "AdrLine", info.getIncomeAddress()).setNamespace(ns1);
            }
            //收款人账号
            Element CdtrAcct = JDomUtils.addChild(CdtTrfTxInf, "CdtrAcct").setNamespace(ns1);
            Element CdtrAcct_Id = JDomUtils.addChild(CdtrAcct, "Id").setNamespace(ns1);
            Element CdtrAcct_Id_Othr = JDomUtils.addChild(CdtrAcct_Id, "Othr").setNamespace(ns1);
            //收款账号信息
            JDomUtils.addChild(CdtrAcct_Id_Othr, "Id", info.getIncomeAccNo()).setNamespace(ns1);
            // The account name is repeated here without the 140-character formatting applied to
            // Cdtr's Nm.
            JDomUtils.addChild(CdtrAcct, "Nm", info.getIncomeAccName()).setNamespace(ns1);
            // Purp/Prtry is added only when a business type code exists.
            if (StringUtils.isNotEmpty(info.getBusinessTypeCode())) {
                Element Purp = JDomUtils.addChild(CdtTrfTxInf, "Purp").setNamespace(ns1);
                JDomUtils.addChild(Purp, "Prtry", info.getBusinessTypeCode()).setNamespace(ns1);
            }
            Element RmtInf = JDomUtils.addChild(CdtTrfTxInf, "RmtInf").setNamespace(ns1);
            // RmtInf/Ustrd is added for every payment, whatever the explanation holds.
            JDomUtils.addChild(RmtInf, "Ustrd", info.getExplanation()).setNamespace(ns1);

        }
        // The lookup must use ns1, the namespace the header set on CtrlSum, to find the element.
        Element CtrlSum = GrpHdr.getChild("CtrlSum", ns1);
        CtrlSum.addContent(totalAmount.toString());
        // The document is serialized using the charset from the current request context.
        String requestXML = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return requestXML;
    }
}

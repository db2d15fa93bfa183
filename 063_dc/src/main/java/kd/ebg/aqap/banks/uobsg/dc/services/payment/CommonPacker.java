/*
 * Builds the two shared blocks of an ISO 20022 pain.001.001.03 credit-transfer XML for a batch:
 * the group header and the payment-information block, both appended under a CstmrCdtTrfInitn
 * element that the caller creates. Batch-wide values come from the first payment in the list.
 * Debtor name, country, legal ID and BIC are looked up from the bank's per-account configuration,
 * keyed by that payment's account number. The header leaves CtrlSum empty, so a caller must fill
 * it after summing the transactions it adds under the returned PmtInf element.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.payment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.BankBusinessConfig;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class CommonPacker {

    /**
     * Fill in shared XML Header
     */
    public static Element packPayXmlhead(List<PaymentInfo> paymentInfos, Element CstmrCdtTrfInitn, Namespace ns1) {
        // Header values are read from the first payment only, so the list must be non-empty; an
        // empty list throws IndexOutOfBoundsException here.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        /*
         * -------------------------GrpHdr----------------------------
         */
        // Batch Header
        Element GrpHdr = JDomUtils.addChild(CstmrCdtTrfInitn, "GrpHdr").setNamespace(ns1);
        // MsgId reuses the bank batch sequence ID, the same value packPayXmlPmtInfo writes as
        // PmtInfId, so the header and the payment block share one identifier.
        JDomUtils.addChild(GrpHdr, "MsgId", paymentInfo.getBankBatchSeqId()).setNamespace(ns1);
        // Creation time is the server's local clock at second precision, with no zone offset and
        // no fraction of a second.
        JDomUtils.addChild(GrpHdr, "CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                .setNamespace(ns1);
        // Batch NbOfTxs
        Element NbOfTxs = JDomUtils.addChild(GrpHdr, "NbOfTxs").setNamespace(ns1);
        // NbOfTxs counts every payment in the list, matching the one CdtTrfTxInf per payment that
        // the caller adds; the CtrlSum created next is left empty for the caller to fill.
        NbOfTxs.addContent(String.valueOf(paymentInfos.size()));
        // Batch CtrlSum
        JDomUtils.addChild(GrpHdr, "CtrlSum").setNamespace(ns1);
        // Batch InitgPty
        Element InitgPty = JDomUtils.addChild(GrpHdr, "InitgPty").setNamespace(ns1);
        Element Id = JDomUtils.addChild(InitgPty, "Id").setNamespace(ns1);
        Element OrgId = JDomUtils.addChild(Id, "OrgId").setNamespace(ns1);
        // The BIC comes from account configuration rather than from the payment. It is checked
        // before use, so an empty value aborts the whole batch instead of producing an empty
        // BICOrBEI.
        String bic = BankBusinessConfig.getBicCode(paymentInfo.getAccNo());
        if (StringUtils.isEmpty(bic)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString(
                            "付款银行的BIC swift code不能为空，请在银企云-银企基础资料-银企账户-附加属性中维护。",
                            "CommonPacker_0", "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }
        JDomUtils.addChild(OrgId, "BICOrBEI", bic).setNamespace(ns1);

        // Returned so the caller can find CtrlSum and fill it once the transaction total is known.
        return GrpHdr;
    }

    /**
     * Appends PmtInf and fills payment type, execution date, debtor, debtor account and debtor
     * agent from the first payment and the account configuration; the caller then adds one
     * CdtTrfTxInf per payment under the returned element.
     */
    public static Element packPayXmlPmtInfo(List<PaymentInfo> paymentInfos, Element CstmrCdtTrfInitn) {
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String serviceLevel = paymentInfo.getServiceLevel();
        String accNo = paymentInfo.getAccNo();
        String use = paymentInfo.getUseCn();
        String bic = BankBusinessConfig.getBicCode(accNo);
        // Must keep the same URI and empty prefix as the root's default namespace, or JDOM would
        // write a new xmlns declaration on PmtInf and its children.
        Namespace ns1 = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
        Element PmtInf = JDomUtils.addChild(CstmrCdtTrfInitn, "PmtInf").setNamespace(ns1);
        JDomUtils.addChild(PmtInf, "PmtInfId", paymentInfo.getBankBatchSeqId()).setNamespace(ns1);
        JDomUtils.addChild(PmtInf, "PmtMtd", "TRF").setNamespace(ns1);
        Element PmtTpInf = JDomUtils.addChild(PmtInf, "PmtTpInf").setNamespace(ns1);
        Element SvcLvl = JDomUtils.addChild(PmtTpInf, "SvcLvl").setNamespace(ns1);
        Element CtgyPurp = JDomUtils.addChild(PmtTpInf, "CtgyPurp").setNamespace(ns1);

        // ServiceLevel
        if ("FAST".equalsIgnoreCase(use)) {
            // A service level set on the payment always wins. The use value picks a default only
            // when it is empty: for example, GIRO with no service level gives Cd NURG, and any use
            // other than FAST or GIRO falls to URGP.
            JDomUtils.addChild(SvcLvl, "Cd", StringUtils.isEmpty(serviceLevel) ? "URNS" : serviceLevel, ns1);
        } else if ("GIRO".equalsIgnoreCase(use)) {
            JDomUtils.addChild(SvcLvl, "Cd", StringUtils.isEmpty(serviceLevel) ? "NURG" : serviceLevel, ns1);
        } else {
            JDomUtils.addChild(SvcLvl, "Cd", StringUtils.isEmpty(serviceLevel) ? "URGP" : serviceLevel, ns1);
        }

        JDomUtils.addChild(CtgyPurp, "Cd", "", ns1);
        // The execution date is the date part of the booking time, so the first payment needs a
        // non-null booking time.
        JDomUtils.addChild(PmtInf, "ReqdExctnDt", paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                .setNamespace(ns1);

        // 设置单笔付款/汇总付款标识
        PaymentUtil.setBookPayFlag(paymentInfos);

        Element Dbtr = JDomUtils.addChild(PmtInf, "Dbtr").setNamespace(ns1);
        // get payAccCompany for pay Company English Name from config
        String nm = BankBusinessConfig.getPayCompany(paymentInfo.getAccNo());
        // The English company name is mandatory; an empty lookup aborts with a localized service
        // exception that points to the account's additional attributes.
        if (StringUtils.isEmpty(nm)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("付款公司名称（英文）不能为空，请在银企云帐号管理-附加属性中维护。",
                            "CommonPacker_1", "ebg-aqap-banks-uobsg-dc", new Object[0]));
        }
        JDomUtils.addChild(Dbtr, "Nm", nm).setNamespace(ns1);
        Element PstlAdr = JDomUtils.addChild(Dbtr, "PstlAdr").setNamespace(ns1);
        // The debtor country and organisation ID are taken from account configuration as they are,
        // without the emptiness check applied to the name and BIC.
        String ctry = BankBusinessConfig.getBankCity(accNo);
        JDomUtils.addChild(PstlAdr, "Ctry", ctry).setNamespace(ns1);
        Element ID = JDomUtils.addChild(Dbtr, "Id").setNamespace(ns1);
        Element OrgId = JDomUtils.addChild(ID, "OrgId").setNamespace(ns1);
        Element Othr = JDomUtils.addChild(OrgId, "Othr").setNamespace(ns1);
        String identification = BankBusinessConfig.getLegalID(accNo);
        JDomUtils.addChild(Othr, "Id", identification).setNamespace(ns1);

        Element DbtrAcct = JDomUtils.addChild(PmtInf, "DbtrAcct").setNamespace(ns1);
        Element DbtrAcct_Id = JDomUtils.addChild(DbtrAcct, "Id").setNamespace(ns1);
        Element DbtrAcct_Othr = JDomUtils.addChild(DbtrAcct_Id, "Othr").setNamespace(ns1);
        JDomUtils.addChild(DbtrAcct_Othr, "Id", accNo).setNamespace(ns1);
        // The account currency is the first payment's currency, written once for the whole batch.
        JDomUtils.addChild(DbtrAcct, "Ccy", paymentInfo.getCurrency()).setNamespace(ns1);

        Element DbtrAgt = JDomUtils.addChild(PmtInf, "DbtrAgt").setNamespace(ns1);
        Element FinInstnId = JDomUtils.addChild(DbtrAgt, "FinInstnId").setNamespace(ns1);
        // This is the same configured BIC that packPayXmlhead checked, and it is not checked
        // again; the debtor agent's country is fixed to SG.
        JDomUtils.addChild(FinInstnId, "BIC", bic).setNamespace(ns1);
        Element FinInstnId_PstlAdr = JDomUtils.addChild(FinInstnId, "PstlAdr").setNamespace(ns1);
        JDomUtils.addChild(FinInstnId_PstlAdr, "Ctry", "SG").setNamespace(ns1);

        return PmtInf;
    }
}

package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.meps;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.ocbcsg.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.ocbcsg.dc.OcbcSgMetaDataImpl;
import kd.ebg.aqap.banks.ocbcsg.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;
import kd.ebg.egf.common.context.RequestContextUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds one fixed-width MEPS payment record per request. The field order and widths are
 * positional, so inserting or resizing one field shifts every later one.
 */
public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * One payment per file: pack and getPayFileName only use the first PaymentInfo.
     */
    public int getBatchSize() {
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {
        // Only the first entry is packed; the batch size of 1 keeps this the only entry.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        //Product ID	C	4.0				MEPS
        String productid = StringUtils.rightPad("MEPS", 4, " ");
        sb.append(productid);
        //Application ID	C	16.0			UNIQUE INDICATOR
        String bankDetailSeqID = StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ");
        sb.append(bankDetailSeqID);
        //Debit Account Number	C	14.0				DEBIT ACCOUNT NO.
        String accNo = StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ");
        sb.append(accNo);
        //Debit Account Currency	C	3.0				DEBIT ACCOUNT CURRENCY CODE
        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        sb.append(currency);
        //Value Date	C	8.0				mandatory YYYYMMDD
        String bookTime = StringUtils.EMPTY;
        // A booking time marks the whole list as booked and supplies the value date. Otherwise the
        // current server date is used.
        if (paymentInfo.getBookingTime() != null) {
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            PaymentUtil.setBookPayFlag(bankPayRequest.getPaymentInfos());
        } else {
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        sb.append(bookTime);
        //DOMESTIC ROUTING CODE	C	3.0				bic3
        sb.append(StringUtils.rightPad("", 3, " "));
        // The amount goes, as its text, into a 15-wide field with no label comment of its own. It
        // sits right after the 3-wide domestic routing code.
        String amount = StringUtils.rightPad(paymentInfo.getAmount().toString(), 15, " ");
        sb.append(amount);
        //paynow type	C	1.0				A2A/AMID phase 1
        sb.append(" ");
        //paynow flag	C	1.0				paynow_flag, "N" no, "Y" yes
        sb.append(" ");
        //chargettypet	C	3.0				OUR,SHA,BEN
        String Charges = "BEN";
        // Fee type "01" maps to OUR and "03" to SHA. Any other value, including null, falls back
        // to BEN.
        if ("01".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
            Charges = "OUR";
        } else if ("03".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
            Charges = "SHA";
        }
        sb.append(Charges);
        //Beneficiary Account Number	C	35.0				mandatory
        String incomeAccNo = StringUtils.rightPad(paymentInfo.getIncomeAccNo(), 35, " ");
        sb.append(incomeAccNo);
        //LANGUAGE CODE	C	3.0				
        sb.append(StringUtils.rightPad("", 3, " "));
        //Beneficiary Name	C	35.0				mandatory
        String incomeAccName = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ");
        sb.append(incomeAccName);
        //beneficiary address	C	35.0				mandatory
        //beneficiary address	C	35.0				mandatory
        String incomeAddress = paymentInfo.getIncomeAddress();
        String address1 = "";
        String address2 = "";
        // Addresses over 35 characters are split across two 35-wide lines. The remainder is
        // cut at 35, so characters past 70 are dropped. Example: 50 characters
        // gives 35 + 15, the second padded to 35.
        if (StringUtils.isNotBlank(incomeAddress) && incomeAddress.length() > 35) {
            address1 = incomeAddress.substring(0, 35);
            address2 = StringUtils.substring(incomeAddress, 35, 70);
        } else {
            // Short or blank addresses go whole into line one, a missing one as 35 spaces, and line
            // two stays blank.
            address1 = StringUtils.defaultString(incomeAddress);
        }
        sb.append(StringUtils.rightPad(address1, 35, " "));
        sb.append(StringUtils.rightPad(address2, 35, " "));
        //beneficiary address	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //beneficiary address	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //BENE BANK DATA1	C	35.0				mandatory
        //BENE BANK DATA1	C	35.0				mandatory
        String bankAddress1 = "";
        String bankAddress2 = "";
        String incomeBankAddress = paymentInfo.getIncomeBankAddress();
        // Same 35/35 split as the beneficiary address, applied to the beneficiary bank address.
        if (StringUtils.isNotBlank(incomeBankAddress) && incomeBankAddress.length() > 35) {
            bankAddress1 = incomeBankAddress.substring(0, 35);
            bankAddress2 = StringUtils.substring(incomeBankAddress, 35, 70);
        } else {
            bankAddress1 = StringUtils.defaultString(incomeBankAddress);
        }
        sb.append(StringUtils.rightPad(bankAddress1, 35, " "));
        sb.append(StringUtils.rightPad(bankAddress2, 35, " "));
        //BENE BANK DATA1	C	35.0				mandatory
        sb.append(StringUtils.rightPad("", 35, " "));
        //beneficiary bank routing code (4) and bank code (3), chosen by SWIFT code
        if (StringUtils.isNotBlank(paymentInfo.getIncomeSwiftCode()) && paymentInfo.getIncomeSwiftCode().contains("OCBC")) {
            sb.append("7339");
            sb.append("501");
        } else if (StringUtils.isNotBlank(paymentInfo.getIncomeSwiftCode()) && paymentInfo.getIncomeSwiftCode().contains("HSBC")) {
            sb.append("7232");
            sb.append("141");
        } else if (StringUtils.isNotBlank(paymentInfo.getIncomeSwiftCode()) && paymentInfo.getIncomeSwiftCode().contains("SBI")) {
            sb.append("7791");
            sb.append("227");
        } else {
            sb.append(StringUtils.rightPad("", 4, " "));
            sb.append(StringUtils.rightPad("", 3, " "));
        }
        //INTM BANK DATA1	C	35.0				
        sb.append(StringUtils.rightPad("", 35, " "));
        //INTM BANK DATA1	C	35.0				
        sb.append(StringUtils.rightPad("", 35, " "));
        //INTM BANK DATA1	C	35.0				
        sb.append(StringUtils.rightPad("", 35, " "));
        //INTM BANK DATA1	C	35.0				
        sb.append(StringUtils.rightPad("", 35, " "));
        //DOM BENE BANK CODE	C	2.0				"enter the 2
        //char beneficiary
        //bk name code in
        //"order to
        //populate it here"
        sb.append(StringUtils.rightPad("", 2, " "));
        //DOM INTM BANK CODE	C	2.0				"enter the 2
        //char interm bk
        //name code in order
        //to
        //populate it here"
        sb.append(StringUtils.rightPad("", 2, " "));
        //info to swift40a	C	140.0				Explanation text
        sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getExplanation()), 140, " "));
        //info to bene	C	180.0				Remark text
        sb.append(StringUtils.rightPad("", 180, " "));
        //fx deal ref No	C	30.0				FWD contract reference no
        sb.append(StringUtils.rightPad("", 30, " "));
        //paynow id_send FD	C	1.0				paynow id_send FD, "E" email
        //if recipient email flag = 'N' or
        //email is blank, leave it all
        //thespace
        String emails = paymentInfo.getEmails();
        // 51-wide email field: "E" plus the address padded to 50, or all spaces when blank.
        if (StringUtils.isNotBlank(emails)) {
            sb.append("E");
            sb.append(StringUtils.rightPad(emails, 50, " "));
        } else {
            sb.append(" ");
            sb.append(StringUtils.rightPad("", 50, " "));
        }
        //a2 reference for MEPS	C	24.0				D: blank A, JP:JPDL-InBound
        sb.append(StringUtils.rightPad("", 24, " "));
        //Free Text1	C	256.0				
        sb.append(StringUtils.rightPad("", 256, " "));
        //paynow id-sender type	C	1.0				P:PAYNOW, blank JP:ALS
        sb.append(" ");
        //paynow id-recipient type	C	12.0				JPDL-Location Code
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow id-recipient	C	11.0				JPDL-Entry No.
        sb.append(StringUtils.rightPad("", 11, " "));
        //paynow ID type	C	35.0				blank JP:NATID
        sb.append(StringUtils.rightPad("", 35, " "));
        //future field 1	C	12.0				DOM/MEPS phase2
        sb.append(StringUtils.rightPad("", 12, " "));
        //future field 2	C	12.0				DOM/MEPS phase2
        sb.append(StringUtils.rightPad("", 12, " "));
        //future field 3	C	12.0				DOM/MEPS phase2
        sb.append(StringUtils.rightPad("", 12, " "));
        //future field 4	C	12.0				DOM/MEPS phase2
        sb.append(StringUtils.rightPad("", 12, " "));
        //future field 5	C	12.0				DOM/MEPS phase2
        sb.append(StringUtils.rightPad("", 12, " "));
        //future field 6	C	15.0				
        sb.append(StringUtils.rightPad("", 15, " "));
        //future field 7	C	15.0				
        sb.append(StringUtils.rightPad("", 15, " "));
        //future field 8	C	15.0				
        sb.append(StringUtils.rightPad("", 15, " "));
        //future field 9	C	15.0				
        sb.append(StringUtils.rightPad("", 15, " "));
        //future field 10	C	15.0				
        sb.append(StringUtils.rightPad("", 15, " "));
        //future field 11	C	11.0				
        sb.append(StringUtils.rightPad("", 11, " "));
        //future field 12	C	11.0			BENE BANK BIC CODE	DWS - TT Manual Tick No.
        sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getIncomeSwiftCode()), 11, " "));
        //future field 13	C	16.0				
        sb.append(StringUtils.rightPad("", 16, " "));
        //future field 14	C	16.0				
        sb.append(StringUtils.rightPad("", 16, " "));
        //future field 15	C	180.0				
        sb.append(StringUtils.rightPad("", 180, " "));
        //future field 16	C	180.0				
        sb.append(StringUtils.rightPad("", 180, " "));
        //future field 17	C	4.0				
        sb.append(StringUtils.rightPad("", 4, " "));
        //future field 18	C	30.0				
        sb.append(StringUtils.rightPad("", 30, " "));
        //future field 19	C	4.0				
        sb.append(StringUtils.rightPad("", 4, " "));
        //future field 20	C	30.0				
        sb.append(StringUtils.rightPad("", 30, " "));
        //future field 21	C	4.0				
        sb.append(StringUtils.rightPad("", 4, " "));
        //future field 22	C	30.0				
        sb.append(StringUtils.rightPad("", 30, " "));
        // Every field above is fixed width only when its value fits; the total length is not
        // checked.
        return sb.toString();
    }

    protected String getPayFileName(BankPayRequest bankPayRequest) {
        StringBuilder sb = new StringBuilder();
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // Uses the bank-level prefix unless the debit account has its own non-blank prefix.
        String prefix = RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.pay_file_name);
        String payFilePrefix = BankBusinessConfig.getPayFilePrefix(paymentInfo.getAccNo());
        if (StringUtils.isNotBlank(payFilePrefix)) {
            prefix = payFilePrefix;
        }
        // Example name: PREFIX_MEPS_ALLSWIFT_<batchSeq>_20240131_093015.txt.pgp. Two files in the
        // same second differ only by batch sequence id.
        sb.append(prefix)
                .append("_")
                .append("MEPS")
                .append("_")
                .append("ALLSWIFT")
                .append("_")
                .append(paymentInfo.getBankBatchSeqID())
                .append("_")
                .append(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")))
                .append("_")
                .append(LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")))
                .append(".txt.pgp");
        return sb.toString();
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Throws if useCN is null. Only payments whose useCN is "MEPS", in any case, are routed
        // here.
        return paymentInfo.getUseCN().equalsIgnoreCase("MEPS");
    }

}

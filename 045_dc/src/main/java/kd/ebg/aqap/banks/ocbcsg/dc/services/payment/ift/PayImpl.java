package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.ift;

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
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds one fixed-width IFT payment record per request. Each field is right-padded with spaces to
 * its width, so every later field's position depends on the widths before it.
 */
public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "IFT";
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * One payment per file: pack and getPayFileName only read the first PaymentInfo, so a larger
     * batch would drop the rest.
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
        //Product ID	C	4.0		IFT, 300, 400, 500
        String productid = StringUtils.rightPad("IFT", 4, " ");
        sb.append(productid);
        //Application ID	C	16.0		生成唯一标识
        String bankDetailSeqID = StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ");
        sb.append(bankDetailSeqID);
        //Debit Account Number	C	14.0			付款银行账号
        String accNo = StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ");
        sb.append(accNo);
        //Debit Account Currency	C	3.0			SGD
        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        // The padded currency is reused below as the transaction and beneficiary currency, so all
        // three always match the debit currency.
        sb.append(currency);
        //Value Date	C	8.0			yyyymmdd
        String bookTime = StringUtils.EMPTY;
        // A booking time makes this a scheduled payment. The whole list is flagged as booked, and
        // its date becomes the value date.
        if (paymentInfo.getBookingTime() != null) {
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            PaymentUtil.setBookPayFlag(bankPayRequest.getPaymentInfos());
        } else {
            // Without a booking time, the value date is the server's current date, for example
            // 20240131.
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        sb.append(bookTime);
        //Payment Currency/Transaction Currency	C	3.0			通常使用银行币种 SGD
        sb.append(currency);
        //Auth Code / Secondary Reference	C	15.0			14nnnnnnnnnnnnnnnnnnn,17nnnnnnnnnnn,20nnnnnnnnnn
        String amount = StringUtils.rightPad(paymentInfo.getAmount().toString(), 15, " ");
        sb.append(amount);
        //"hardcode: premium_flg - make as No"	C	1.0			N
        sb.append("N");
        //"statement_ref * option"	C	1.0		N	
        sb.append(" ");
        //Statement 1 - Beneficiary Country	C	3.0			
        sb.append(StringUtils.rightPad("", 3, " "));
        //Statement 2 - Beneficiary Acct with Bank or IBAN	C	35.0			
        String incomeAccNo = StringUtils.rightPad(paymentInfo.getIncomeAccNo(), 35, " ");
        sb.append(incomeAccNo);
        //Statement 3 - Beneficiary Currency	C	3.0			
        sb.append(currency);
        //Statement 4 - Beneficiay Name	C	35.0			
        String incomeAccName = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ");
        sb.append(incomeAccName);
        //"Statement 5 - Beneficiary Address Line 1 *"	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //"Statement 6 - Beneficiary Address Line 2 *"	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //"Statement 7 - Beneficiary Address Line 3 *"	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //"Statement 8 - Beneficiary Address Line 4 *"	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Statement 9 - Beneficiary Bank Country	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Statement 10 - Beneficiary Bank Name	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Statement 11 - Beneficiary Bank Address 1	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //"Beneficiary Bank ROUTING CODE *"	C	4.0			
        sb.append(StringUtils.rightPad("", 4, " "));
        //BIC Beneficiary Bank Code	C	3.0			
        sb.append(StringUtils.rightPad("", 3, " "));
        //Intermediary Bank Country	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Intermediary Bank Name	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Intermediary Bank Address 1	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //Intermediary Bank Address 2	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //"Intermediary Bank Routing Code *"	C	2.0			
        sb.append(StringUtils.rightPad("", 2, " "));
        //BIC Intermediary Bank Code	C	2.0			
        sb.append(StringUtils.rightPad("", 2, " "));
        //BIC Lookup "statement13"	C	140.0		Y	(6bit)Payment Mo
        sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getExplanation()), 140, " "));
        //BIC Lookup "statement14"	C	180.0		Y	(6bit)Purpose of 
        sb.append(StringUtils.rightPad("", 180, " "));
        //"Statement15 - Your reference N
        //(Customer Beneficiary Name Used) *"	C	30.0			
        sb.append(StringUtils.rightPad("", 30, " "));
        //Recipient email	C	51.0			"if email has value : add the letter
        //'E' in the first byte then email
        //address
        //if recipient email flag = 'N' or
        //email is blank, leave it all
        //thespace"
        String emails = paymentInfo.getEmails();
        // Email field, 51 wide: "E" plus the address padded to 50, or 51 spaces when blank. An
        // address over 50 characters widens the record.
        if (StringUtils.isNotBlank(emails)) {
            sb.append("E");
            sb.append(StringUtils.rightPad(emails, 50, " "));
        } else {
            sb.append(" ");
            sb.append(StringUtils.rightPad("", 50, " "));
        }
        //BANK DOMAIN YBF	C	24.0			
        sb.append(StringUtils.rightPad("", 24, " "));
        //"free text fields 1*"	C	256.0			
        sb.append(StringUtils.rightPad("", 256, " "));
        //paynow id-sender - not use now	C	1.0			
        sb.append(" ");
        //paynow id-recipient type	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow id-recipient	C	11.0			
        sb.append(StringUtils.rightPad("", 11, " "));
        //paynow ID type - not use to BNI amid3.4	C	35.0			
        sb.append(StringUtils.rightPad("", 35, " "));
        //paynow OBH 1	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow OBH 2	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow OBH 3	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow OBH 4	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //paynow OBH 5	C	12.0			
        sb.append(StringUtils.rightPad("", 12, " "));
        //future usage 1	C	15.0			FWD contract reference no
        sb.append(StringUtils.rightPad("", 15, " "));
        //future usage 2	C	15.0			
        sb.append(StringUtils.rightPad("", 15, " "));
        //future usage 3	C	15.0			
        sb.append(StringUtils.rightPad("", 15, " "));
        //future usage 4	C	15.0			
        sb.append(StringUtils.rightPad("", 15, " "));
        //future usage 5	C	15.0			
        sb.append(StringUtils.rightPad("", 15, " "));
        //TT Manual Tick Desc - change name as A2A/AMID requirement	C	11.0			
        sb.append(StringUtils.rightPad("", 11, " "));
        //TT Manual Tick No - change name as A2A/AMID requirement	C	11.0			
        sb.append(StringUtils.rightPad("", 11, " "));
        //future usage 10	C	16.0			
        sb.append(StringUtils.rightPad("", 16, " "));
        //future usage 11	C	16.0			
        sb.append(StringUtils.rightPad("", 16, " "));
        //future usage 13	C	180.0			
        sb.append(StringUtils.rightPad("", 180, " "));
        //future usage 14	C	180.0			
        sb.append(StringUtils.rightPad("", 180, " "));
        //future usage 15	C	4.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 4, " "));
        //future usage 16	C	30.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 30, " "));
        //future usage 17	C	4.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 4, " "));
        //future usage 18	C	30.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 30, " "));
        //future usage 19	C	4.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 4, " "));
        //future usage 20	C	30.0			change name as A2A/AMID requirem
        sb.append(StringUtils.rightPad("", 30, " "));
        // The record length is fixed only if every dynamic value fits its width. Nothing here
        // checks the final length.
        return sb.toString();
    }

    protected String getPayFileName(BankPayRequest bankPayRequest) {
        StringBuilder sb = new StringBuilder();
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // Takes the bank-level file name prefix by default. A non-blank per-account prefix for the
        // debit account overrides it.
        String prefix = RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.pay_file_name);
        String payFilePrefix = BankBusinessConfig.getPayFilePrefix(paymentInfo.getAccNo());
        if (StringUtils.isNotBlank(payFilePrefix)) {
            prefix = payFilePrefix;
        }
        // Example name: PREFIX_IFTP_ALLSWIFT_<batchSeq>_20240131_093015.txt.pgp. The time is only
        // to the second, so uniqueness relies on the batch sequence id.
        sb.append(prefix)
                .append("_")
                .append("IFTP")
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
        // Throws if useCN is null. Only payments whose useCN is "IFT", in any case, are routed to
        // this class.
        return paymentInfo.getUseCN().equalsIgnoreCase("IFT");
    }

}

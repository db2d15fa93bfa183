/*
 * Turns the first payment of a request into one fixed-width, space-padded text record for the "TT"
 * product, and builds the name of the file that record is sent in. pack writes its fields in a
 * fixed order, and each field's position depends on the widths of all earlier fields, so adding,
 * removing or resizing any append shifts every later column. getBatchSize keeps each request to
 * one payment because pack and getPayFileName read only index 0. match and getBizCode tie the
 * class to code "TT", and status checks go through QueryPayImpl.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.tt;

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
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.commons.lang3.StringUtils;

public class PayImpl extends AbstractOverseaPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * One payment per batch matches pack and getPayFileName, which both use only the first payment
     * info.
     */
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        // The product code "TT" is padded to a 4-character field, giving "TT  ".
        String productid = StringUtils.rightPad("TT", 4, " ");
        sb.append(productid);
        // rightPad only pads and never cuts, so a value longer than its width is kept whole and
        // pushes every later field right.
        String bankDetailSeqID  = StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " ");
        sb.append(bankDetailSeqID);

        String accNo = StringUtils.rightPad(paymentInfo.getAccNo(), 14, " ");
        sb.append(accNo);
        // The same currency is written twice: here, after the account number, and again after the
        // value date.
        String currency = StringUtils.rightPad(paymentInfo.getCurrency(), 3, " ");
        sb.append(currency);
        String bookTime;
        // A booking time gives a scheduled value date and flags the request's payments as booked;
        // without one, today's date is used, formatted yyyyMMdd.
        if (paymentInfo.getBookingTime() != null) {
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            PaymentUtil.setBookPayFlag(bankPayRequest.getPaymentInfos());
        } else {
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        sb.append(bookTime);
        sb.append(currency);
        String amount = StringUtils.rightPad(paymentInfo.getAmount().toString(), 15, " ");
        sb.append(amount);
        // Two single blank characters fill two one-character fields between the amount and the
        // charge code.
        sb.append(" ");
        sb.append(" ");
        // Fee type "02" maps to BEN, "01" to OUR, and any other value, null included, keeps SHA.
        String Charges = "SHA";
        if ("02".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
            Charges = "BEN";
        } else if ("01".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
            Charges = "OUR";
        }
        sb.append(Charges);

        String incomeAccNo = StringUtils.rightPad(paymentInfo.getIncomeAccNo(), 35, " ");
        sb.append(incomeAccNo);

        sb.append(StringUtils.rightPad("", 3, " "));

        // The payee name is cut to 35 characters before padding, so this field is always exactly
        // 35 wide.
        String incomeAccName = StringUtils.rightPad(StringUtils.left(paymentInfo.getIncomeAccName(), 35), 35, " ");
        sb.append(incomeAccName);

        String incomeAddress = paymentInfo.getIncomeAddress();
        // Every remaining field is written only when a payee address is present; a blank address
        // ends pack with a pay-fail exception and no record.
        if (StringUtils.isNotBlank(incomeAddress)) {
            // split the address over two 35-character lines
            if (incomeAddress.length() > 35) {
                sb.append(incomeAddress, 0, 35);
                String address = incomeAddress.substring(35);
                sb.append(StringUtils.rightPad(StringUtils.left(address, 35), 35, " "));
            } else {
                sb.append(StringUtils.rightPad(incomeAddress, 35, " "));
                sb.append(StringUtils.rightPad("", 35, " "));
            }
            // A third 35-character address line is always left blank.
            sb.append(StringUtils.rightPad("", 35, " "));

            String incomeBankName = StringUtils.rightPad(paymentInfo.getIncomeBankName(), 35, " ");
            sb.append(incomeBankName);

            // The bank address follows the same two-line split as the payee address, and a blank
            // value gives two empty 35-character lines.
            String incomeBankAddress = paymentInfo.getIncomeBankAddress();
            if (StringUtils.isNotBlank(incomeBankAddress)) {
                if (incomeBankAddress.length() > 35) {
                    sb.append(incomeBankAddress, 0, 35);
                    String s = incomeBankAddress.substring(35);
                    sb.append(StringUtils.rightPad(StringUtils.left(s, 35), 35, " "));
                } else {
                    sb.append(StringUtils.rightPad(incomeBankAddress, 35, " "));
                    sb.append(StringUtils.rightPad("", 35, " "));
                }
            } else {
                sb.append(StringUtils.rightPad("", 35, " "));
                sb.append(StringUtils.rightPad("", 35, " "));
            }
            String incomeCountry = paymentInfo.getIncomeCountry();
            sb.append(StringUtils.rightPad(incomeCountry, 35, " "));
            sb.append(StringUtils.rightPad("", 4, " "));
            sb.append(StringUtils.rightPad("", 3, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 2, " "));
            sb.append(StringUtils.rightPad("", 2, " "));
            // defaultString turns a null explanation into an empty string, so the 140-character
            // remark field becomes all blanks.
            sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getExplanation()), 140, " "));
            sb.append(StringUtils.rightPad("", 180, " "));
            sb.append(StringUtils.rightPad("", 30, " "));

            String emails = paymentInfo.getEmails();
            // A non-blank email list writes the flag "E" before a 50-character email field;
            // otherwise a space replaces the flag.
            if (StringUtils.isNotBlank(emails)) {
                sb.append("E");
                sb.append(StringUtils.rightPad(emails, 50, " "));
            } else {
                sb.append(" ");
                sb.append(StringUtils.rightPad("", 50, " "));
            }
            sb.append(StringUtils.rightPad("", 24, " "));
            sb.append(StringUtils.rightPad("", 256, " "));
            sb.append(" ");
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 11, " "));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 15, " "));
            sb.append(StringUtils.rightPad("", 15, " "));
            sb.append(StringUtils.rightPad("", 15, " "));
            sb.append(StringUtils.rightPad("", 15, " "));
            sb.append(StringUtils.rightPad("", 15, " "));
            sb.append(StringUtils.rightPad("", 11, " "));
            // The payee SWIFT code fills an 11-character field and becomes blanks when null.
            sb.append(StringUtils.rightPad(StringUtils.defaultString(paymentInfo.getIncomeSwiftCode()), 11, " "));
            sb.append(StringUtils.rightPad("", 16, " "));
            sb.append(StringUtils.rightPad("", 16, " "));
            sb.append(StringUtils.rightPad("", 180, " "));
            sb.append(StringUtils.rightPad("", 180, " "));
            sb.append(StringUtils.rightPad("", 4, " "));
            sb.append(StringUtils.rightPad("", 30, " "));
            sb.append(StringUtils.rightPad("", 4, " "));
            sb.append(StringUtils.rightPad("", 30, " "));
            sb.append(StringUtils.rightPad("", 4, " "));
            sb.append(StringUtils.rightPad("", 30, " "));

            return sb.toString();
        } else {
            throw EBExceiptionUtil.payFailException("Payee Address 1 Mandatory for all products except 'TT'");
        }

    }

    @Override
    protected String getPayFileName(BankPayRequest bankPayRequest) {
        StringBuilder sb = new StringBuilder();
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The bank-level file name parameter is the default prefix; a non-blank per-account prefix
        // from BankBusinessConfig overrides it.
        String prefix = RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.pay_file_name);
        String payFilePrefix = BankBusinessConfig.getPayFilePrefix(paymentInfo.getAccNo());
        if (StringUtils.isNotBlank(payFilePrefix)) {
            prefix = payFilePrefix;
        }
        // The name is prefix, "TELE", "ALLSWIFT", the bank batch sequence id, the current date as
        // yyyyMMdd and the time as HHmmss, joined by underscores and ending ".txt.pgp".
        sb.append(prefix).append("_").append("TELE").append("_").append("ALLSWIFT").append("_").append(paymentInfo.getBankBatchSeqID()).append("_").append(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append("_").append(LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"))).append(".txt.pgp");
        return sb.toString();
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
    public boolean match(PaymentInfo paymentInfo) {
        // Matching is case-insensitive, so a use code of "tt" or "Tt" also selects this class.
        return paymentInfo.getUseCN().equalsIgnoreCase("TT");
    }

}

/*
 * Builds a fixed-width GIRO or FAST payment file for OCBC Singapore and its file name. pack writes
 * one header line from the first payment, then for each payment a record line and an "INV" line.
 * packHeader stores the running parameter isFAST, which getPayFileName reads to pick GPAY or FPAY,
 * so pack must run before getPayFileName in the same request. match accepts payments whose usage
 * is FAST or GIRO, ignoring case.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.payment.giro;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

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

public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per request, so the header built from the first payment describes the whole
        // file.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        StringBuilder sb = new StringBuilder();
        String head = packHeader(paymentInfos);
        sb.append(head);
        // Lines end with the JVM's line.separator, so line endings follow the host system.
        sb.append(System.getProperty("line.separator"));
        String detail = packPayDetail(paymentInfos);
        sb.append(detail);
        return sb.toString();
    }

    private String packPayDetail(List<PaymentInfo> paymentInfos) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
//            swiftcode，11位，右补空格
            sb.append(StringUtils.rightPad(paymentInfo.getIncomeSwiftCode(), 11, " "));
//            收款人账号 34 右补空格
            sb.append(StringUtils.rightPad(paymentInfo.getIncomeAccNo(), 34, " "));
            sb.append(StringUtils.rightPad(paymentInfo.getIncomeAccName(), 140, " "));
            sb.append(StringUtils.rightPad("", 3, " "));
            // The amount is converted to cents without a decimal point: 100 stripped of trailing
            // zeros is 1E+2. For example, 12.34 gives "1234", and 12.3 gives "1230". Padded to 17
            // digits, 12.34 becomes "00000000000001234".
            BigDecimal amount = paymentInfo.getAmount().multiply(new BigDecimal(100).stripTrailingZeros());
            sb.append(StringUtils.leftPad(amount.toPlainString(), 17, "0"));
            sb.append(StringUtils.rightPad("", 35, " "));
            sb.append("OTHR");
            // The bank detail sequence ID is written as the payment reference. The MT942 handler
            // compares statement references with this ID to mark the payment successful.
            sb.append(StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 35, " "));
            sb.append(StringUtils.rightPad("", 140, " "));
            sb.append(StringUtils.rightPad("", 140, " "));
            String emails = paymentInfo.getEmails();
            // The "E" flag is followed by the addresses; with no addresses, a blank flag takes its
            // place. The 255-character field follows in both cases, so the line width stays the
            // same.
            if (StringUtils.isNotBlank(emails)) {
                sb.append("E");
                sb.append(StringUtils.rightPad(emails, 255, " "));
            } else {
                sb.append(" ");
                sb.append(StringUtils.rightPad("", 255, " "));
            }
            sb.append(StringUtils.rightPad("", 12, " "));
            sb.append(StringUtils.rightPad("", 140, " "));
            sb.append(StringUtils.rightPad("", 33, " "));
            sb.append(System.getProperty("line.separator"));
            // Each payment is followed by a 100-character line: "INV" and 97 spaces.
            sb.append("INV");

            sb.append(StringUtils.rightPad("", 97, " "));
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

    private String packHeader(List<PaymentInfo> paymentInfos) {
        PaymentInfo paymentInfo = paymentInfos.get(0);
        StringBuilder sb = new StringBuilder();
        // Header layout: record type "10", today's date as yyyyMMdd, the fixed bank code, then the
        // debit account padded to 34.
        sb.append("10");
        sb.append(StringUtils.rightPad("", 3, " "));
        sb.append(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        sb.append("OCBCSGSGXXX");
        sb.append(StringUtils.rightPad(paymentInfo.getAccNo(), 34, " "));
        sb.append(StringUtils.rightPad("", 3, " "));
        sb.append(StringUtils.rightPad("", 20, " "));
        sb.append(StringUtils.rightPad("", 120, " "));
        sb.append(StringUtils.rightPad("", 4, " "));
        // Only a usage of FAST selects FAST and sets isFAST to true; any other usage writes GIRO
        // and sets false.
        if (paymentInfo.getUseCN().equalsIgnoreCase("FAST")) {
            sb.append("FAST");
            RequestContextUtils.setRunningParam("isFAST", "true");
        } else {
            RequestContextUtils.setRunningParam("isFAST", "false");
            sb.append("GIRO");
        }
        sb.append(StringUtils.rightPad(paymentInfo.getBankDetailSeqID(), 16, " "));
        String bookTime;
        // A booking time is written as ddMMyyyy and flags the batch as a booked payment; without
        // one, today's date is used.
        if (paymentInfo.getBookingTime() != null) {
            bookTime = paymentInfo.getBookingTime().format(DateTimeFormatter.ofPattern("ddMMyyyy"));
            PaymentUtil.setBookPayFlag(paymentInfos);
        } else {
            bookTime = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        }
        sb.append(bookTime);
        sb.append(StringUtils.rightPad("", 4, " "));
        sb.append(StringUtils.rightPad("", 1, " "));
        sb.append(StringUtils.rightPad("", 762, " "));
        return sb.toString();
    }

    /**
     * 支付文件名：前缀_GPAY或FPAY_GIROFAST_批次号_日期_时间.txt.pgp
     *
     * @param bankPayRequest
     * @return
     */
    @Override
    protected String getPayFileName(BankPayRequest bankPayRequest) {
        StringBuilder sb = new StringBuilder();
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The bank-level prefix is replaced by the account-specific prefix when that one is not
        // blank.
        String prefix = RequestContextUtils.getBankParameterValue(OcbcSgMetaDataImpl.pay_file_name);
        String payFilePrefix = BankBusinessConfig.getPayFilePrefix(paymentInfo.getAccNo());  //获取用不同账号支付时，对应的支付退文件名前缀
        if (StringUtils.isNotBlank(payFilePrefix)) {
            prefix = payFilePrefix;
        }
        // A missing or "false" value gives GPAY. For example, prefix P, batch B and FAST give
        // P_FPAY_GIROFAST_B_yyyyMMdd_HHmmss.txt.pgp.
        String isFAST = RequestContextUtils.getRunningParam("isFAST");
        String nnnn = "GPAY";
        if (Boolean.parseBoolean(isFAST)) {
            nnnn = "FPAY";
        }
        sb.append(prefix)
                .append("_")
                .append(nnnn)
                .append("_")
                .append("GIROFAST")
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
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "GIRO";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return paymentInfo.getUseCN().equalsIgnoreCase("FAST") ||
                paymentInfo.getUseCN().equalsIgnoreCase("GIRO");
    }
}

/*
 * Builds the outbound file for overseas telegraphic transfers (TT) from a batch of PaymentInfo
 * objects, and names that file. pack writes a HEADER line, then one PAYMENT line per payment, then
 * a TRAILER line with the row count and the total amount. getPayFileName builds the name from bank
 * parameters, the sub-organization of the first payment's account, and that payment's batch
 * sequence id. match picks the payments this class handles, and status queries go through
 * QueryPayImpl.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.payments.tt;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.dbs.h2h.BankBusinessConfig;
import kd.ebg.aqap.banks.dbs.h2h.DbsH2HMetaDataImpl;
import kd.ebg.aqap.banks.dbs.h2h.services.payments.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.PaymentAmountUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 境外电汇(对公)
 */
public class PayImpl extends AbstractOverseaPayImpl implements IPay {
    @Override
    protected String getPayFileName(BankPayRequest bankPayRequest) {
        // Account-level values come from the first payment only, so an empty batch makes get(0)
        // throw IndexOutOfBoundsException.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        StringBuilder sb = new StringBuilder();
        String payFileName = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.pay_file_name);
        String orgId = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id);
        // The configured file-name prefix is optional; when it is empty, the name starts directly
        // with the organization id.
        if (StringUtils.isNotEmpty(payFileName)) {
            sb.append(payFileName).append(".");
        }

        // If no sub-organization is configured for the debit account, the organization id fills
        // both positions of the name.
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfo.getAccNo());
        if (StringUtils.isEmpty(subOrgId)) {
            subOrgId = orgId;
        }
        // Example: prefix "PAY", organization "ORG1", no sub-organization and batch id "B7" give
        // "PAY.ORG1.ORG1.B7.csv.DBSSSGSG.pgp".
        sb.append(orgId).append(".").append(subOrgId).append(".").append(paymentInfo.getBankBatchSeqID()).append(".csv.DBSSSGSG.pgp");
        return sb.toString();
    }

    @Override
    public int getBatchSize() {
        // At most 500 payments are grouped into one file.
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payment status for this business type is queried through QueryPayImpl.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfos.get(0).getAccNo());
        StringBuilder request = new StringBuilder();
        //header
        StringBuilder header = new StringBuilder();
        // The presentation date is today's local date in ddMMyyyy form. The customer ID uses the
        // same sub-organization fallback as the file name, so the header and the file name stay
        // consistent.
        header.append("HEADER").append(",").append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(",") // Presentation Date
                .append(StringUtils.isEmpty(subOrgId) ? RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id) : subOrgId).append(",")  // Customer ID
                .append(RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_name)).append("\r\n");
        //details
        StringBuilder details = new StringBuilder();
        // One sequence value is generated per call and shared by every PAYMENT row in this file.
        String batchId = Sequence.getAutoincrementNumber(5);
        for (PaymentInfo paymentInfo : paymentInfos) {
            details.append("PAYMENT").append(",").append("TT").append(",") // Type Of Transaction
                    .append(paymentInfo.getAccNo()).append(",") // Debit Account Number
                    .append(paymentInfo.getCurrency()).append(",")   // Debit Account Currency
                    .append(paymentInfo.getBankDetailSeqID()).append(",")  // Customer Reference
                    .append(paymentInfo.getPayCurrency()).append(",")   // Payment Currency
                    .append(batchId).append(",") // Batch id
                    .append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(","); // Processing Date

            // Bank charges default to OUR for any fee type other than "02" or "03", including
            // null. Calling equalsIgnoreCase on the literal keeps a null fee type from throwing.
            String bankCharges = "OUR";
            if ("02".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                bankCharges = "BEN"; // 对收款人收手续费
            } else if ("03".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                bankCharges = "SHA"; // 共担手续费
            }
            // The order of columns here is positional, so every empty ",", including reserved
            // fields, must stay in place or the later columns shift.
            details.append(bankCharges).append(",") // 手续费承担方
                    .append(paymentInfo.getPayerFeeAccNo()).append(",") // 手续费承担方账号以逗号结尾
                    .append(paymentInfo.getIncomeAccName()).append(",")  // 收款人账户名
                    .append(",").append(paymentInfo.getIncomeAddress()).append(",")  // 地址1
                    .append(",").append(",") //地址2 地址3
                    .append(paymentInfo.getIncomeAccNo()).append(",") // 收款人账号
                    .append(",").append(",").append(",").append(",") // 本地银行账号类型 自定义的群组代码 群组代码 续加1
                    .append(paymentInfo.getIncomeSwiftCode()).append(",") // 收款银行BIC代码／SWIFT代码
                    .append(",").append(",") // IBAN账号　银行身份证（BEI/ABA/IFSC/Sortcode/Bankcode）
                    .append(",").append(paymentInfo.getPayeeBankCode()).append(",") // 银行名称　地址1
                    .append(",").append(",") // 地址2 地址3
                    .append(BigDecimalHelper.plain2(paymentInfo.getActualAmount())).append(",") // 金额
                    .append(paymentInfo.getContractNo()).append(",") // Beneficiary Advising Details - Contract Number
                    .append(paymentInfo.getContractAmount()).append(",") //Beneficiary Advising Details - Invoice
                    .append(",").append(",").append(",").append(",").append(",") // 后五组预留
                    .append(paymentInfo.getExplanation()).append(",")
                    .append(",").append(",").append(",").append(",").append(",").append(",").append(",") // 七组预留
                    .append(",") // OutwardRemittanceInfo (N/C)
                    .append(StringUtils.isNotEmpty(paymentInfo.getEmails()) ? "E" : "").append(",") // 收款人通知方式
                    .append(",").append(",").append(",").append(",").append(",").append(",").append(",").append(","); // 八组空字段

            //邮件地址
            List<String> lists = new ArrayList<>(5);
            // Emails are split on ";", so "a@x;b@y" gives two entries. When the field is empty,
            // the beneficiary notification column above is blank instead of "E".
            if (StringUtils.isNotEmpty(paymentInfo.getEmails())) {
                String[] emails = paymentInfo.getEmails().split(";");
                for (String email : emails) {
                    lists.add(email);
                }
            }
            // 补位 不足5个的部分填充空串
            for (int i = lists.size(); i < 5; i++) {
                lists.add("");
            }

            // Exactly five email columns are written; any addresses after the fifth are dropped.
            for (int i = 0; i < 5; i++) {
                details.append(lists.get(i)).append(",");
            }

            details.append(",").append(",").append(",").append(",").append(",") // 七组 续加1 续加2 续加3 转出货币续加代码 交易参考号是否经常更换
                    .append(paymentInfo.getInvoiceNo()).append(",")  // Beneficiary Advising Details - Invoice number
                    .append(",").append(",").append(","); // 3组空字段
            // Each PAYMENT row ends with CRLF, like the header, but the trailer has no line
            // ending.
            details.append("\r\n");
        }

        StringBuilder trailer = new StringBuilder();
        // The row count equals the number of payments in the batch, and the amount is the sum of
        // their actual amounts, formatted the same way as each row's amount.
        trailer.append("TRAILER").append(",").append(paymentInfos.size()).append(",") // total rows
                .append(BigDecimalHelper.plain2(PaymentAmountUtils.getTotalActualAmount(paymentInfos)));

        // The header must come first and the trailer last to frame the detail rows.
        request.append(header).append(details).append(trailer);

        return request.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This code must match the "TT" value that match checks in getUseCN.
        return "TT";
    }

    @Override
    public String getBizDesc() {
        return "Telegraphic Transfer";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both comparisons ignore case and are called on the literals, so a null sub-type or usage
        // simply returns false.
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType()) && "TT".equalsIgnoreCase(paymentInfo.getUseCN());
    }
}

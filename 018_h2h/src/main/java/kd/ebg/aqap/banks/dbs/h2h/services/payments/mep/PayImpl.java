/*
 * Builds the MEPS payment (MEP) upload for DBS host-to-host as a file name ending in
 * .txt.DBSSSGSG.pgp and a comma-separated body. The body has one HEADER line, one PAYMENT line per
 * record and a TRAILER line. The file name and header use the same organisation parameters and
 * first-account sub-organisation lookup as the bulk-payment builder. Each record line adds a
 * bank-charges code derived from the payer fee type, plus the fee account, payee address and
 * contract fields. match accepts overseas payments whose use code is MEPS or MEP.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.payments.mep;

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

public class PayImpl extends AbstractOverseaPayImpl implements IPay {

    /**
     * Name parts, in order, are an optional prefix with a dot, the organisation id, the
     * sub-organisation id (or the organisation id again) and the first record's bank batch
     * sequence id. Example: prefix PAY, organisation ORG1 and sub-organisation SUB2 give
     * PAY.ORG1.SUB2.<batch id>.txt.DBSSSGSG.pgp. An empty record list fails at get(0).
     */
    @Override
    protected String getPayFileName(BankPayRequest bankPayRequest) {
        //获取银行参数，得到提交文件名称的前缀
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        String payFileName = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.pay_file_name);
        String orgId = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id);
        if (StringUtils.isNotEmpty(payFileName)) {
            sb.append(payFileName).append(".");
        }
        // Only the first record's account decides the sub-organisation for the whole file.
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfo.getAccNo());
        if (StringUtils.isEmpty(subOrgId)) {
            subOrgId = orgId;
        }
        sb.append(orgId).append(".").append(subOrgId).append(".").append(paymentInfo.getBankBatchSeqID()).append(".txt.DBSSSGSG.pgp");
        return sb.toString();
    }

    @Override
    public int getBatchSize() {
        // Batch size reported to the framework for MEP payments.
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries go through QueryPayImpl.
        return QueryPayImpl.class;
    }

    /**
     * Builds the body in memory. The header and PAYMENT lines end in CRLF, and the trailer does
     * not. Column positions are fixed, so each blank column must keep its comma or every later
     * field moves.
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfos.get(0).getAccNo());

        StringBuilder request = new StringBuilder();

        StringBuilder header = new StringBuilder();
        // The header date is today as ddMMyyyy, and the id column holds the sub-organisation or,
        // if none is mapped, the organisation id.
        header.append("HEADER").append(",").
                append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(",").
                append(StringUtils.isEmpty(subOrgId) ? RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id) : subOrgId).append(",").
                append(RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_name)).append("\r\n");

        StringBuilder details = new StringBuilder();
        // One batch id is drawn per call and shared by all PAYMENT lines in the file.
        String batchId = Sequence.getAutoincrementNumber(5);
        for (PaymentInfo paymentInfo : paymentInfos) {

            // Unlike the BPY line, the fifth column here is the record's bank detail sequence id,
            // so each line carries its own reference.
            details.append("PAYMENT").append(",").
                    append("MEP").append(",").
                    append(paymentInfo.getAccNo()).append(",").
                    append(paymentInfo.getCurrency()).append(",").
                    append(paymentInfo.getBankDetailSeqID()).append(",").
                    append(paymentInfo.getPayCurrency()).append(",").
                    append(batchId).append(",").
                    append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(",");
            // Bank charges default to OUR; payer fee type 02 gives BEN and 03 gives SHA, compared
            // ignoring case. Any other value, including null, keeps OUR. Example: fee type 03
            // writes SHA into this column.
            String bankCharges = "OUR";
            if ("02".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                bankCharges = "BEN";
            } else if ("03".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                bankCharges = "SHA";
            }
            // Null fields such as the fee account, address, contract number or contract amount are
            // written by StringBuilder as the text null.
            details.append(bankCharges).append(",").//bankCharges
                    append(paymentInfo.getPayerFeeAccNo()).append(",").//feeDeductAcc
                    append(paymentInfo.getIncomeAccName()).append(",").//nameOnTrf
                    append(",").//addr1
                    append(paymentInfo.getIncomeAddress()).append(",").//addr2
                    append(",").//addr3
                    append(",").//residentialStatus
                    append(paymentInfo.getIncomeAccNo()).append(",").//accNo
                    append(",").//accNoType
                    append(",").//identifyCode
                    append(",").//identification IC

                    append(",").//benePassport
                    append(paymentInfo.getIncomeSwiftCode()).append(",").//swiftCode
                    append(",").//beneConsent
                    append(",").//benCify
                    append(",").//tradeTermsCon
                    append(",").//benfeCountry
                    append(",").//paymentCurrency
                    append(",").//chequeMallacordExist

                    append(BigDecimalHelper.plain2(paymentInfo.getActualAmount())).append(",").//paymentAmount
                    append(paymentInfo.getContractNo()).append(",").//contractNo
                    append(paymentInfo.getContractAmount()).append(",").//contractAmount

                    append(",").//intermBankSwiftCode
                    append(",").//intermBankCountryCri
                    append(",").//chequeNo
                    append(",").//chequeOustanding
                    append(",").//placeIssue

                    append(paymentInfo.getExplanation()).append(",").//custPurpCode
                    append(",").//pemntPurpose
                    append(",").//partPayForex
                    append(",").//partPayAdjust
                    append(",").//email
                    append(",").//offlineMemo
                    append(",").//supportAign
                    append(",").//tradeDoc
                    append(",").//beneficaryType
                    append(StringUtils.isNotEmpty(paymentInfo.getEmails()) ? "E" : "").append(",").//emailType
                    append(",").//originalDoc

                    append(",").//tra
                    append(",").//salaryPay
                    append(",").//dividentPay
                    append(",").//prime
                    append(",").//prizePay
                    append(",").//cmsIB
                    append(",")//coaGeneralIrmsGroup

            ;
            // Email Group
            List<String> lists = new ArrayList<>(5);
            // Addresses split on semicolons fill up to five columns, and blanks pad the rest, so
            // the group always spans five columns. With six or more addresses only the first five
            // are written. Example: the single address x@y writes x@y,,,,, here.
            if (StringUtils.isNotEmpty(paymentInfo.getEmails())) {
                String[] emails = paymentInfo.getEmails().split(";");
                for (String email : emails) {
                    lists.add(email);
                }
            }
            for (int i = lists.size(); i < 5; i ++) {
                lists.add("");
            }
            for (int i = 0; i < 5; i ++) {
                details.append(lists.get(i)).append(",");
            }

            // Of the last nine columns only the invoice number is filled, and the line ends with a
            // comma before its CRLF.
            details.append(",").//onHold
                    append(",").//reason124
                    append(",").//relsHeldFecTrxn
                    append(",").//em14DocNum
                    append(",").//custSvcRepName
                    append(paymentInfo.getInvoiceNo()).append(",").//invoiceNo
                    append(",").//eInvoiceNum
                    append(",").//invoiceDate
                    append(",");//remarks

            details.append("\r\n");

        }

        // The trailer gives the record count, then the total of actual amounts over the same list,
        // so both match the body.
        StringBuilder trailer = new StringBuilder();
        trailer.append("TRAILER").append(",").
                append(paymentInfos.size()).append(",").
                append(BigDecimalHelper.plain2(PaymentAmountUtils.getTotalActualAmount(paymentInfos)));

        // Sections are joined in fixed order: header, record lines, trailer.
        request.append(header).append(details).append(trailer);
        return request.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Written as the product code in the second column of every PAYMENT line.
        return "MEP";
    }

    @Override
    public String getBizDesc() {
        return "MEPS Payment";
    }

    /**
     * Accepts the overseas sub-type with use code MEPS or MEP, all compared ignoring case.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType()) && ("MEPS".equalsIgnoreCase(paymentInfo.getUseCN()) || "MEP".equalsIgnoreCase(paymentInfo.getUseCN()));
    }
}

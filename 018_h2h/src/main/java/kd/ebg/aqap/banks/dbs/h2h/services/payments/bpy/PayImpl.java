/*
 * Builds the bulk-payment (BPY) upload for DBS host-to-host as a file name and a comma-separated
 * body. The body has one HEADER line, one PAYMENT line per record and a TRAILER line with the
 * record count and total. Both getPayFileName and pack read organisation parameters from the
 * request context. Both also look up a sub-organisation from the first record's account, and fall
 * back to the organisation id when none is mapped. match selects this class for overseas payments
 * whose use code is BPY, and status queries go through the shared QueryPayImpl.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.payments.bpy;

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
     * Builds the name from an optional prefix, the organisation id, the sub-organisation id and
     * the first record's bank batch sequence id, joined by dots. Example: an empty prefix,
     * organisation ORG1 and no sub-organisation give ORG1.ORG1.<batch id>.csv.DBSSSGSG.pgp. The
     * request must hold at least one record, since get(0) throws on an empty list.
     */
    @Override
    protected String getPayFileName(BankPayRequest bankPayRequest) {
        //获取银行参数，得到提交文件名称的前缀
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        String payFileName = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.pay_file_name);
        String orgId = RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id);
        // When the parameter is empty, both the prefix and its dot are left out, so the name
        // starts with the organisation id.
        if (StringUtils.isNotEmpty(payFileName)) {
            sb.append(payFileName).append(".");
        }
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfo.getAccNo());
        // No sub-organisation is mapped for the account, so the organisation id fills both slots.
        if (StringUtils.isEmpty(subOrgId)) {
            subOrgId = orgId;
        }
        sb.append(orgId).append(".").append(subOrgId).append(".").append(paymentInfo.getBankBatchSeqID()).append(".csv.DBSSSGSG.pgp");
        return sb.toString();
    }

    @Override
    public int getBatchSize() {
        // Batch size reported to the framework for this pay type.
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries for these payments use QueryPayImpl, which answers from the request's own
        // records.
        return QueryPayImpl.class;
    }

    /**
     * Assembles the whole file body in memory. The header and every PAYMENT line end in CRLF, but
     * the trailer has no line break after it. The sub-organisation comes from the first record
     * only and applies to the whole batch.
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String subOrgId = BankBusinessConfig.getSubOrgId(paymentInfos.get(0).getAccNo());

        StringBuilder request = new StringBuilder();

        StringBuilder header = new StringBuilder();
        // Header fields are today's date as ddMMyyyy, then the sub-organisation id or else the
        // organisation id, then the organisation name.
        header.append("HEADER").append(",").
                append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(",").
                append(StringUtils.isEmpty(subOrgId) ? RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_id) : subOrgId).append(",").
                append(RequestContextUtils.getBankParameterValue(DbsH2HMetaDataImpl.organization_name)).append("\r\n");

        StringBuilder details = new StringBuilder();
        // Drawn once per call, so every PAYMENT line in this file carries the same batch id.
        String batchId = Sequence.getAutoincrementNumber(5);
        for (PaymentInfo paymentInfo : paymentInfos) {

            // The first eight columns are record type, product code, debit account, currency, bank
            // batch sequence id, payment currency, batch id and today's date as ddMMyyyy.
            details.append("PAYMENT").append(",").
                    append("BPY").append(",").
                    append(paymentInfo.getAccNo()).append(",").
                    append(paymentInfo.getCurrency()).append(",").
                    append(paymentInfo.getBankBatchSeqID()).append(",").
                    append(paymentInfo.getPayCurrency()).append(",").
                    append(batchId).append(",").
                    append(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"))).append(",");

            // Each append below fills one fixed column in order, and a blank column is just its
            // comma. Adding or removing one shifts every later column. A null field is written by
            // StringBuilder as the text null.
            details.append(",").//payerAddress
                    append(",").//taxSource
                    append(paymentInfo.getIncomeAccName()).append(",").//paymentReason
                    append(",").//appliNum
                    append(",").//recAddr
                    append(",").//recTelNum
                    append(",").//extinctDate
                    append(paymentInfo.getIncomeAccNo()).append(",").//swiftCode
                    append(",").//remitTermsCond

                    append(",").//facilityNum
                    append(",").//contractAmount
                    append(",").//poNumber
                    append(paymentInfo.getIncomeSwiftCode()).append(",").//corresBank
                    append(",").//corresBankCountry
                    append(",").//corresAccount
                    append(",").//corresBankStCode
                    append(",").//corresBankLocName
                    append(",").//interBank
                    append(",").//interBankCountry

                    append(BigDecimalHelper.plain2(paymentInfo.getActualAmount())).append(",").
                    append(",").//bankRefno
                    append(",").//custRefno
                    append(",").//destNationEcnb
                    append(",").//sourceFunds
                    append("20").append(",").//detailTrxn
                    append(paymentInfo.getBankDetailSeqID()).append(",").//myRefno transactionID
                    append(",").//custPurpCode
                    append(paymentInfo.getExplanation()).append(",").//custPurp
                    append(",").//beneEcnb
                    append(",").//beneAddr
                    append(",").//latestDeliverDate
                    append(",").//pmtindicator
                    append(",").//custDeclaration

                    append(",").//betweenCust
                    append(paymentInfo.getBusinessTypeCode()).append(",").//custPurpCodeList
                    append(",").//benEcnbNricList
                    append(StringUtils.isNotEmpty(paymentInfo.getEmails()) ? "E" : "").append(",").//emailType

                    append(",").//tradeDocNo
                    append(",").//waiverUltimate
                    append(",").//transactionScreening
                    append(",").//noa
                    append(",").//beneAddrLine1
                    append(",").//beneAddrLine2
                    append(",").//fundTransfer
                    append(",");//cjCase

            // Email Group
            List<String> lists = new ArrayList<>(5);
            // The email group always spans exactly five columns: addresses split on semicolons
            // fill the first slots and blanks pad the rest. It goes with the E flag set in the
            // emailType column above. Example: a@x;b@y writes a@x,b@y,,,, and any address past the
            // fifth is not written.
            if (StringUtils.isNotEmpty(paymentInfo.getEmails())) {
                String[] emails = paymentInfo.getEmails().split(";");
                for (String email : emails) {
                    lists.add(email);
                }
            }
            for (int i = lists.size(); i < 5; i ++) {
                lists.add("");
            }
            // Only indices 0 to 4 are read, which caps the group at five columns even when more
            // addresses were split.
            for (int i = 0; i < 5; i ++) {
                details.append(lists.get(i)).append(",");
            }

            // In the closing columns only the invoice number is filled.
            details.append(",").//onHold
                    append(",").//reason124
                    append(",").//relsHeldFecTrxn
                    append(",").//em14DocNum
                    append(",").//custSvcRepName
                    append(paymentInfo.getInvoiceNo()).append(",").//invoiceNo
                    append(",").//eInvoiceNum
                    append(",").//invoiceDate
                    append(",");//remarks

            // A CRLF ends every PAYMENT line, as it does the header.
            details.append("\r\n");

        }

        // The trailer holds the record count and the sum of actual amounts, both taken from the
        // same list the lines were written from, so they agree with the body.
        StringBuilder trailer = new StringBuilder();
        trailer.append("TRAILER").append(",").
                append(paymentInfos.size()).append(",").
                append(BigDecimalHelper.plain2(PaymentAmountUtils.getTotalActualAmount(paymentInfos)));

        // Header, record lines and trailer are joined in this order, with no separator beyond the
        // CRLFs already written.
        request.append(header).append(details).append(trailer);
        return request.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same product code is written in the second column of every PAYMENT line.
        return "BPY";
    }

    @Override
    public String getBizDesc() {
        return "Bulk Payment";
    }

    /**
     * Chosen only for the overseas sub-type with use code BPY, both compared ignoring case.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType()) && "BPY".equalsIgnoreCase(paymentInfo.getUseCN());
    }
}

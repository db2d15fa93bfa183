/*
 * Runs each NJB_DC service through ServiceRunner, with LOGIN put in front of every request. Bank
 * replies use a frame made of a 10-digit GBK byte length, then "00", then the XML. File uploads
 * and downloads are answered in a separate simulator frame. Record lists are pipe-separated rows
 * after a header row, and helper builders fill the field positions the services read. Checks
 * compare the returned items and substrings of the sent messages, including their order.
 */
package kd.ebg.aqap.banks.njb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.CompanyPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of NJB_DC, run the platform's way against the front-end stand-in. */
class NjbServicesTest {
    private static final String ACC = "01200120000001";
    /**
     * Every request carries the corporate number, user number, organisation code, the proxy port
     * entry and the one account ACC in CNY.
     */
    private static final String LOGIN = "bank.cms_corp_no=C0001\nbank.user_no=U01\nbank.org_code=O01\nbank.frontProxy_Port={port}\n"
            + "account=" + ACC + " CNY\n";
    /**
     * The success head. The HisBalance test shows that ret_code 0000 is not enough when succ_flag
     * is 1.
     */
    private static final String OK = "<ret_code>0000</ret_code><ret_info>ok</ret_info><succ_flag>0</succ_flag>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("NJB_DC", service, Request.parse(LOGIN + request));
    }

    /** A reply in the bank's frame: the 10-digit byte length of "00" and the message, "00", the message. */
    private static String reply(String head, String body) {
        String xml = "<ap><head>" + head + "</head><body>" + body + "</body></ap>";
        // The length counts the GBK bytes of "00" plus the XML, zero-padded to ten digits. A
        // 50-byte total becomes 0000000050, followed by "00" and the XML.
        return "--- reply\n" + String.format("%010d", ("00" + xml).getBytes(Charset.forName("GBK")).length) + "00" + xml + "\n";
    }

    private static String proxyReply(String content) {
        // The simulator frame always reports success. fileContent carries the downloaded records,
        // or stays empty as the upload answer.
        return "--- reply\n<simulator><head><rspcode>BIZ_SUCCESS</rspcode></head><body><rspPara><status><code>SUCCESS</code></status>"
                + "<fileContent>" + content + "</fileContent></rspPara></body></simulator>\n";
    }

    /** Pipe-separated records after a header row of field names; fields not given are blank. */
    private static String records(int fieldNum, String[]... rows) {
        // A header row of names f0 to f(n-1) comes first, so the records start after fieldNum
        // fields.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldNum; i++) {
            sb.append('f').append(i).append('|');
        }
        for (String[] row : rows) {
            // copyOf pads a short row with nulls, which join writes as "null" and the replace then
            // blanks. For example, records(2, {"a"}) gives "f0|f1|a||". Every row ends in '|', so
            // rows follow one another without line breaks.
            sb.append(String.join("|", Arrays.copyOf(row, fieldNum)).replace("null", "")).append('|');
        }
        return sb.toString();
    }

    private static String[] detailRow(String time, String serial, String flag, String amt, String balance, String summary) {
        // A detail line has 59 fields. The positions set here are the ones the detail service
        // reads: account, currency, date, time, serial, counterparty account and name,
        // debit/credit flag, amount, balance, summary, the two side amounts and the last field.
        String[] f = new String[59];
        f[1] = ACC;
        f[2] = "CNY";
        f[3] = "20261201";
        f[4] = time;
        f[5] = serial;
        f[8] = "6222001";
        f[10] = "SUPPLIER";
        f[23] = flag;
        f[24] = amt;
        f[25] = balance;
        f[34] = summary;
        // The amount appears in the debit-side field only for flag D and in the credit-side field
        // only for C. The other side stays 0.00.
        f[40] = "D".equals(flag) ? amt : "0.00";
        f[41] = "C".equals(flag) ? amt : "0.00";
        f[58] = "0";
        return f;
    }

    @Test
    void todayBalanceReadsBookAndAvailableBalance() throws Exception {
        // The book balance comes from balance and the available balance from use_balance.
        Result r = run("TodayBalanceImpl", reply(OK, "<acno>" + ACC + "</acno><balance>1234.56</balance><use_balance>1200.00</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1234.56"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1200.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // The service's own frame must state, in its first ten characters, the GBK byte length of
        // everything after them.
        assertEquals(Integer.parseInt(sent.substring(0, 10)), sent.substring(10).getBytes(Charset.forName("GBK")).length);
        assertTrue(sent.substring(10).startsWith("00<ap><head><tr_code>200108</tr_code><cms_corp_no>C0001</cms_corp_no><user_no>U01</user_no>"));
        assertTrue(sent.contains("<body><acno>" + ACC + "</acno><cur_code>CNY</cur_code></body>"));
    }

    @Test
    void todayBalanceRaisesTheBanksErrorAndAnotherAccountsReply() throws Exception {
        // succ_flag 1 with E101 must raise the code and the text. A reply for account 999 must be
        // refused with that number in the message.
        Result error = run("TodayBalanceImpl", reply("<ret_code>E101</ret_code><ret_info>frozen</ret_info><succ_flag>1</succ_flag>", ""));
        assertTrue(error.error.getMessage().contains("E101") && error.error.getMessage().contains("frozen"));
        Result other = run("TodayBalanceImpl", reply(OK, "<acno>999</acno><balance>1</balance>"));
        assertTrue(other.error.getMessage().contains("999"));
    }

    @Test
    void hisBalanceAsksDayByDay() throws Exception {
        // Two days give two requests, one per zhzhriqi date. Each balance is dated at midnight of
        // its day, so the second one is 2026-12-02 00:00.
        Result r = run("HisBalanceImpl", "startDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<acno>" + ACC + "</acno><zhanghye>888.80</zhanghye>") + reply(OK, "<acno>" + ACC + "</acno><zhanghye>900.00</zhanghye>"));
        assertNull(r.error);
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("900.00"), second.getCurrentBalance());
        assertEquals(LocalDateTime.of(2026, 12, 2, 0, 0), second.getBalanceDateTime());
        assertTrue(r.sent.get(0).contains("<tr_code>800855</tr_code>") && r.sent.get(0).contains("<zhzhriqi>20261201</zhzhriqi>"));
        assertTrue(r.sent.get(1).contains("<zhzhriqi>20261202</zhzhriqi>"));
        // ret_code is 0000 here, but succ_flag 1 still fails the query, with ret_info as the
        // message.
        Result failed = run("HisBalanceImpl", "startDate=2026-12-01\nendDate=2026-12-01\n"
                + reply("<ret_code>0000</ret_code><ret_info>pending</ret_info><succ_flag>1</succ_flag>", ""));
        assertTrue(failed.error.getMessage().contains("pending"));
    }

    @Test
    void detailReadsTheInlineRecords() throws Exception {
        // With file_flag 0 the two records come inline in serial_record, after the header row,
        // with field_num 59.
        Result r = run("TodayDetailImpl", "startDate=2026-12-01\nendDate=2026-12-01\n" + reply(OK + "<file_flag>0</file_flag>",
                "<record_num>2</record_num><field_num>59</field_num><serial_record>" + records(59,
                        detailRow("093045", "HS001", "C", "500.00", "10500.00", "goods"),
                        detailRow("101500", "HS002-1", "D", "120.50", "10379.50", "fee")) + "</serial_record>"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("500.00"), credit.getCreditAmount());
        assertEquals(new BigDecimal("10500.00"), credit.getBalance());
        // The date field 20261201 and the time field 093045 combine into 09:30:45 on 1 December.
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30, 45), credit.getTransTime());
        assertEquals("6222001", credit.getOppAccNo());
        assertEquals(new BigDecimal("120.50"), debit.getDebitAmount());
        assertEquals("HS002-1", debit.getBankDetailNo());
        // The bank detail number keeps the full serial HS002-1, while the JSON map is expected to
        // hold HS002 under host_serial_no2, together with the D flag.
        assertTrue(debit.getJsonMap().contains("\"host_serial_no2\":\"HS002\"") && debit.getJsonMap().contains("\"crdr_flag\":\"D\""));
        assertTrue(r.sent.get(0).contains("<start_date>20261201</start_date><end_date>20261201</end_date>"));
    }

    @Test
    void detailDownloadsTheRecordsFileOrIsEmptyOrFails() throws Exception {
        String days = "startDate=2026-12-01\nendDate=2026-12-01\n";
        // With file_flag 1 a second request, downloadFile for D1.txt, goes to the proxy, and the
        // records come from that reply's fileContent.
        Result file = run("TodayDetailImpl", days + reply(OK + "<file_flag>1</file_flag>",
                "<record_num>1</record_num><field_num>59</field_num><file_name>D1.txt</file_name>")
                + proxyReply(records(59, detailRow("120000", "HS9", "C", "1.00", "2.00", "x"))));
        assertEquals("HS9", ((DetailInfo) file.items.get(0)).getBankDetailNo());
        assertTrue(file.sent.get(1).contains("<bizType>downloadFile</bizType>") && file.sent.get(1).contains("<fileName>D1.txt</fileName>"));
        // record_num 0 means no lines: the result is empty and no error is raised.
        assertTrue(run("TodayDetailImpl", days + reply(OK, "<record_num>0</record_num>")).items.isEmpty());
        // This reply has no ret_info, so the raised message must carry ext_info next to the code.
        Result error = run("TodayDetailImpl", days + reply("<ret_code>E9</ret_code><succ_flag>1</succ_flag><ext_info>no access</ext_info>", ""));
        assertTrue(error.error.getMessage().contains("E9") && error.error.getMessage().contains("no access"));
    }

    /**
     * One 1500.00 payment: batch NB1, bank detail serial ND1, detail id D1, with a clearing number
     * and a request time on 2026-12-01.
     */
    private static final String PAYMENT = "payment.1.subBizType=pay\npayment.1.bankBatchSeqID=NB1\npayment.1.bankDetailSeqID=ND1\n"
            + "payment.1.detailSeqID=D1\npayment.1.accNo=" + ACC + "\npayment.1.accName=ACME\npayment.1.currency=CNY\n"
            + "payment.1.amount=1500.00\npayment.1.incomeAccNo=6222001\npayment.1.incomeAccName=SUPPLIER\n"
            + "payment.1.incomeCnaps=102301000011\npayment.1.explanation=goods\npayment.1.totalCount=1\n"
            + "payment.1.requestTime=2026-12-01 10:00:00\n";

    @Test
    void paymentIsSubmittedUnderItsBatchIdWithTheKdMarkWhenAsked() throws Exception {
        // The req_no is the batch serial NB1 and the cert_no is the detail id D1. With
        // ISADDKDFLAGTOPAY the purpose becomes detail serial + "_KD_" + explanation, which gives
        // ND1_KD_goods.
        Result r = run("CompanyPayImpl", PAYMENT + "property.ISADDKDFLAGTOPAY=true\n" + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<req_no>NB1</req_no>") && sent.contains("<cert_no>D1</cert_no>"));
        assertTrue(sent.contains("<rcv_bank_no>102301000011</rcv_bank_no>") && sent.contains("<amt>1500.00</amt>"));
        assertTrue(sent.contains("<bank_flag>1</bank_flag><urgency_flag>1</urgency_flag>") && sent.contains("<purpose>ND1_KD_goods</purpose>"));
        // A non-success head leaves the payment UNKNOWN, and without the property the purpose is
        // only the explanation.
        Result unknown = run("CompanyPayImpl", PAYMENT + reply("<ret_code>E1</ret_code><ret_info>busy</ret_info>", ""));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) unknown.items.get(0)).getState());
        assertTrue(unknown.sent.get(0).contains("<purpose>goods</purpose>"));
    }

    private static PaymentState queryState(String head, String stat) throws Exception {
        Result r = run("CompanyPayQueryImpl", PAYMENT + reply(head, "<stat>" + stat + "</stat>"));
        // Every state query asks by batch serial and by the date part of the request time,
        // 20261201.
        assertTrue(r.sent.get(0).contains("<tr_code>800051</tr_code>") && r.sent.get(0).contains("<req_no>NB1</req_no><tr_acdt>20261201</tr_acdt>"));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void paymentQueryMapsTheTransferStates() throws Exception {
        // stat 9 gives SUCCESS, 6 and 7 give FAIL, and 8 gives UNKNOWN. A failed head gives
        // UNKNOWN even when stat is 9.
        assertEquals(PaymentState.SUCCESS, queryState(OK, "9"));
        assertEquals(PaymentState.FAIL, queryState(OK, "6"));
        assertEquals(PaymentState.FAIL, queryState(OK, "7"));
        assertEquals(PaymentState.UNKNOWN, queryState(OK, "8"));
        assertEquals(PaymentState.UNKNOWN, queryState("<ret_code>E2</ret_code>", "9"));
    }

    /**
     * %1$s is the batch serial, and the detail serial is that serial plus "-1". merge=true with
     * totalCount 2 is what pretreatment routes to the batch service.
     */
    private static final String BATCH = "payment.1.subBizType=pay\npayment.1.bankBatchSeqID=%1$s\npayment.1.bankDetailSeqID=%1$s-1\n"
            + "payment.1.accNo=" + ACC + "\npayment.1.accName=ACME\npayment.1.currency=CNY\npayment.1.amount=100.00\n"
            + "payment.1.incomeAccNo=6222011\npayment.1.incomeAccName=ZHANG\npayment.1.sameBank=true\npayment.1.explanation=salary\n"
            + "payment.1.totalCount=2\npayment.1.merge=true\npayment.1.requestTime=2026-12-01 10:00:00\n";

    @Test
    void batchPaymentUploadsItsFileThenNamesIt() throws Exception {
        String second = "payment.2.subBizType=pay\npayment.2.bankBatchSeqID=NB2\npayment.2.bankDetailSeqID=NB2-2\npayment.2.accNo=" + ACC
                + "\npayment.2.currency=CNY\npayment.2.amount=50.50\npayment.2.incomeAccNo=6222012\npayment.2.incomeAccName=LI\n"
                + "payment.2.totalCount=2\npayment.2.merge=true\n";
        // The replies come in call order: first the simulator answer to the file upload, then the
        // bank's answer to the batch submission.
        Result r = run("CompanyBatchPayImpl", String.format(BATCH, "NB2") + second + proxyReply("") + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        String upload = r.sent.get(0);
        // Each upload line has the batch serial, payee account, currency, name, a blank field and
        // the amount.
        assertTrue(upload.contains("<bizType>uploadFile</bizType>") && upload.contains("|NB2|6222011|CNY|ZHANG||100.00|"));
        assertTrue(upload.contains("|NB2|6222012|CNY|LI||50.50|"));
        // The uploaded file's name is taken from the upload message and must reappear as file_name
        // in the 300006 submission.
        String file = upload.substring(upload.indexOf("<file>") + 6, upload.indexOf("</file>"));
        String sent = r.sent.get(1);
        assertTrue(sent.contains("<tr_code>300006</tr_code>") && sent.contains("<file_flag>1</file_flag>") && sent.contains("<req_no>NB2</req_no>"));
        // count is 2 and amt is 100.00 + 50.50 = 150.50, so the totals cover both payments of the
        // file.
        assertTrue(sent.contains("<count>2</count><amt>150.50</amt>") && sent.contains("<file_name>" + file + "</file_name>"));
    }

    @Test
    void batchQueryLooksUpThePlatformSerialAndMatchesRowsByAccountAndAmount() throws Exception {
        // In an 18-field result row the tests set the account at position 2, the name at 4, the
        // amount at 5, the status at 16 and the message at 17. Status 6 with "account closed" is
        // this payment's failure.
        String[] ours = new String[18];
        ours[2] = "6222011";
        ours[4] = "ZHANG";
        ours[5] = "100.00";
        ours[16] = "6";
        ours[17] = "account closed";
        String[] other = ours.clone();
        other[2] = "6222099";
        other[16] = "9";
        // The serial lookup answers with serial_no|batch_no pairs. NB3 maps to platform serial
        // PS3, and NB1/PS1 is an entry that must be skipped.
        String serials = reply(OK + "<file_flag>0</file_flag>", "<record_num>2</record_num><field_num>2</field_num><serial_record>"
                + "serial_no|batch_no|PS1|NB1|PS3|NB3|</serial_record>");
        // the second payment of the batch: the serial is asked for each one, one payment a round
        String second = String.format(BATCH, "NB3").replace("payment.1.", "payment.2.").replace("NB3-1", "NB3-2").replace("6222011", "6222099");
        // The rows arrive with the other account first. The states prove that rows are matched by
        // account and amount, not by order: 6222011 gets FAIL with its message and 6222099 gets
        // SUCCESS.
        Result r = run("CompanyBatchPayQueryImpl", String.format(BATCH, "NB3") + second + serials + serials
                + reply(OK + "<file_flag>0</file_flag>", "<record_num>2</record_num><field_num>18</field_num><serial_record>"
                        + records(18, other, ours) + "</serial_record>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.FAIL, p.getState());
        assertEquals("account closed", p.getBankMsg());
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(1)).getState());
        assertTrue(r.sent.get(0).contains("<tr_code>200112</tr_code>") && r.sent.get(0).contains("<start_date>20261201</start_date>"));
        // Two 200112 lookups come first, so the third message is the 200202 row query, which names
        // the looked-up PS3 with batch NB3.
        assertTrue(r.sent.get(2).contains("<tr_code>200202</tr_code>") && r.sent.get(2).contains("<serial_no>PS3</serial_no><batch_no>NB3</batch_no>"));
    }

    @Test
    void pretreatmentRoutesMergedBatchesAndSinglePaymentsAndRejectsOtherTypes() throws Exception {
        // A merged pay with totalCount 2 goes to the batch service. Capital allocation without
        // merge goes to CompanyPayImpl even with totalCount 3, and payroll is rejected with its
        // type in the message.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.bankDetailSeqID=P1\npayment.1.totalCount=2\npayment.1.merge=true\n"
                + "payment.2.subBizType=pay_for_capital_allocation\npayment.2.bankDetailSeqID=P2\npayment.2.totalCount=3\n");
        assertTrue(((PaymentInfo) r.items.get(0)).getImplClassName().endsWith("batch.CompanyBatchPayImpl"));
        assertEquals(CompanyPayImpl.class.getName(), ((PaymentInfo) r.items.get(1)).getImplClassName());
        Result other = run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\npayment.1.bankDetailSeqID=P3\n");
        assertTrue(other.error.getMessage().contains("pay_for_salary"));
    }

    @Test
    void preCheckGivesUrgentPaymentsTheClearingBankOfThePayeeBank() throws Exception {
        // Both payments are urgent. The one whose payee bank name matches the configured settBank
        // entry gets that entry's clearing number and an untouched state. The other is set to FAIL
        // with a message about the clearing bank number.
        String urgent = "payment.1.implClassName=" + CompanyPayImpl.class.getName() + "\npayment.1.urgent=true\npayment.1.incomeCnaps=301301000001\n";
        Result r = run("NJBPreCheck", "settBank.交通银行=301290000007\n" + urgent + "payment.1.incomeBankName=交通银行南京分行\n"
                + (urgent + "payment.1.incomeBankName=某农村商业银行\n").replace("payment.1.", "payment.2."));
        PaymentInfo matched = (PaymentInfo) r.items.get(0);
        PaymentInfo unmatched = (PaymentInfo) r.items.get(1);
        assertEquals("301290000007", matched.getIncomeCnaps());
        assertNull(matched.getState());
        assertEquals(PaymentState.FAIL, unmatched.getState());
        assertTrue(unmatched.getStateMsg().contains("清算行行号"));
    }
}

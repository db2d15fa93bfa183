/*
 * Runs each LZCCB_DC service through ServiceRunner with scripted requests and replies, then checks
 * the parsed items, raised errors and sent frames. reply splits a "flag_code" string into the head
 * fields. records and row build '|'-terminated bodies, with a header row of field names ahead of
 * the data rows. Upload files are read back from uploadFile under one temporary folder shared by
 * the whole class, using the file_name the service sent.
 */
package kd.ebg.aqap.banks.lzccb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of LZCCB_DC, run the platform's way against the front-end stand-in (TCP, GBK). */
class LzccbDcServicesTest {
    /**
     * The folder is static, so it is shared by every test and files from earlier tests remain.
     * Each test reads back only the name its own request carried.
     */
    @TempDir
    static Path sftp;

    @BeforeAll
    static void sftpFolder() {
        // Set once before all tests, because the folder does not change between them.
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("LZCCB_DC", service, Request.parse(request));
    }

    /** A reply: the 12-character prefix the connector skips, then the message. */
    private static String reply(String code, String body) {
        // In a code such as "0_0000", character 0 becomes succ_flag and the text from index 2
        // becomes ret_code; the underscore is skipped. file_flag is always 0 here.
        return "--- reply\n000000000000<ap><head><succ_flag>" + code.charAt(0) + "</succ_flag><ret_code>" + code.substring(2)
                + "</ret_code><ret_info>info</ret_info><file_flag>0</file_flag></head><body>" + body + "</body></ap>\n";
    }

    /** A body of records: a header row of field names, then the rows, each field followed by '|'. */
    private static String records(int fields, String... rows) {
        // Every header field is "H" followed by '|', so 3 gives "H|H|H|". record_num counts only
        // the data rows, not the header.
        String header = String.join("|", Collections.nCopies(fields, "H")) + "|";
        return "<record_num>" + rows.length + "</record_num><field_num>" + fields + "</field_num><serial_record>"
                + header + String.join("", rows) + "</serial_record>";
    }

    /**
     * Each field is trailed by '|', so rows concatenate without separators. Indices are passed as
     * strings and parsed.
     */
    private static String row(int fields, String... indexValue) {
        String[] f = new String[fields];
        java.util.Arrays.fill(f, "");
        for (int i = 0; i < indexValue.length; i += 2) {
            f[Integer.parseInt(indexValue[i])] = indexValue[i + 1];
        }
        return String.join("|", f) + "|";
    }

    @Test
    void balanceIsReadAndTheRequestCarriesItsByteLength() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply("0_0000", "<acno>A1</acno><balance>12.50</balance><use_balance>10</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("12.50"), b.getCurrentBalance());
        String sent = r.sent.get(0);
        assertEquals(sent.substring(10).getBytes(Charset.forName("GBK")).length, Integer.parseInt(sent.substring(0, 10)));
        // "00" follows the ten-digit length.
        assertTrue(sent.startsWith("00", 10) && sent.contains("<tr_code>200108</tr_code>") && sent.contains("<acno>A1</acno>"));
    }

    @Test
    void balanceFailsOnTheBanksCodeOrAnotherAccount() throws Exception {
        Result error = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("1_E101", ""));
        assertTrue(error.error.getMessage().contains("1_E101"));
        // A reply naming account B2 for a request about A1 raises an error containing 不一致.
        Result other = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("0_0000", "<acno>B2</acno>"));
        assertTrue(other.error.getMessage().contains("不一致"));
    }

    @Test
    void detailReadsDebitsCreditsAndThePlatformFlag() throws Exception {
        // Field 23 is the side, field 24 the amount and field 25 the balance; a debit takes its
        // explanation from field 34. Field 35 "D77@KD" yields KDRetFlag D77, with the mark after
        // the seq.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply("0_0000", records(36,
                row(36, "1", "A1", "3", "20261201", "4", "101500", "23", "D", "24", "5.00", "25", "95", "34", "fee"),
                row(36, "1", "A1", "3", "20261202", "23", "C", "24", "8", "25", "103", "35", "D77@KD"))));
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5.00"), debit.getDebitAmount());
        assertEquals("fee", debit.getExplanation());
        assertEquals(new BigDecimal("8"), credit.getCreditAmount());
        assertEquals("D77", credit.getSysFields().get("KDRetFlag"));
        assertTrue(r.sent.get(0).contains("<start_date>20261201</start_date><end_date>20261202</end_date>"));
        // An unrecognised side raises an error that quotes it.
        Result bad = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("0_0000", records(36, row(36, "1", "A1", "23", "X", "24", "1"))));
        assertTrue(bad.error.getMessage().contains("无法识别：X"), bad.error.getMessage());
    }

    /**
     * One payment that is same-bank, not same-city and urgent; each test varies it with replace.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313\npayment.1.incomeBankName=RB\n"
            + "payment.1.explanation=goods\npayment.1.amount=10.50\npayment.1.sameBank=true\npayment.1.sameCity=false\n"
            + "payment.1.urgent=true\npayment.1.requestTime=2026-12-01 09:00:00\n";

    @Test
    void pretreatmentRoutesPayAndRejectsSalary() throws Exception {
        PaymentInfo p = (PaymentInfo) run("PretreatmentImpl", PAYMENT).items.get(0);
        assertTrue(p.getImplClassName().endsWith("CompanyPayImpl") && p.getQueryImplClassName().endsWith("CompanyQueryPayImpl"));
        // The package key carries accNo, sameBank and urgent, but not sameCity.
        assertEquals("accNo=A1;sameBank=true;urgent=true", p.getPackageKey());
        // A salary subtype is refused with a message containing 代发.
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=pay_for_salary\n")).error.getMessage().contains("代发"));
    }

    @Test
    void payUploadsTheRowsFileAndIsSubmittedOnlyWhenAccepted() throws Exception {
        Result r = run("CompanyPayImpl", PAYMENT + reply("0_0000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        // The upload name is cut out of the sent request's file_name element.
        String fileName = r.sent.get(0).replaceAll(".*<file_name>([^<]+)</file_name>.*", "$1");
        String file = Files.readString(sftp.resolve("uploadFile").resolve(fileName), Charset.forName("GBK"));
        // Rows are separated by CRLF, and the purpose is marked with the detail seq before "@KD".
        assertTrue(file.contains("\r\n|D1|R1|CNY|Receiver||10.50||||313|RB|0|1|1|goods|D1@KD||||||\r\n"), file);
        assertTrue(r.sent.get(0).contains("<count>1</count>") && r.sent.get(0).contains("<amt>10.50</amt>"));
        // A refused upload leaves the payment UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("CompanyPayImpl", PAYMENT + reply("1_E9", "")).items.get(0)).getState());
        // Both payments go into one file, and only the second of the three flags differs: sameCity
        // true gives 0, false gives 1.
        Result two = run("CompanyPayImpl", PAYMENT.replace("sameCity=false", "sameCity=true")
                + PAYMENT.replace("payment.1.", "payment.2.").replace("=D1\n", "=D2\n") + reply("0_0000", ""));
        String twoName = two.sent.get(0).replaceAll(".*<file_name>([^<]+)</file_name>.*", "$1");
        String twoFile = Files.readString(sftp.resolve("uploadFile").resolve(twoName), Charset.forName("GBK"));
        assertTrue(twoFile.contains("|RB|0|0|1|goods|D1@KD|") && twoFile.contains("|RB|0|1|1|goods|D2@KD|"), twoFile);
    }

    /**
     * The first reply is a 14-field batch row (0 serial, 1 batch, 13 batch state). The second is a
     * 27-field payment row (4 detail seq, 19 amount, 25 state, 26 message).
     */
    private static PaymentState query(String batchState, String detailState) throws Exception {
        Result r = run("CompanyQueryPayImpl", PAYMENT + reply("0_0000", records(14, row(14, "0", "S9", "1", "B1", "13", batchState)))
                + reply("0_0000", records(27, row(27, "4", "D1", "19", "10.50", "25", detailState, "26", "msg"))));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryPayFollowsTheBatchThenEachPaymentsState() throws Exception {
        // Batch state 1 means FAIL whatever the payment says. Under batch state 0, payment states
        // 9, 6, 4, A and 3 map as asserted below.
        assertEquals(PaymentState.FAIL, query("1", "9"));
        assertEquals(PaymentState.SUCCESS, query("0", "9"));
        assertEquals(PaymentState.FAIL, query("0", "6"));
        assertEquals(PaymentState.SUBMITTING, query("0", "4"));
        assertEquals(PaymentState.SUBMITED, query("0", "A"));
        assertEquals(PaymentState.UNKNOWN, query("0", "3"));
    }

    @Test
    void queryPayWithNoPaymentRowsIsAnError() throws Exception {
        // A payment reply with record_num 0 raises an error containing 返回结果为空.
        Result r = run("CompanyQueryPayImpl", PAYMENT + reply("0_0000", records(14, row(14, "0", "S9", "1", "B1", "13", "0")))
                + reply("0_0000", "<record_num>0</record_num><field_num>27</field_num>"));
        assertTrue(r.error.getMessage().contains("返回结果为空"));
    }
}

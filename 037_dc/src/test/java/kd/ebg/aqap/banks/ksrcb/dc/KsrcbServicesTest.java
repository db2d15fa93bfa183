/*
 * Runs each KSRCB_DC service through ServiceRunner with a scripted request and canned replies,
 * then checks three things in the Result: the parsed items, the raised error, and the raw frames
 * in sent. The builders reply, ok, record and records produce the XML replies and the '|'-joined
 * record bodies the services parse. Batch files go through a temporary folder that is published as
 * the sftp.root system property before each test. The tests write a detail file under fetchFile
 * and read the uploaded batch file back from uploadFile.
 */
package kd.ebg.aqap.banks.ksrcb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of KSRCB_DC run the platform's way against the front-end stand-in (TCP,
 * GBK, a 10-digit byte length and "00" before each XML message); batch files go through the proxy's
 * SFTP folder stand-in.
 */
class KsrcbServicesTest {
    /**
     * Frame lengths, the detail file and the upload file are all checked in GBK bytes, so the
     * Chinese text counts as multi-byte.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * The field is not static and JUnit's default lifecycle is one instance per test, so each test
     * gets an empty folder.
     */
    @TempDir
    Path sftp;

    @BeforeEach
    void sftpFolder() {
        // The property is global, so it is set again before each test. The Files reads and writes
        // under sftp below assume the services resolve their folders from it.
        System.setProperty("sftp.root", sftp.toString());
    }

    /**
     * The request text holds key=value settings followed by the replies, each opened by a '---
     * reply' line, in the order the service sends its requests.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("KSRCB_DC", service, Request.parse(request));
    }

    /** A framed reply with that head code and body. */
    private static String reply(String succ, String code, String head, String body) {
        // Twelve zeros sit ahead of <ap>. ret_info is "info " plus the code, so the error tests
        // can look for it; E101 gives "info E101". The head argument is spliced in after ret_info.
        return "--- reply\n000000000000<ap><head><succ_flag>" + succ + "</succ_flag><ret_code>" + code + "</ret_code><ret_info>info "
                + code + "</ret_info>" + head + "</head><body>" + body + "</body></ap>\n";
    }

    private static String ok(String body) {
        // succ_flag "0" with ret_code "0000" is the accepted case in this file; refusals use
        // reply("1", ...).
        return reply("0", "0000", "", body);
    }

    /** One '|'-separated record of that width with the given fields set (index, value, index, value...). */
    private static String record(int width, Object... fields) {
        // Unset slots stay empty, so a record always has width-1 separators. For example,
        // record(3, 1, "x") gives "|x|". The arguments must alternate an Integer index and a
        // String value.
        String[] f = new String[width];
        Arrays.fill(f, "");
        for (int i = 0; i < fields.length; i += 2) {
            f[(Integer) fields[i]] = (String) fields[i + 1];
        }
        return String.join("|", f);
    }

    /**
     * Several records are joined with one more '|', so two 46-field records become a flat list of
     * 92 fields under field_num 46.
     */
    private static String records(int count, int width, String content) {
        return "<record_num>" + count + "</record_num><field_num>" + width + "</field_num><serial_record>" + content + "</serial_record>";
    }

    @Test
    void balanceReadsTheBooksAndUsableBalanceInAByteLengthFrame() throws Exception {
        // tr_acdt and tr_time in the head supply the balance time: 20261201 and 101530 become
        // 2026-12-01T10:15:30.
        Result r = run("BalanceImpl", "account=K1 CNY\n" + reply("0", "0000", "<tr_acdt>20261201</tr_acdt><tr_time>101530</tr_time>",
                "<cur_code>CNY</cur_code><balance>123456.78</balance><use_balance>120000.00</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("123456.78"), new BigDecimal("120000.00"), LocalDateTime.of(2026, 12, 1, 10, 15, 30)),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getBalanceDateTime()));
        String sent = r.sent.get(0);
        // The first ten characters hold the decimal GBK byte count of the rest of the frame.
        assertEquals(sent.substring(10).getBytes(GBK).length, Integer.parseInt(sent.substring(0, 10)));
        // After the length come "00" and the XML; a balance request carries tr_code 200108.
        assertTrue(sent.substring(10).startsWith("00<ap><head><tr_code>200108</tr_code>") && sent.contains("<acno>K1</acno>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", "account=K1 CNY\n" + reply("1", "E101", "", ""));
        // The message joins succ_flag and ret_code with '_' as "1_E101" and also carries ret_info.
        assertTrue(r.error.getMessage().contains("1_E101") && r.error.getMessage().contains("info E101"));
    }

    @Test
    void detailReadsInlineRecordsTakingTheSidesAmountAndTheKDMark() throws Exception {
        // Field 23 is the side and fields 43 and 44 are the debit and credit amounts; field 4
        // "093000" becomes 09:30. Field 34 "D9KD@rent" splits at "KD@" into detail seq D9 and
        // explanation rent.
        String debit = record(46, 0, "S1", 1, "K1", 2, "CNY", 3, "20261201", 4, "093000", 8, "OPP", 23, "D", 24, "1", 25, "99.50",
                34, "D9KD@rent", 43, "500.00", 44, "0");
        // Field 34 is empty here, so the explanation comes from field 35. The amount comes from
        // field 44 and the balance from field 25.
        String credit = record(46, 0, "S2", 1, "K1", 2, "CNY", 3, "20261201", 23, "C", 24, "1", 25, "899.50", 35, "note", 43, "0",
                44, "800.00");
        // startDate and endDate in ISO form go out as yyyyMMdd.
        Result r = run("DetailImpl", "account=K1 CNY\nstartDate=2026-11-30\nendDate=2026-12-01\n"
                + ok(records(2, 46, debit + "|" + credit)));
        assertNull(r.error);
        DetailInfo d = (DetailInfo) r.items.get(0);
        DetailInfo c = (DetailInfo) r.items.get(1);
        assertEquals(List.of(new BigDecimal("500.00"), "D9", "rent", "S1", LocalDateTime.of(2026, 12, 1, 9, 30)),
                List.of(d.getDebitAmount(), d.getPayBankDetailSeqID(), d.getExplanation(), d.getBankDetailNo(), d.getTransTime()));
        assertEquals(List.of(new BigDecimal("800.00"), "note", new BigDecimal("899.50")),
                List.of(c.getCreditAmount(), c.getExplanation(), c.getBalance()));
        assertTrue(r.sent.get(0).contains("<tr_code>200110</tr_code>")
                && r.sent.get(0).contains("<start_date>20261130</start_date><end_date>20261201</end_date>"));
    }

    @Test
    void detailDownloadsTheNamedFileAndIsEmptyWithoutRecords() throws Exception {
        // When file_flag is 1 in the head, the body names a file instead of carrying
        // serial_record. D1.txt is written in GBK so that the Chinese field 35 must read back
        // intact.
        Files.createDirectories(sftp.resolve("fetchFile"));
        Files.writeString(sftp.resolve("fetchFile/D1.txt"), record(45, 0, "S9", 3, "20261130", 23, "C", 25, "10", 44, "10", 35, "来账"), GBK);
        Result file = run("DetailImpl", "account=K1 CNY\n" + reply("0", "0000", "<file_flag>1</file_flag>",
                "<record_num>1</record_num><field_num>45</field_num><file_name>D1.txt</file_name>"));
        assertEquals("来账", ((DetailInfo) file.items.get(0)).getExplanation());
        // record_num 0 yields no items and no error.
        Result none = run("DetailImpl", "account=K1 CNY\n" + ok("<record_num>0</record_num>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
    }

    /**
     * Every payment shares batch B1 and the receiver details; incomeAccNo is R plus n, and
     * submitSuccessTime fixes the date used by the queries.
     */
    private static String payment(int n, String detailSeq, String amount) {
        String p = "payment." + n + ".";
        return p + "bankBatchSeqID=B1\n" + p + "bankDetailSeqID=" + detailSeq + "\n" + p + "subBizType=pay\n" + p + "accNo=K1\n"
                + p + "accName=付款方\n" + p + "currency=CNY\n" + p + "incomeAccNo=R" + n + "\n" + p + "incomeAccName=收款方\n"
                + p + "incomeCnaps=313305200017\n" + p + "incomeBankName=某行\n" + p + "amount=" + amount + "\n"
                + p + "explanation=货款\n" + p + "submitSuccessTime=2026-12-01T10:00:00\n";
    }

    private static PaymentInfo paid(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void companyPayIsSubmittedWithTheKDMarkInThePurpose() throws Exception {
        // The addKDFlag property prefixes the purpose with the detail seq and "KD@", giving
        // D1KD@货款, and sets kdFlagID to D1. urgent=true becomes urgency_flag 1.
        Result r = run("CompanyPayImpl", "property.ksrcb_dc_isAddKDFlagToPay=addKDFlag\n" + payment(1, "D1", "500.00")
                + "payment.1.urgent=true\n" + ok(""));
        assertEquals(PaymentState.SUBMITED, paid(r, 0).getState());
        assertEquals("D1", paid(r, 0).getKdFlagID());
        String sent = r.sent.get(0);
        // tr_code 300001 is sent, and cert_no carries the batch seq B1.
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<cert_no>B1</cert_no>") && sent.contains("<amt>500.00</amt>"));
        assertTrue(sent.contains("<bank_flag>1</bank_flag><urgency_flag>1</urgency_flag><area_flag>1</area_flag><purpose>D1KD@货款</purpose>"));
    }

    @Test
    void companyPayRefusedIsUnknownAndUnmarked() throws Exception {
        // Without the property the purpose goes out plain, and a refused submission leaves the
        // state UNKNOWN rather than FAIL.
        Result r = run("CompanyPayImpl", payment(1, "D1", "500.00") + reply("1", "E9", "", ""));
        assertEquals(PaymentState.UNKNOWN, paid(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<purpose>货款</purpose>"));
    }

    /**
     * Sends one payment of amount 1 with any extra settings, followed by the given reply.
     */
    private static PaymentInfo companyQuery(String extra, String reply) throws Exception {
        return paid(run("CompanyQueryPayImpl", payment(1, "D1", "1") + extra + reply), 0);
    }

    @Test
    void companyQueryMapsTheBanksStates() throws Exception {
        // stat 9 maps to SUCCESS. The query sends tr_code 200205, cert_no B1, an empty req_no and
        // tr_acdt taken from submitSuccessTime.
        Result r = run("CompanyQueryPayImpl", payment(1, "D1", "1") + ok("<stat>9</stat>"));
        assertEquals(PaymentState.SUCCESS, paid(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<tr_code>200205</tr_code>") && r.sent.get(0).contains("<cert_no>B1</cert_no><req_no /><tr_acdt>20261201</tr_acdt>"));
        // stat 7 maps to FAIL with error_info in the bank message, A maps to SUBMITED, and an
        // unlisted X maps to UNKNOWN. A refused reply is UNKNOWN even when it carries stat 9.
        PaymentInfo failed = companyQuery("", ok("<stat>7</stat><error_info>户名不符</error_info>"));
        assertEquals(PaymentState.FAIL, failed.getState());
        assertTrue(failed.getBankMsg().contains("户名不符"));
        assertEquals(PaymentState.SUBMITED, companyQuery("", ok("<stat>A</stat>")).getState());
        assertEquals(PaymentState.UNKNOWN, companyQuery("", ok("<stat>X</stat>")).getState());
        assertEquals(PaymentState.UNKNOWN, companyQuery("", reply("1", "E1", "", "<stat>9</stat>")).getState());
    }

    @Test
    void companyQueryTakesTheTestServersDate() throws Exception {
        // bank.time_for_test replaces the tr_acdt that submitSuccessTime would give.
        Result r = run("CompanyQueryPayImpl", "bank.time_for_test=20250101\n" + payment(1, "D1", "1") + ok("<stat>9</stat>"));
        assertTrue(r.sent.get(0).contains("<tr_acdt>20250101</tr_acdt>"));
    }

    @Test
    void batchPayUploadsTheFileAndSendsTheTruncatedTotal() throws Exception {
        // 100.005 plus 200.50 is 300.505, and the request sends 300.50, dropping the third
        // decimal.
        Result r = run("BatchPayImpl", "property.ksrcb_dc_isAddKDFlagToPay=addKDFlag\n" + payment(1, "D1", "100.005")
                + payment(2, "D2", "200.50") + ok(""));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), List.of(paid(r, 0).getState(), paid(r, 1).getState()));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300006</tr_code>") && sent.contains("<req_no>B1</req_no>") && sent.contains("<file_flag>1</file_flag>"));
        assertTrue(sent.contains("<amt>300.50</amt><count>2</count>") && sent.contains("<file_name>B1.dat</file_name>"));
        // The file is named after batch B1. Index 2 holds the second payment, so one line precedes
        // the payment rows.
        List<String> lines = Files.readAllLines(sftp.resolve("uploadFile/B1.dat"), GBK);
        assertEquals(3, lines.size());
        // Each row starts with '|'. In this batch file the KD mark uses the batch seq B1, not the
        // detail seq.
        assertTrue(lines.get(2).startsWith("|D2|R2|CNY|收款方||200.50|0|||313305200017|某行|1|1|0|B1KD@货款|"));
    }

    /**
     * Two-field records pair a bank serial with a batch number; B1 maps to serial 900010.
     */
    private static final String SUMMARY = ok(records(2, 2, "900009|B0|900010|B1"));

    @Test
    void batchQueryFindsTheBatchSerialThenReadsEachPaymentsState() throws Exception {
        // In these 27-field rows, field 4 is the detail seq, field 25 the state and field 26 the
        // message. State 9 maps to SUCCESS, 6 to FAIL and 0 to SUBMITED.
        String rows = record(27, 4, "D1", 25, "9") + "|" + record(27, 4, "D2", 25, "6", 26, "余额不足") + "|" + record(27, 4, "D3", 25, "0");
        Result r = run("QueryBatchPayImpl", payment(1, "D1", "1") + payment(2, "D2", "2") + payment(3, "D3", "3")
                + SUMMARY + ok(records(3, 27, rows)));
        assertNull(r.error);
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL, PaymentState.SUBMITED),
                r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList()));
        assertEquals("余额不足", paid(r, 1).getBankMsg());
        // The first request asks for the submit day as both start and end date. The second request
        // passes the serial found for B1 with the batch number.
        assertTrue(r.sent.get(0).contains("<tr_code>200112</tr_code>") && r.sent.get(0).contains("<start_date>20261201</start_date><end_date>20261201</end_date>"));
        assertTrue(r.sent.get(1).contains("<tr_code>200202</tr_code>") && r.sent.get(1).contains("<serial_no>900010</serial_no><batch_no>B1</batch_no>"));
    }

    @Test
    void batchQueryWithoutTheBatchIsUnknownAndWithoutRecordsFails() throws Exception {
        // With B1 absent from the summary, the state is UNKNOWN and no detail request is sent.
        Result missing = run("QueryBatchPayImpl", payment(1, "D1", "1") + ok(records(1, 2, "900009|B0")));
        assertEquals(PaymentState.UNKNOWN, paid(missing, 0).getState());
        assertEquals(1, missing.sent.size());
        // An empty summary raises an error rather than marking the payments.
        Result empty = run("QueryBatchPayImpl", payment(1, "D1", "1") + ok("<record_num>0</record_num>"));
        assertTrue(empty.error.getMessage().contains("本次查询返回记录为空"));
    }
}

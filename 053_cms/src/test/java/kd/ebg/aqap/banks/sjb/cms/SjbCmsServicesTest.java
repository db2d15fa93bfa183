/*
 * Runs each SJB_CMS service through ServiceRunner with a parsed request text whose trailing reply
 * section scripts what the bank front end returns. Each test then checks the items produced, the
 * error raised and the messages sent. Helpers build framed replies, record lists with a header row
 * and 45-field statement lines, so each test states only the fields it cares about. The tests
 * cover balances, statements, company, allocation and salary payments with their queries, and the
 * routing of payments to implementations.
 */
package kd.ebg.aqap.banks.sjb.cms;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SJB_CMS, run the platform's way against the front-end stand-in (TCP, GBK). */
class SjbCmsServicesTest {
    /**
     * One pay-type payment in the key=value form that Request.parse reads. Its packageId P1
     * reappears as req_no, cert_no and batch_no in the messages sent.
     */
    private static final String PAYMENT = "payment.1.packageId=P1\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313100000013\n"
            + "payment.1.amount=12.30\npayment.1.explanation=rent\npayment.1.submitSuccessTime=2026-12-01 09:00:00\n";

    /**
     * JUnit supplies a fresh temporary directory for each test; tests that read or write bank
     * files point the sftp.root system property at it.
     */
    @TempDir
    Path sftp;

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SJB_CMS", service, Request.parse(request));
    }

    /** A reply framed as the front-end sends it: the length field and "00" (skipped), then the XML. */
    private static String reply(String code, String info, String fileFlag, String body) {
        // A code such as 1_E101 is split at the underscore into succ_flag 1 and ret_code E101, the
        // two parts the code under test compares as one value like 0_0000.
        String[] c = code.split("_");
        return "--- reply\n100       00<ap><head><succ_flag>" + c[0] + "</succ_flag><ret_code>" + c[1] + "</ret_code><ret_info>" + info
                + "</ret_info><tr_acdt>20261212</tr_acdt><tr_time>093000</tr_time><file_flag>" + fileFlag + "</file_flag></head><body>"
                + body + "</body></ap>\n";
    }

    private static String ok(String body) {
        return reply("0_0000", "ok", "0", body);
    }

    private static String records(int fieldNum, String... rows) {
        // record_num leaves out the header row, so records(5, header, a, b) announces 2 records.
        return "<record_num>" + (rows.length - 1) + "</record_num><field_num>" + fieldNum + "</field_num><serial_record>"
                + String.join("", rows) + "</serial_record>";
    }

    /** A statement line of 45 fields: date, time, serial, direction, amounts by column, summary. */
    private static String line(String date, String serial, String flag, String pay, String rcv) {
        // A few columns are filled and the rest left empty, so the line keeps exactly 45 fields
        // and ends in a separator.
        String[] f = new String[45];
        Arrays.fill(f, "");
        f[1] = "A1"; f[2] = "CNY"; f[3] = date; f[4] = "101112"; f[5] = serial; f[8] = "O1"; f[23] = flag;
        f[24] = "9.99"; f[25] = "100.00"; f[34] = "goods"; f[43] = pay; f[44] = rcv;
        return String.join("|", f) + "|";
    }

    private static PaymentState state(Result r, int i) {
        return ((PaymentInfo) r.items.get(i)).getState();
    }

    @Test
    void todayBalanceIsTimedByTheBanksHead() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n" + ok("<balance>8000.00</balance><use_balance>7500.50</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("7500.50"), b.getAvailableBalance());
        // The balance time comes from the reply head's tr_acdt and tr_time, so 093000 gives 9:30
        // rather than the time of the run.
        assertEquals(LocalDateTime.of(2026, 12, 12, 9, 30), b.getBalanceDateTime());
        String sent = r.sent.get(0);
        // The first 10 characters are a space-padded length. It must equal the GBK byte count of
        // everything after them, including the leading 00.
        assertEquals(Integer.parseInt(sent.substring(0, 10).trim()), sent.substring(10).getBytes(Charset.forName("GBK")).length);
        assertTrue(sent.substring(10).startsWith("00<ap><head><tr_code>200108</tr_code>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("1_E101", "no such account", "0", ""));
        // A non-zero succ_flag makes the balance service throw, and the message carries the bank's
        // ret_info.
        assertTrue(r.error.getMessage().contains("no such account"));
    }

    @Test
    void hisBalanceGivesOneBalancePerDay() throws Exception {
        Result r = run("HisBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + ok(records(3, "BAL|CUR|DATE|", "1000.00|CNY|26.12.01|", "1200.00|CNY|26.12.02|")));
        // Two data rows give two balances. The DATE column's two-digit-year, dot-separated form
        // becomes midnight of that day.
        assertEquals(2, r.items.size());
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("1200.00"), second.getCurrentBalance());
        assertEquals(LocalDateTime.of(2026, 12, 2, 0, 0), second.getBalanceDateTime());
        assertTrue(r.sent.get(0).contains("<tr_code>200501</tr_code>") && r.sent.get(0).contains("<begin_date>20261201</begin_date>"));
    }

    @Test
    void detailTakesAmountsFromTheDirectionsColumn() throws Exception {
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + ok(records(45, line("F3", "F5", "F23", "F43", "F44"), line("20261201", "S1_1", "D", "30.00", "0"),
                        line("20261202", "S2", "C", "0", "5.50"))));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("30.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("5.50"), credit.getCreditAmount());
        // The serial S1_1 is stored as S1, so the part after the underscore is dropped.
        assertTrue(debit.getJsonMap().contains("\"serialNo\":\"S1\""));
        assertTrue(r.sent.get(0).contains("<tr_code>200110</tr_code>") && r.sent.get(0).contains("<end_date>20261202</end_date>"));
    }

    @Test
    void detailReadsTheBanksFileAndAnEmptyReply() throws Exception {
        System.setProperty("sftp.root", sftp.toString());
        Files.createDirectories(sftp.resolve("fetchFile"));
        // With file_flag 1 the records are read from the file named by the reply's file_name under
        // fetchFile in sftp.root, instead of from serial_record.
        Files.write(sftp.resolve("fetchFile").resolve("D1.txt"),
                (line("F3", "F5", "F23", "F43", "F44") + line("20261201", "S1", "C", "0", "7.00")).getBytes("GBK"));
        Result file = run("DetailImpl", "account=A1 CNY\n"
                + reply("0_0000", "ok", "1", "<record_num>1</record_num><field_num>45</field_num><file_name>D1.txt</file_name>"));
        assertEquals(new BigDecimal("7.00"), ((DetailInfo) file.items.get(0)).getCreditAmount());
        // A record_num of 0 yields no details.
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + ok("<record_num>0</record_num>")).items.isEmpty());
    }

    @Test
    void companyPayIsSubmittedUnderItsPackage() throws Exception {
        Result r = run("CompanyPayImpl", PAYMENT + ok(""));
        assertEquals(PaymentState.SUBMITED, state(r, 0));
        String sent = r.sent.get(0);
        // packageId P1 serves as both the request number and the certificate number, and the
        // amount goes out unchanged as 12.30.
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<req_no>P1</req_no>") && sent.contains("<cert_no>P1</cert_no>")
                && sent.contains("<rcv_bank_no>313100000013</rcv_bank_no>") && sent.contains("<amt>12.30</amt>"));
    }

    @Test
    void companyQueryMapsTheBanksStates() throws Exception {
        Result r = run("CompanyQueryPayImpl", PAYMENT + ok("<stat>9</stat>"));
        assertEquals(PaymentState.SUCCESS, state(r, 0));
        // The query is dated by the payment's submitSuccessTime rather than the run date, and its
        // tr_acdt sits directly before the empty cms_corp_no.
        assertTrue(r.sent.get(0).contains("<tr_code>200205</tr_code>") && r.sent.get(0).contains("<cert_no>P1</cert_no>")
                && r.sent.get(0).contains("<tr_acdt>20261201</tr_acdt><cms_corp_no />"));
        // stat 9 maps to SUCCESS, 6 to FAIL, C to SUBMITED and an unrecognised Z to UNKNOWN. A
        // failed head gives UNKNOWN even when stat says 9.
        assertEquals(PaymentState.FAIL, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>6</stat>")), 0));
        assertEquals(PaymentState.SUBMITED, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>C</stat>")), 0));
        assertEquals(PaymentState.UNKNOWN, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>Z</stat>")), 0));
        assertEquals(PaymentState.UNKNOWN, state(run("CompanyQueryPayImpl", PAYMENT + reply("1_E900", "busy", "0", "<stat>9</stat>")), 0));
    }

    @Test
    void allocationRefusedByTheBankIsLeftUnknownAndNeedsItsUse() throws Exception {
        String allocation = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_capital_allocation");
        Result r = run("AllocationPayImpl", allocation + "payment.1.useCN=资金下拨\n" + reply("1_E101", "account frozen", "0", ""));
        // A refused allocation stays UNKNOWN rather than FAIL, and the message carries trade
        // 300216 with transtype 1.
        assertEquals(PaymentState.UNKNOWN, state(r, 0));
        assertTrue(r.sent.get(0).contains("<tr_code>300216</tr_code>") && r.sent.get(0).contains("<transtype>1</transtype>"));
        Result noUse = run("AllocationPayImpl", allocation + ok(""));
        // Without useCN the service fails before sending anything.
        assertTrue(noUse.error.getMessage().contains("用途不能为空"));
        assertTrue(noUse.sent.isEmpty());
    }

    @Test
    void allocationQueryReadsTheFailure() throws Exception {
        Result r = run("AllocationQueryPayImpl", PAYMENT + ok("<stat>1</stat><error_info>no funds</error_info>"));
        // stat 1 is a failure, and its error_info becomes the payment's bank message.
        assertEquals(PaymentState.FAIL, state(r, 0));
        assertEquals("no funds", ((PaymentInfo) r.items.get(0)).getBankMsg());
    }

    /**
     * Adds a second payment under the same packageId P1, so both travel in one salary batch; only
     * payment 1 carries the salary sub-business type.
     */
    private static final String SALARY = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")
            + "payment.2.packageId=P1\npayment.2.bankDetailSeqID=D2\npayment.2.accNo=A1\npayment.2.currency=CNY\n"
            + "payment.2.incomeAccNo=R2\npayment.2.incomeAccName=Worker\npayment.2.amount=0.20\npayment.2.explanation=wage\n"
            + "payment.2.submitSuccessTime=2026-12-01 09:00:00\n";

    @Test
    void salaryUploadsTheBatchFileItNames() throws Exception {
        System.setProperty("sftp.root", sftp.toString());
        Result r = run("SalaryPayImpl", SALARY + ok(""));
        // The batch amount is the sum 12.30 + 0.20 = 12.50, and the file is named after the
        // package as P1.txt.
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), List.of(state(r, 0), state(r, 1)));
        assertTrue(r.sent.get(0).contains("<tr_code>300002</tr_code>") && r.sent.get(0).contains("<amt>12.50</amt>")
                && r.sent.get(0).contains("<file_name>P1.txt</file_name>"));
        // Each payment contributes account|currency|name||amount|explanation|, joined in request
        // order with no line break and written in GBK under uploadFile.
        assertEquals("R1|CNY|Receiver||12.30|rent|R2|CNY|Worker||0.20|wage|",
                Files.readString(sftp.resolve("uploadFile").resolve("P1.txt"), Charset.forName("GBK")));
    }

    @Test
    void salaryQueryMatchesRecordsByPayeeAndAmount() throws Exception {
        Result r = run("SalaryQueryPayImpl", SALARY + ok(records(5, "ACNO|NAME|AMT|STAT|INFO|", "R2|Worker|0.20|7|account closed|",
                "R1|Receiver|12.30|9||")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), List.of(state(r, 0), state(r, 1)));
        assertEquals("account closed", ((PaymentInfo) r.items.get(1)).getBankMsg());
        assertTrue(r.sent.get(0).contains("<tr_code>200201</tr_code>") && r.sent.get(0).contains("<batch_no>P1</batch_no>"));
        Result missing = run("SalaryQueryPayImpl", SALARY + ok(records(5, "ACNO|NAME|AMT|STAT|INFO|", "R1|Receiver|12.30|9||")));
        // The second payment has no row in this reply and is left UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, state(missing, 1));
    }

    @Test
    void pretreatmentRoutesAllocationSalaryAndPayments() throws Exception {
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay_for_capital_allocation\npayment.1.accNo=A1\n"
                + "payment.2.subBizType=pay_for_salary\npayment.2.accNo=A1\npayment.3.subBizType=pay\npayment.3.accNo=A1\n");
        String pkg = "kd.ebg.aqap.banks.sjb.cms.services.payment.";
        assertEquals(List.of(pkg + "allocation.AllocationPayImpl", pkg + "salary.SalaryPayImpl", pkg + "company.CompanyPayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // An unsupported sub-business type is rejected with an error that names it.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_linkPay\npayment.1.accNo=A1\n").error.getMessage().contains("pay_for_linkPay"));
    }
}

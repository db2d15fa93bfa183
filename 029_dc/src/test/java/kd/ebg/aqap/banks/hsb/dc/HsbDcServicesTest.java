/*
 * Drives each HSB_DC service through ServiceRunner with a request of key=value lines followed by a
 * scripted bank reply. Each test then checks the returned items, errors and the messages captured
 * in r.sent. Helper builders produce the reply frame, 37-field statement lines and payment
 * fixtures, so each test states only the fields it asserts. Tests that touch files point the
 * sftp.root system property at a JUnit temporary directory, where the upload and download folders
 * are read and written.
 */
package kd.ebg.aqap.banks.hsb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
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

/** Each registered service of HSB_DC, run the platform's way against the front-end stand-in. */
class HsbDcServicesTest {
    /**
     * One company payment of 12.30. Its detail sequence id D1 becomes cert_no, and its submit time
     * gives the query date in yyyyMMdd form.
     */
    private static final String PAYMENT = "bank.CORP_NO=C001\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313100000013\n"
            + "payment.1.amount=12.30\npayment.1.explanation=rent\npayment.1.submitSuccessTime=2026-12-01 09:00:00\n";

    @TempDir
    Path sftp;

    /**
     * Runs the named service class of HSB_DC on the parsed request text, including its --- reply
     * section.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HSB_DC", service, Request.parse(request));
    }

    /**
     * The code is split on the underscore into succ_flag and ret_code, so 1_E101 gives succ_flag 1
     * and ret_code E101. The ten-digit prefix before <ap> is a fixed literal.
     */
    private static String reply(String code, String info, String fileFlag, String body) {
        String[] c = code.split("_");
        return "--- reply\n0000000100<ap><head><succ_flag>" + c[0] + "</succ_flag><ret_code>" + c[1] + "</ret_code><ret_info>" + info
                + "</ret_info><file_flag>" + fileFlag + "</file_flag></head><body>" + body + "</body></ap>\n";
    }

    private static String ok(String body) {
        // A success reply with succ_flag 0, ret_code 0000 and file_flag 0, so records are read
        // from the body rather than from a file.
        return reply("0_0000", "ok", "0", body);
    }

    /** A statement line of 37 fields: account, date, serial, counterparty, direction, amount, balance, summary. */
    private static String line(String acno, String date, String serial, String flag, String amt) {
        // Using 37 empty slots means every unset field still gets its separator; String.join plus
        // the trailing bar gives 37 values, each followed by |.
        String[] f = new String[37];
        Arrays.fill(f, "");
        f[1] = acno; f[2] = "CNY"; f[3] = date; f[5] = serial; f[8] = "O1"; f[10] = "Other"; f[11] = "Bank X";
        f[23] = flag; f[24] = amt; f[25] = "100.00"; f[34] = "goods";
        return String.join("|", f) + "|";
    }

    /**
     * A header row with placeholder words where the data go; the detail service has to pass over
     * it as row 0.
     */
    private static final String HEADER = line("ACNO", "DATE", "SERIAL", "FLAG", "AMT");

    private static PaymentState state(Result r) {
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void todayBalanceReadsTheAccountsBalances() throws Exception {
        Result r = run("TodayBalanceImpl", "bank.CORP_NO=C001\naccount=A1 CNY\n"
                + ok("<acno>A1</acno><balance>5000.25</balance><use_balance>4800</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("5000.25"), b.getCurrentBalance());
        assertEquals(new BigDecimal("4800"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // After the ten-digit length, the message must begin with 00<ap> and carry trade code
        // 200108 and the corporate number from bank.CORP_NO.
        assertTrue(sent.substring(10).startsWith("00<ap>") && sent.contains("<tr_code>200108</tr_code><cms_corp_no>C001</cms_corp_no>"));
        // The prefix counts GBK bytes, not characters, of everything after it, so each Chinese
        // character would count as two.
        assertEquals(Integer.parseInt(sent.substring(0, 10)), sent.substring(10).getBytes(Charset.forName("GBK")).length);
    }

    @Test
    void todayBalanceRaisesTheBanksErrorAndAnotherAccount() throws Exception {
        Result error = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("1_E101", "no such account", "0", ""));
        // A failed header surfaces as an error naming both succ_flag_ret_code and ret_info.
        assertTrue(error.error.getMessage().contains("1_E101") && error.error.getMessage().contains("no such account"));
        Result other = run("TodayBalanceImpl", "account=A1 CNY\n" + ok("<acno>A9</acno><balance>1</balance>"));
        // A reply for account A9 when A1 was asked for is rejected with the account-mismatch
        // message.
        assertTrue(other.error.getMessage().contains("不一致"));
    }

    @Test
    void detailReadsTheRecordsAfterTheHeaderAndDropsOtherAccounts() throws Exception {
        // Three records follow the header: an A1 debit, an A9 debit and an A1 credit; the A9
        // record must be dropped.
        String records = HEADER + line("A1", "20261201", "S1", "D", "30.00") + line("A9", "20261201", "S9", "D", "1")
                + line("A1", "20261202", "S2", "C", "5.50");
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + ok("<record_num>3</record_num><field_num>37</field_num><serial_record>" + records + "</serial_record>"));
        assertNull(r.error);
        // Two items survive in reply order, so the debit comes first and the credit second.
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("30.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("5.50"), credit.getCreditAmount());
        assertEquals("S2", credit.getBankDetailNo());
        // The request carries trade code 200110 and the start date in yyyyMMdd form.
        assertTrue(r.sent.get(0).contains("<tr_code>200110</tr_code>") && r.sent.get(0).contains("<start_date>20261201</start_date>"));
    }

    @Test
    void detailTakesTheBanksFileWhenFileFlagIsOne() throws Exception {
        // Points the proxy root at the temp directory so the download reads the file written
        // below.
        System.setProperty("sftp.root", sftp.toString());
        Files.createDirectories(sftp.resolve("fetchFile"));
        // The bank's file is written in GBK, matching DetailFileDownLoad, with the header row
        // first.
        Files.write(sftp.resolve("fetchFile").resolve("D20261201.txt"),
                (HEADER + line("A1", "20261201", "S1", "C", "7.00")).getBytes("GBK"));
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-01\n"
                + reply("0_0000", "ok", "1", "<record_num>1</record_num><field_num>37</field_num><file_name>D20261201.txt</file_name>"));
        assertNull(r.error);
        assertEquals(new BigDecimal("7.00"), ((DetailInfo) r.items.get(0)).getCreditAmount());
        // An unexpected file_flag of 9 ends in an error that names file_flag.
        Result bad = run("DetailImpl", "account=A1 CNY\n" + reply("0_0000", "ok", "9", "<record_num>1</record_num><field_num>37</field_num>"));
        assertTrue(bad.error.getMessage().contains("file_flag"));
    }

    @Test
    void companyPayIsSubmittedUnderItsCertificateNumber() throws Exception {
        // An accepted 300001 leaves the payment SUBMITED; only the query decides its final
        // outcome.
        Result r = run("CompanyPayImpl", PAYMENT + ok(""));
        assertEquals(PaymentState.SUBMITED, state(r));
        String sent = r.sent.get(0);
        // cert_no carries the detail sequence id, rcv_bank_no the receiver's CNAPS code and amt
        // the amount exactly as given.
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<cert_no>D1</cert_no>")
                && sent.contains("<rcv_bank_no>313100000013</rcv_bank_no>") && sent.contains("<amt>12.30</amt>"));
    }

    @Test
    void allocationRefusedByTheBankIsLeftUnknown() throws Exception {
        // A refusal in the header does not fail the payment: it stays UNKNOWN, with ret_info kept
        // as the bank message.
        Result r = run("AllocationPayImpl", PAYMENT + reply("1_E101", "account frozen", "0", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("account frozen", p.getBankMsg());
        // Allocation uses trade 300216 and sends the receiver account as rcv_acno.
        assertTrue(r.sent.get(0).contains("<tr_code>300216</tr_code>") && r.sent.get(0).contains("<rcv_acno>R1</rcv_acno>"));
    }

    @Test
    void companyQueryMapsTheBanksStates() throws Exception {
        // stat 9 maps to SUCCESS, and the same run checks that tr_acdt is the last body element.
        Result r = run("CompanyQueryPayImpl", PAYMENT + ok("<stat>9</stat>"));
        assertEquals(PaymentState.SUCCESS, state(r));
        assertTrue(r.sent.get(0).contains("<tr_code>200205</tr_code>") && r.sent.get(0).contains("<tr_acdt>20261201</tr_acdt></body>"));
        // stat 7 gives FAIL, A gives SUBMITED and an unmapped X gives UNKNOWN.
        assertEquals(PaymentState.FAIL, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>7</stat><error_info>closed</error_info>"))));
        assertEquals(PaymentState.SUBMITED, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>A</stat>"))));
        assertEquals(PaymentState.UNKNOWN, state(run("CompanyQueryPayImpl", PAYMENT + ok("<stat>X</stat>"))));
        // A failed header leaves the payment UNKNOWN even though the body says stat 9, because the
        // body is read only on success.
        assertEquals(PaymentState.UNKNOWN, state(run("CompanyQueryPayImpl", PAYMENT + reply("1_E900", "busy", "0", "<stat>9</stat>"))));
    }

    @Test
    void allocationQueryReadsTheFailure() throws Exception {
        // stat 6 gives FAIL, and error_info becomes the bank message.
        Result r = run("AllocationQueryPayImpl", PAYMENT + ok("<stat>6</stat><error_info>no funds</error_info>"));
        assertEquals(PaymentState.FAIL, state(r));
        assertEquals("no funds", ((PaymentInfo) r.items.get(0)).getBankMsg());
    }

    /**
     * Turns payment 1 into a salary payment and adds payment 2 of 7.70 in the same batch B1, so
     * the batch totals 20.00.
     */
    private static final String SALARY = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")
            + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\npayment.2.subBizType=pay_for_salary\npayment.2.accNo=A1\n"
            + "payment.2.accName=Payer\npayment.2.currency=CNY\npayment.2.incomeAccNo=R2\npayment.2.incomeAccName=Other\n"
            + "payment.2.amount=7.70\npayment.2.explanation=rent\npayment.2.submitSuccessTime=2026-12-01 09:00:00\n";

    @Test
    void salaryBatchGoesOnceWithTheFileOfAllItsLines() throws Exception {
        // The upload writes into uploadFile under this temp root, and the file is read back from
        // there below.
        System.setProperty("sftp.root", sftp.toString());
        Result r = run("SalaryPayImpl", SALARY + ok(""));
        assertEquals(PaymentState.SUBMITED, state(r));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        // Both payments go out in one 300002 request, and both come back SUBMITED.
        assertEquals(1, r.sent.size());
        assertTrue(r.sent.get(0).contains("<tr_code>300002</tr_code>") && r.sent.get(0).contains("<file_flag>1</file_flag>")
                && r.sent.get(0).contains("<amt>20.00</amt><count>2</count><purpose>rent</purpose><file_name>B1.txt</file_name>"));
        // Each payment becomes one GBK line ending in CRLF, in list order.
        assertEquals("D1|R1|CNY|Receiver|12.30|rent|\r\nD2|R2|CNY|Other|7.70|rent|\r\n",
                Files.readString(sftp.resolve("uploadFile").resolve("B1.txt"), Charset.forName("GBK")));
    }

    @Test
    void salaryQueryAsksForTheBatchOnceAndFindsEachPaymentByItsSequence() throws Exception {
        // Rows have six fields: first the name row, then D2 succeeding with stat 9 and an empty
        // error, then D1 failing with stat 1.
        String rows = "SEQ|ACNO|NAME|AMT|STAT|INFO|D2|R2|Other|7.70|9||D1|R1|Receiver|12.30|1|account closed|";
        Result r = run("SalaryQueryPayImpl", SALARY + ok("<record_num>2</record_num><field_num>6</field_num><serial_record>" + rows + "</serial_record>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        // D1 is found by its sequence id even though it is listed second, and stat 1 makes it FAIL
        // with its error text.
        assertEquals(PaymentState.FAIL, p.getState());
        assertEquals("account closed", p.getBankMsg());
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(1)).getState());
        // One 200201 request covers the whole batch, keyed by batch_no B1.
        assertEquals(1, r.sent.size());
        assertTrue(r.sent.get(0).contains("<tr_code>200201</tr_code>") && r.sent.get(0).contains("<batch_no>B1</batch_no>"));
        // With no records the payment is never matched and keeps the UNKNOWN set before the loop.
        Result none = run("SalaryQueryPayImpl", PAYMENT + ok("<record_num>0</record_num><field_num>6</field_num><serial_record></serial_record>"));
        assertEquals(PaymentState.UNKNOWN, state(none));
    }

    @Test
    void pretreatmentRoutesAllocationTransfersSalaryAndCompanyPayments() throws Exception {
        // Five payments, each routed by subBizType and, for plain pay, also by useCN.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay_for_capital_allocation\npayment.1.accNo=A1\n"
                + "payment.2.subBizType=pay\npayment.2.accNo=A1\npayment.2.useCN=上划\n"
                + "payment.3.subBizType=pay\npayment.3.accNo=A1\npayment.3.useCN=工资\n"
                + "payment.4.subBizType=pay_for_salary\npayment.4.accNo=A1\npayment.5.subBizType=pay\npayment.5.accNo=A1\n");
        String pkg = "kd.ebg.aqap.banks.hsb.dc.service.payment.";
        // Capital allocation and pay with useCN 上划 go to AllocationPayImpl. Pay with useCN 工资 and
        // pay_for_salary go to SalaryPayImpl. The remaining plain pay goes to CompanyPayImpl.
        assertEquals(List.of(pkg + "allocation.AllocationPayImpl", pkg + "allocation.AllocationPayImpl", pkg + "individual.salary.SalaryPayImpl",
                        pkg + "individual.salary.SalaryPayImpl", pkg + "company.CompanyPayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // A plain pay flagged individual is rejected with an error whose message contains pay.
        Result individual = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.individual=true\n");
        assertTrue(individual.error.getMessage().contains("pay"));
    }
}

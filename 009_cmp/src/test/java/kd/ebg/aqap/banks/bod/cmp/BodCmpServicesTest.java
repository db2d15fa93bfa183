package kd.ebg.aqap.banks.bod.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

/** Each registered service of BOD_CMP, run the platform's way against the front-end stand-in. */
class BodCmpServicesTest {
    @TempDir
    static Path sftp;

    @BeforeAll
    static void sftpFolder() {
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BOD_CMP", service, Request.parse("bank.CORP_NO=C001\n" + request));
    }

    /** A reply framed as the bank sends it: 10-digit byte length, "00", the XML. */
    private static String reply(String succFlag, String head, String body) {
        String xml = "00<ap><head><succ_flag>" + succFlag + "</succ_flag><ret_code>0000</ret_code><ret_info>info</ret_info>"
                + head + "</head><body>" + body + "</body></ap>";
        return "--- reply\n" + String.format("%010d", xml.getBytes(StandardCharsets.UTF_8).length) + xml + "\n";
    }

    /** The header row and then each record, fieldNum fields apiece, values set at the offsets given. */
    private static String records(int fieldNum, Object[]... rows) {
        StringBuilder data = new StringBuilder("h|".repeat(fieldNum));
        for (Object[] row : rows) {
            String[] fields = new String[fieldNum];
            Arrays.fill(fields, "");
            for (int i = 0; i < row.length; i += 2) {
                fields[(Integer) row[i]] = (String) row[i + 1];
            }
            data.append(String.join("|", fields)).append('|');
        }
        return "<record_num>" + rows.length + "</record_num><field_num>" + fieldNum + "</field_num><serial_record>" + data + "</serial_record>";
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceReadsTheAccountsBalancesAndRaisesTheBanksError() throws Exception {
        Result r = run("TodayBalanceImpl", "account=600001 CNY\n" + reply("0", "",
                "<acno>600001</acno><cur_code>CNY</cur_code><balance>1234.56</balance><use_balance>1200.00</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1234.56"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1200.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        assertTrue(sent.matches("(?s)\\d{10}00<ap><head><tr_code>200108</tr_code><cms_corp_no>C001</cms_corp_no>.*"), sent);
        assertTrue(sent.contains("<body><acno>600001</acno><cur_code>CNY</cur_code></body>"));

        String error = "--- reply\n000000010000<ap><head><ret_code>E102</ret_code><ret_info>no such account</ret_info></head></ap>\n";
        Result failed = run("TodayBalanceImpl", "account=600001 CNY\n" + error);
        assertTrue(failed.error.getMessage().contains("E102") && failed.error.getMessage().contains("no such account"));
    }

    @Test
    void detailSkipsTheHeaderRowAndFindsThePaymentOfAKdPurpose() throws Exception {
        Result r = run("DetailImpl", "account=600001 CNY\nstartDate=2026-12-10\nendDate=2026-12-11\n" + reply("0", "<file_flag>0</file_flag>",
                records(36,
                        new Object[] {0, "S1", 1, "600001", 2, "CNY", 3, "20261211", 4, "101500", 23, "D", 24, "100.00", 25, "900.00", 34, "261211001KD@rent"},
                        new Object[] {0, "S2", 1, "600001", 2, "CNY", 3, "20261211", 23, "C", 24, "50.50", 35, "note"},
                        new Object[] {0, "S3", 3, "20261211", 23, "X", 24, "1"})));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("100.00"), debit.getDebitAmount());
        assertEquals("261211001", debit.getPayBankDetailSeqID());
        assertEquals("rent", debit.getExplanation());
        assertEquals("2026-12-11T10:15", debit.getTransTime().toString());
        assertEquals(new BigDecimal("50.50"), credit.getCreditAmount());
        assertEquals("note", credit.getExplanation());
        assertTrue(credit.getJsonMap().contains("\"serial_no\":\"S2\"") && credit.getJsonMap().contains("\"tr_acdt\":\"20261211\""));
        assertTrue(r.sent.get(0).contains("<tr_code>200110</tr_code>")
                && r.sent.get(0).contains("<start_date>20261210</start_date><end_date>20261211</end_date>"));
    }

    @Test
    void detailWithoutRecordsIsEmptyAndAFailedFlagIsAnError() throws Exception {
        assertTrue(run("DetailImpl", "account=600001 CNY\n" + reply("0", "", "<record_num>0</record_num>")).items.isEmpty());
        assertTrue(run("DetailImpl", "account=600001 CNY\n" + reply("1", "<ext_info>busy</ext_info>", "")).error.getMessage().contains("busy"));
    }

    private static final String PAY = "payment.1.subBizType=pay\npayment.1.bankDetailSeqID=261212001\npayment.1.packageId=P1\n"
            + "payment.1.accNo=600001\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.incomeAccNo=622200009\n"
            + "payment.1.incomeAccName=Payee\npayment.1.incomeCnaps=313602088017\npayment.1.amount=12.30\npayment.1.totalCount=1\n"
            + "payment.1.explanation=goods\npayment.1.submitSuccessTime=2026-12-11T10:00:00\n";

    @Test
    void singlePaySendsTheDetailSeqIdAsVoucherAndMarksThePurpose() throws Exception {
        Result r = run("SinglePayImpl", PAY + "property.BOD_CMP_isAddKDFlagToPay=true\n"
                + reply("0", "<ext_info>accepted</ext_info><serial_no>SN1</serial_no>", ""));
        PaymentInfo p = payment(r, 0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("SN1", p.getBankRefID());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<cert_no>261212001</cert_no>"));
        assertTrue(sent.contains("<amt>12.30</amt><as_flag>0</as_flag><bank_flag>1</bank_flag>"));
        assertTrue(sent.contains("<purpose>261212001KD@goods</purpose>"));

        Result unknown = run("SinglePayImpl", PAY + reply("2", "", ""));
        assertEquals(PaymentState.UNKNOWN, payment(unknown, 0).getState());
        assertTrue(unknown.sent.get(0).contains("<purpose>goods</purpose>"));
    }

    private static PaymentState singleState(String stat) throws Exception {
        return payment(run("SingleQueryPayImpl", PAY + reply("0", "", "<stat>" + stat + "</stat><error_info>e</error_info>")), 0).getState();
    }

    @Test
    void singleQueryMapsTheBanksStates() throws Exception {
        Result r = run("SingleQueryPayImpl", PAY + "bank.testServerDate=20260101\n" + reply("0", "", "<stat>6</stat><error_info>name mismatch</error_info>"));
        assertEquals(PaymentState.FAIL, payment(r, 0).getState());
        assertEquals("name mismatch", payment(r, 0).getBankMsg());
        assertTrue(r.sent.get(0).contains("<body><cert_no>261212001</cert_no><cms_corp_no>C001</cms_corp_no><tr_acdt>20260101</tr_acdt></body>"));
        assertEquals(PaymentState.SUCCESS, singleState("9"));
        assertEquals(PaymentState.SUBMITED, singleState("3"));
        assertEquals(PaymentState.UNKNOWN, singleState("8"));
    }

    private static String batch(String subBizType, String batchSeq) {
        StringBuilder b = new StringBuilder();
        String[][] payees = {{"600100", "A Co", "100.00", "261212011"}, {"600200", "B Co", "200.50", "261212012"}};
        for (int i = 0; i < payees.length; i++) {
            String p = "payment." + (i + 1) + ".";
            b.append(p).append("subBizType=").append(subBizType).append('\n').append(p).append("useCN=salary\n")
                    .append(p).append("bankBatchSeqID=").append(batchSeq).append('\n').append(p).append("packageId=P2\n")
                    .append(p).append("bankDetailSeqID=").append(payees[i][3]).append('\n')
                    .append(p).append("accNo=600001\n").append(p).append("accName=Payer\n").append(p).append("currency=CNY\n")
                    .append(p).append("incomeAccNo=").append(payees[i][0]).append('\n')
                    .append(p).append("incomeAccName=").append(payees[i][1]).append('\n')
                    .append(p).append("amount=").append(payees[i][2]).append('\n').append(p).append("totalAmount=300.50\n")
                    .append(p).append("totalCount=2\n").append(p).append("sameBank=true\n").append(p).append("explanation=goods\n")
                    .append(p).append("bankRefID=SN9\n").append(p).append("sys.serial_no=SN7\n")
                    .append(p).append("submitSuccessTime=2026-12-11T10:00:00\n");
        }
        return b.toString();
    }

    @Test
    void batchPayUploadsTheFileAndNamesIt() throws Exception {
        Result r = run("BatchPayImpl", batch("pay", "B2") + reply("0", "<serial_no>SN9001</serial_no>", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        assertEquals("SN9001", payment(r, 1).getBankRefID());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300006</tr_code>") && sent.contains("<file_flag>1</file_flag>"));
        assertTrue(sent.contains("<amt>300.50</amt><count>2</count>") && sent.contains("<file_name>batch_pay_P2.txt</file_name>"));
        List<String> file = Files.readAllLines(sftp.resolve("uploadFile/batch_pay_P2.txt"));
        assertEquals(3, file.size());
        assertTrue(file.get(2).startsWith("|261212012|600200|CNY|B Co|"));
    }

    @Test
    void batchQueryMatchesRecordsByVoucherAndNeedsTheSerialNo() throws Exception {
        Result r = run("BatchQueryPayImpl", batch("pay", "B2") + reply("0", "<file_flag>0</file_flag>", records(30,
                new Object[] {4, "261212012", 25, "6", 28, "frozen"}, new Object[] {4, "261212011", 25, "9"})));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("frozen", payment(r, 1).getBankMsg());
        assertTrue(r.sent.get(0).contains("<tr_code>200202</tr_code>")
                && r.sent.get(0).contains("<batch_no>P2</batch_no><serial_no>SN9</serial_no><cms_corp_no>C001</cms_corp_no><tr_acdt>20261211</tr_acdt>"));

        Result noSerial = run("BatchQueryPayImpl", batch("pay", "B2").replace("bankRefID=SN9", "bankRefID="));
        assertTrue(noSerial.error.getMessage().contains("serial_no"));
        assertTrue(noSerial.sent.isEmpty());
    }

    @Test
    void salaryPayNeedsTheAccountsProjectNumber() throws Exception {
        Result r = run("SalaryPayImpl", "account=600001 CNY\nproperty.BOD_CMP_ProjectNo@600001=PRJ01\n" + batch("pay_for_salary", "S3")
                + reply("0", "<serial_no>SN7001</serial_no>", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertEquals("SN7001", payment(r, 0).getSysFields().get("serial_no"));
        assertTrue(r.sent.get(0).contains("<projno>PRJ01</projno><amt>300.50</amt>"));
        assertEquals("600200|B Co|200.50|goods|", Files.readAllLines(sftp.resolve("uploadFile/salary_pay_S3.txt")).get(2));

        Result missing = run("SalaryPayImpl", "account=600001 CNY\n" + batch("pay_for_salary", "S3"));
        assertTrue(missing.error.getMessage().contains("项目编号"));
        assertTrue(missing.sent.isEmpty());
    }

    @Test
    void salaryQueryMatchesRecordsByPayeeNameAndAmount() throws Exception {
        Result r = run("QuerySalaryPayImpl", batch("pay_for_salary", "S3") + reply("0", "<file_flag>0</file_flag>", records(12,
                new Object[] {1, "600200", 3, "B Co", 5, "200.5", 9, "6", 10, "bad name"},
                new Object[] {1, "600100", 3, "A Co", 5, "100.00", 9, "9"})));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("bad name", payment(r, 1).getBankMsg());
        assertTrue(r.sent.get(0).contains("<tr_code>200201</tr_code>") && r.sent.get(0).contains("<batch_no>S3</batch_no>")
                && r.sent.get(0).contains("<serial_no>SN7</serial_no>"));
    }

    @Test
    void pretreatmentRoutesByTypeCountAndBank() throws Exception {
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.totalCount=1\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay\npayment.2.totalCount=2\npayment.2.sameBank=true\n"
                + "payment.3.subBizType=pay\npayment.3.totalCount=2\npayment.3.sameBank=false\n"
                + "payment.4.subBizType=pay_for_salary\npayment.4.useCN=salary\n"
                + "payment.5.subBizType=pay_for_salary\npayment.5.useCN=refund\n");
        assertEquals(List.of("SinglePayImpl", "BatchPayImpl", "SinglePayImpl", "SalaryPayImpl", "BatchPayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName().replaceAll(".*\\.", "")).collect(Collectors.toList()));
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=oversea_pay\n").error.getMessage().contains("oversea_pay"));
    }
}

/*
 * Covers each ZZB_DC service, which posts XML messages whose path names the transaction and which
 * reads IBSReturnCode and IBSReturnMsg from the reply head. Payments go through separate
 * same-bank, other-bank, allocation and salary services. Every submit must store a bank reference
 * in the payment's sysFields, and the matching query service is checked to read it back. Salary
 * payments also upload a file first, and their results are read from a file placed under the
 * sftp.root folder that setUp points at a temporary directory.
 */
package kd.ebg.aqap.banks.zzb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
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

/** Each registered service of ZZB_DC, run the platform's way against the front-end stand-in. */
class ZzbDcServicesTest {
    /**
     * Package prefix for the implementation class names that pretreatment assigns.
     */
    private static final String PKG = "kd.ebg.aqap.banks.zzb.dc.services.payment.";
    /**
     * The password is expected to show up in the request path.
     */
    private static final String LOGIN = "bank.userPassword=111111\nbank.frontProxy_port={port}\naccount=A1 CNY\n";
    /**
     * One other-bank payment of 300.00. bankBatchSeqID ZB1 is expected as ERPJnlNo and as the
     * salary file name.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=ZB1\npayment.1.accNo=A1\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Payee\npayment.1.incomeCnaps=313100000013\npayment.1.currency=CNY\n"
            + "payment.1.amount=300.00\npayment.1.explanation=goods\npayment.1.subBizType=pay\n";
    /**
     * Adds a second line in the same batch, so the salary file totals 300.00 + 50.50 = 350.50 over
     * 2 lines.
     */
    private static final String SALARY = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")
            + "payment.2.bankBatchSeqID=ZB1\npayment.2.accNo=A1\npayment.2.incomeAccNo=R2\npayment.2.incomeAccName=Staff\n"
            + "payment.2.amount=50.50\n";

    @TempDir
    static Path sftp;

    @BeforeAll
    static void setUp() {
        // Salary result files are looked up under this root.
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("ZZB_DC", service, Request.parse(request));
    }

    /**
     * The head argument carries extras such as McJnlno, placed after the return code and message.
     */
    private static String reply(String code, String msg, String head, String body) {
        return "--- reply\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><Head><IBSReturnCode>" + code + "</IBSReturnCode><IBSReturnMsg>"
                + msg + "</IBSReturnMsg>" + head + "</Head><Body>" + body + "</Body></Message>\n";
    }

    /**
     * A result list with one entry whose ProcessState drives the queried state.
     */
    private static String record(String account, String amount, String state) {
        return "<List><Map><TrsAmount>" + amount + "</TrsAmount><Amount>" + amount + "</Amount><PayeeAcNo>" + account
                + "</PayeeAcNo><AcNo>" + account + "</AcNo><ProcessState>" + state + "</ProcessState></Map></List>";
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceReadsTheAccountsBalancesAndRaisesTheBanksCode() throws Exception {
        // The body echoes AcNo and CurrencyCode of the requested account.
        Result r = run("TodayBalanceImpl", LOGIN + reply("000000", "ok", "",
                "<AcNo>A1</AcNo><CurrencyCode>CNY</CurrencyCode><Balance>5000.00</Balance><AvailBal>4800.00</AvailBal>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("5000.00"), b.getCurrentBalance());
        assertEquals(new BigDecimal("4800.00"), b.getAvailableBalance());
        // The transaction name sits in the path, followed by userPassword, SIGDATA=0 and _locale.
        assertEquals("/eb2e/B2EActBalQry.do?userPassword=111111&SIGDATA=0&_locale=zh_CN", r.paths.get(0));
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EActBalQry</TrsCode>") && r.sent.get(0).contains("<AcNo>A1</AcNo>"));
        // A non-000000 code fails the run with the code in the message.
        assertTrue(run("TodayBalanceImpl", LOGIN + reply("E001", "no account", "", "")).error.getMessage().contains("E001"));
    }

    private static String row(String date, String amount, String flag, String jnl) {
        // Every row carries TransTime 10:11:12 and a JnlNo, which becomes the bank detail number.
        return "<Map><TransDate>" + date + "</TransDate><TransTime>10:11:12</TransTime><Amount>" + amount + "</Amount><DCFlag>" + flag
                + "</DCFlag><Balance>9</Balance><CurrencyCode>CNY</CurrencyCode><PayeeAcNo>O1</PayeeAcNo><JnlNo>" + jnl + "</JnlNo></Map>";
    }

    @Test
    void detailTurnsPagesByTheTotalCount() throws Exception {
        // Both pages report TotleCount 60 and one row each. The test supplies two replies and
        // expects page numbers 1 and 2.
        Result r = run("DetailImpl", LOGIN + "startDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("000000", "ok", "", "<TotleCount>60</TotleCount><List>" + row("2026-12-01", "300.00", "D", "J1") + "</List>")
                + reply("000000", "ok", "", "<TotleCount>60</TotleCount><List>" + row("2026-12-02", "80.00", "c", "J2") + "</List>"));
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("300.00"), debit.getDebitAmount());
        // TransDate and TransTime 10:11:12 give hour 10.
        assertEquals(10, debit.getTransTime().getHour());
        // A lowercase "c" is still read as credit.
        assertEquals(new BigDecimal("80.00"), ((DetailInfo) r.items.get(1)).getCreditAmount());
        assertEquals("J2", ((DetailInfo) r.items.get(1)).getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate><PageNo>1</PageNo>"));
        assertTrue(r.sent.get(1).contains("<PageNo>2</PageNo>"));
        Result failed = run("DetailImpl", LOGIN + reply("E9", "x", "", "<respondInfo>date too early</respondInfo>"));
        // The bank's respondInfo appears upper-cased in the error.
        assertTrue(failed.error.getMessage().contains("DATE TOO EARLY"));
    }

    @Test
    void sameBankPayKeepsTheBanksJournalNumber() throws Exception {
        // McJnlno comes from the head, not the body. ProcessState UC maps to SUBMITED.
        Result r = run("SameBankPayImpl", PAYMENT + reply("000000", "ok", "<McJnlno>MC1</McJnlno>", "<ProcessState>UC</ProcessState>"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        // The stored McJnlno is what SameBankQueryPayImpl later asks by.
        assertEquals("MC1", payment(r, 0).getSysFields().get("McJnlno"));
        assertTrue(r.sent.get(0).contains("<ERPJnlNo>ZB1</ERPJnlNo>") && r.sent.get(0).contains("<TrsAmount>300.00</TrsAmount>"));
        // FL on submit gives UNKNOWN, not FAIL.
        Result fl = run("SameBankPayImpl", PAYMENT + reply("000000", "ok", "", "<ProcessState>FL</ProcessState>"));
        assertEquals(PaymentState.UNKNOWN, payment(fl, 0).getState());
    }

    @Test
    void sameBankQueryAsksByJournalNumberOnTheTestDate() throws Exception {
        // signDate4Test supplies the query date, and sys.McJnlno the journal number.
        Result r = run("SameBankQueryPayImpl", PAYMENT + "bank.signDate4Test=20261211\npayment.1.sys.McJnlno=MC1\n"
                + reply("000000", "ok", "", record("R1", "300.00", "OK")));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<BeginDate>20261211</BeginDate>") && r.sent.get(0).contains("<JnlNo>MC1</JnlNo>"));
        // Without a stored McJnlno the query fails before sending anything.
        Result unsent = run("SameBankQueryPayImpl", PAYMENT + "bank.signDate4Test=20261211\n");
        assertTrue(unsent.error.getMessage().contains("同步流水号不存在"));
        assertTrue(unsent.sent.isEmpty());
    }

    @Test
    void otherBankPayTimedOutIsSubmittedAndOtherRefusalsUnknown() throws Exception {
        // The code validation.errormsg with message 交易超时 counts as submitted. The same code with
        // any other message is UNKNOWN.
        Result r = run("OtherPayImpl", PAYMENT + reply("validation.errormsg", "交易超时", "<McJnlno>MC2</McJnlno>", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        // The payee bank code is the CNAPS number.
        assertTrue(r.sent.get(0).contains("<PayeeBankCode>313100000013</PayeeBankCode>"));
        Result refused = run("OtherPayImpl", PAYMENT + reply("validation.errormsg", "bad account", "", ""));
        assertEquals(PaymentState.UNKNOWN, payment(refused, 0).getState());
    }

    @Test
    void otherBankQueryMapsTheStateOnTheSubmitDay() throws Exception {
        // The query day is taken from submitSuccessTime, and McJnlno from sysFields.
        String query = PAYMENT + "payment.1.submitSuccessTime=2026-12-10 10:00:00\npayment.1.sys.McJnlno=MC2\n";
        Result r = run("OtherQueryPayImpl", query + reply("000000", "ok", "", record("R1", "300.00", "FL")));
        assertEquals(PaymentState.FAIL, payment(r, 0).getState());
        // Begin and end are both the yyyyMMdd submit day.
        assertTrue(r.sent.get(0).contains("<BeginDate>20261210</BeginDate><EndDate>20261210</EndDate>"));
        // An empty result list gives UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, payment(run("OtherQueryPayImpl", query + reply("000000", "ok", "", "<List/>")), 0).getState());
        // A failing code makes an error that carries IBSReturnMsg.
        assertTrue(run("OtherQueryPayImpl", query + reply("E1", "busy", "", "")).error.getMessage().contains("busy"));
    }

    @Test
    void allocationTimedOutIsSubmittedAndKeepsTheBatchNumberWhenDone() throws Exception {
        // An allocation carries useCN 资金上划, which these tests send with BusType 0.
        String up = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_capital_allocation") + "payment.1.useCN=资金上划\n";
        Result timedOut = run("TransferSameBankImpl", up + reply("validation.errormsg", "交易超时", "", ""));
        assertEquals(PaymentState.SUBMITED, payment(timedOut, 0).getState());
        // The payee's account and name are sent as AcNo and AcName.
        assertTrue(timedOut.sent.get(0).contains("<BusType>0</BusType>") && timedOut.sent.get(0).contains("<AcNo>R1</AcNo><AcName>Payee</AcName>"));
        // ProcessState OK maps to SUCCESS, and BatchNo is kept in sysFields for the allocation
        // query.
        Result done = run("TransferSameBankImpl", up + reply("000000", "ok", "", "<ProcessState>OK</ProcessState><BatchNo>BN1</BatchNo>"));
        assertEquals(PaymentState.SUCCESS, payment(done, 0).getState());
        assertEquals("BN1", payment(done, 0).getSysFields().get("BatchNo"));
    }

    @Test
    void allocationQueryAsksByBatchNumber() throws Exception {
        // The query asks by the stored BatchNo, and UC maps to SUBMITED.
        Result r = run("QueryTransferImpl", PAYMENT + "payment.1.sys.BatchNo=BN1\n" + reply("000000", "ok", "", record("R1", "300.00", "UC")));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<BatchNo>BN1</BatchNo>"));
    }

    @Test
    void salaryUploadsTheFileThenAsksTheBankToTakeIt() throws Exception {
        // The first reply answers the file upload and names the stored file ZB1.txt.
        String uploaded = "--- reply\n<simulator><head><rspcode>BIZ_SUCCESS</rspcode></head><body><rspPara><status><code>BIZ_SUCCESS</code>"
                + "</status><fileContent>ZB1.txt</fileContent></rspPara></body></simulator>\n";
        // The second reply is the bank's answer, whose McJnlno becomes the salary journal number.
        Result r = run("SalaryPaymImpl", SALARY + "bank.contractNo=HT01\n" + uploaded + reply("000000", "ok", "<McJnlno>FJ1</McJnlno>", ""));
        assertTrue(r.sent.get(0).contains("<file>ZB1.txt</file>"));
        // The file opens with count and total, "2|350.50", then one "seq|name|account|amount" line
        // per payment.
        assertTrue(r.sent.get(0).contains(">2|350.50\n1|Payee|R1|300.00\n2|Staff|R2|50.50\n</"), "the salary file keeps its lines");
        assertNull(r.error);
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        // The key is spelled FileJnINo, and SalaryQueryPayImpl reads it back under that spelling.
        assertEquals("FJ1", payment(r, 0).getSysFields().get("FileJnINo"));
        // The bank call names B2EAgentPayeeSalary in its path.
        assertTrue(r.paths.get(1).contains("transCode=B2EAgentPayeeSalary"));
    }

    @Test
    void salaryUploadRefusedStopsBeforeTheBank() throws Exception {
        // An upload reply with rspcode ERR fails the run.
        Result r = run("SalaryPaymImpl", SALARY + "--- reply\n<simulator><head><rspcode>ERR</rspcode><rspMsg>disk full</rspMsg></head></simulator>\n");
        assertTrue(r.error.getMessage().contains("上传文件"));
        // Only the upload went out; the bank was never asked.
        assertEquals(1, r.sent.size());
    }

    @Test
    void salaryQueryReadsEachResultFromTheBanksFile() throws Exception {
        Result unsent = run("SalaryQueryPayImpl", SALARY);
        assertTrue(unsent.error.getMessage().contains("同步流水号不存在") && unsent.sent.isEmpty());
        // The result file must exist under downloadFile before the query runs.
        Files.createDirectories(sftp.resolve("downloadFile"));
        // Result lines read "seq|account|name|amount|state". OK maps to SUCCESS and FL to FAIL.
        Files.writeString(sftp.resolve("downloadFile/R_ZB1.txt"), "2|350.50\n1|R1|Payee|300.00|OK\n2|R2|Staff|50.50|FL\n");
        // The reply names R_ZB1.txt as the file to read.
        Result r = run("SalaryQueryPayImpl", SALARY + "payment.1.sys.FileJnINo=FJ1\n--- reply\n<root><success>R_ZB1.txt</success></root>\n");
        assertNull(r.error);
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        // The request asks by the uploaded file name, ZB1.txt.
        assertTrue(r.paths.get(0).contains("fileName=ZB1.txt"));
    }

    @Test
    void pretreatmentRoutesTransfersAndRejectsSalary() throws Exception {
        // A pay with sameBank=true, a plain pay and an allocation, each routed by its own rule.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\npayment.2.subBizType=pay\n"
                + "payment.3.subBizType=pay_for_capital_allocation\n");
        assertNull(r.error);
        // Class names follow the payments' order.
        assertEquals(List.of(PKG + "same.SameBankPayImpl", PKG + "other.OtherPayImpl", PKG + "allocation.TransferSameBankImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // pretreatment rejects salary payments with the type in the message, even though
        // SalaryPaymImpl is run directly above.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\n").error.getMessage().contains("pay_for_salary"));
    }
}

/*
 * Drives the SCBSG_SFTP balance, detail, payment and payment-query services through ServiceRunner.
 * Each test checks what the service returns and what it writes under the temporary upload folder.
 * Requests are plain text: key=value lines for bank settings, accounts and payments, followed by
 * "--- file name" sections that carry the bank's reply documents. Payment tests read back the
 * single pain.001 document the run leaves under upload. Query tests build pain.002 reports whose
 * OrgnlMsgId and OrgnlEndToEndId match the batch and detail ids that submitted() gives. Before
 * every test both system properties are pointed at a fresh temporary folder, so no test sees
 * another's uploads.
 */
package kd.ebg.aqap.banks.scbsg.h2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * Each registered service of SCBSG_SFTP run the platform's way: payments go up as pain.001 files into
 * the SFTP folder stand-in; balances, details and payment states come from the bank's files (balance
 * CSV, CAMT.052/053, pain.002) handed to the version's handlers before the service runs.
 */
class SCBSGServicesTest {
    /**
     * Prefix for payment services that sit in per-kind sub-packages (ach, bt, lbt, tt), to which
     * the kind and class are appended. Balance, detail and query services are named by simple
     * class name instead.
     */
    private static final String PKG = "kd.ebg.aqap.banks.scbsg.h2h.services.payment.";
    private static final String PAYER = "bank.is_need_pgp=false\nproperty.SCBSG_H2H_PAY_COMPANY_ACNT@A1=KD PTE LTD\n"
            + "property.SCBSG_H2H_BIC_CODE@A1=SCBLSGSGXXX\n";

    /**
     * JUnit creates a new directory for each test and removes it afterwards. It serves as both the
     * SFTP root and the oversea file root.
     */
    @TempDir
    Path sftp;

    @BeforeEach
    void sftpFolder() {
        // Both properties are reset before each test; otherwise they would still name the previous
        // test's directory, which JUnit has already removed.
        System.setProperty("sftp.root", sftp.toString());
        System.setProperty("oversea.file.root", sftp.toString());
    }

    /**
     * Parses the request text and runs the named service of SCBSG_SFTP. Failures come back in
     * Result.error rather than being thrown, which the error assertions below rely on.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SCBSG_SFTP", service, Request.parse(request));
    }

    /**
     * Builds the fields of payment n. Every payment shares batch B1 and pays from A1 in SGD, and
     * each gets detail id Dn, payee account Rn and explanation "INV n". useCN picks the transfer
     * kind, while the amount and fee type vary per call. For example, payment(2, "ACH", "20.25",
     * "03") is expected to come out as EndToEndId D2 with ChrgBr SHAR.
     */
    private static String payment(int n, String useCN, String amount, String feeType) {
        String p = "payment." + n + ".";
        return p + "bankBatchSeqID=B1\n" + p + "bankDetailSeqID=D" + n + "\n" + p + "subBizType=overseaPay\n" + p + "useCN=" + useCN + "\n"
                + p + "accNo=A1\n" + p + "accName=KD\n" + p + "currency=SGD\n" + p + "payCurrency=SGD\n" + p + "actualAmount=" + amount + "\n"
                + p + "payerFeeType=" + feeType + "\n" + p + "paymentMethod=TRF\n" + p + "serviceLevel=SDVA\n" + p + "incomeAccNo=R" + n + "\n"
                + p + "incomeAccName=Receiver\n" + p + "incomeBankName=DBS\n" + p + "incomeCountry=SG\n" + p + "explanation=INV " + n + "\n";
    }

    /**
     * Asserts that the upload folder holds exactly one entry with the given name, then returns its
     * text. A second file or a different name fails the test before anything is read.
     */
    private String sentFile(String name) throws Exception {
        try (Stream<Path> files = Files.list(sftp.resolve("upload"))) {
            assertEquals(List.of(name), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
        return Files.readString(sftp.resolve("upload").resolve(name));
    }

    @Test
    void balanceUploadsItsRequestFileAndComesFromTheBanksBalanceFile() throws Exception {
        // The CSV row carries the account in the sixth column and the currency in the seventh. The
        // assertions below show the available balance (1200.50) is read from the twelfth column
        // and the current balance (1350.75) from the fourteenth.
        Result r = run("BalanceImpl", "bank.is_need_pgp=false\nbank.ftp_user_name=KD\nbank.sftpHost=127.0.0.1\nbank.sftpPort={sftpPort}\n"
                + "bank.sftpUserName=kd\nbank.sftpPwd=pw\nbank.sftpUploadPath=/upload\naccount=BAL1 SGD\nacnt.country=Singapore\n--- file X.H2H-MEC-ACBQ.csv\n"
                + "\"a\",\"b\",\"c\",\"d\",\"e\",\"BAL1\",\"SGD\",\"10/12/2026\",\"\",\"\",\"\",\"1200.50\",\"\",\"1350.75\"\n");
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // The current balance is the row's last value and the available balance the earlier one.
        // The balance time is the row's date at midnight, read day-first.
        assertEquals(List.of(new BigDecimal("1350.75"), new BigDecimal("1200.50"), LocalDateTime.of(2026, 12, 10, 0, 0)),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getBalanceDateTime()));
        // The uploaded request asks for today's balance. Its name is the ftp user name, a 14-digit
        // and an 8-digit number and the AERQ suffix. Its text ends with SG (from acnt.country
        // Singapore), the account, the currency, today twice and N.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        try (Stream<Path> files = Files.list(sftp.resolve("upload"))) {
            Path sent = files.findFirst().orElseThrow();
            assertTrue(sent.getFileName().toString().matches("KD\\.\\d{14}_\\d{8}\\.H2H-501-AERQ"));
            assertTrue(Files.readString(sent).endsWith(",SG,BAL1,SGD," + today + "," + today + ",N"));
        }
        // An account with no row in the handed documents ends the run with the version's error
        // message instead of an empty item list.
        assertTrue(run("BalanceImpl", "account=NONE SGD\n").error.getMessage().contains("渣打银行余额记录不存在"));
    }

    /**
     * CAMT template with nine slots: the schema digit (2 or 3), the outer and inner element names,
     * amount, CRDT or DBIT, value date and Ustrd text, then the two closing tags. It holds one
     * Ntry for account DET1.
     */
    private static final String CAMT = "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.05%s.001.02\"><%s><%s><Acct><Id><Othr><Id>DET1</Id></Othr></Id></Acct>"
            + "<Ntry><Amt Ccy=\"SGD\">%s</Amt><CdtDbtInd>%s</CdtDbtInd><ValDt><Dt>%s</Dt></ValDt><NtryDtls><TxDtls><RmtInf><Ustrd>%s</Ustrd>"
            + "</RmtInf></TxDtls></NtryDtls></Ntry></%s></%s></Document>\n";

    @Test
    void detailReadsTheLinesOfBothStatementReports() throws Exception {
        // One CAMT.052 report with a 250.00 credit and one CAMT.053 statement with an 80.10 debit.
        // Items come back report first.
        Result r = run("DetailImpl", "account=DET1 SGD\nstartDate=2026-12-10\nendDate=2026-12-11\n"
                + "--- file R.CAMT052.xml\n" + String.format(CAMT, 2, "BkToCstmrAcctRpt", "Rpt", "250.00", "CRDT", "2026-12-11", "INV 1", "Rpt", "BkToCstmrAcctRpt")
                + "--- file S.CAMT053.xml\n" + String.format(CAMT, 3, "BkToCstmrStmt", "Stmt", "80.10", "DBIT", "2026-12-10", "FEE", "Stmt", "BkToCstmrStmt"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        // A CRDT entry fills the credit amount, its ValDt becomes the transaction date and its
        // Ustrd the explanation.
        assertEquals(List.of(new BigDecimal("250.00"), LocalDate.of(2026, 12, 11), "INV 1"),
                List.of(credit.getCreditAmount(), credit.getTransDate(), credit.getExplanation()));
        assertEquals(new BigDecimal("80.10"), debit.getDebitAmount());
    }

    @Test
    void detailKeepsTheLinesAfterAnEntryWithoutDetails() throws Exception {
        // Extra 5.00 debit entry. Replacing the opening <Ntry> with this text closes the fee entry
        // and reopens the real one, so each document holds two entries. The fee has an empty
        // TxDtls in the report and no NtryDtls at all in the statement.
        String fee = "<Ntry><Amt Ccy=\"SGD\">5.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><ValDt><Dt>%s</Dt></ValDt>%s</Ntry><Ntry>";
        String report = String.format(CAMT, 2, "BkToCstmrAcctRpt", "Rpt", "250.00", "CRDT", "2026-12-11", "INV 1", "Rpt", "BkToCstmrAcctRpt");
        String statement = String.format(CAMT, 3, "BkToCstmrStmt", "Stmt", "80.10", "DBIT", "2026-12-10", "FEE", "Stmt", "BkToCstmrStmt");
        Result r = run("DetailImpl", "account=DET2 SGD\nstartDate=2026-12-10\nendDate=2026-12-11\n"
                + "--- file R.CAMT052.xml\n" + report.replace("<Ntry>", String.format(fee, "2026-12-11", "<NtryDtls><TxDtls/></NtryDtls>")).replace("DET1", "DET2")
                + "--- file S.CAMT053.xml\n" + statement.replace("<Ntry>", String.format(fee, "2026-12-10", "")).replace("DET1", "DET2"));
        assertNull(r.error);
        // Four items come back, each fee followed by its real entry, so index 1 is the report's
        // credit and index 3 the statement's debit. An entry without details must not drop the
        // entries after it.
        assertEquals(4, r.items.size());
        assertEquals("INV 1", ((DetailInfo) r.items.get(1)).getExplanation());
        assertEquals(new BigDecimal("80.10"), ((DetailInfo) r.items.get(3)).getDebitAmount());
    }

    @Test
    void achPaymentsGoInOneFileWithTheirSumAndCharges() throws Exception {
        // Two ACH payments of 100.50 and 20.25 in batch B1 go into a single upload.
        Result r = run(PKG + "ach.PayImpl", PAYER + payment(1, "ACH", "100.50", "01") + payment(2, "ACH", "20.25", "03"));
        assertNull(r.error);
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        // The name carries the ACH kind and the batch id between a fixed prefix and the pain.001
        // version suffix.
        String file = sentFile("GCNA9940.ACH_B1.P001-001-003");
        // MsgId is the batch id, NbOfTxs the payment count, and CtrlSum the sum 100.50 + 20.25 =
        // 120.75.
        assertTrue(file.contains("<MsgId>B1</MsgId>") && file.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>120.75</CtrlSum>"));
        // The debtor name and the agent BIC come from the PAYER properties for account A1.
        assertTrue(file.contains("<Dbtr><Nm>KD PTE LTD</Nm></Dbtr>") && file.contains("<DbtrAgt><FinInstnId><BIC>SCBLSGSGXXX</BIC>"));
        // Each EndToEndId is the payment's detail id. Fee type 03 gives SHAR; the next test shows
        // 01 gives DEBT and 02 gives CRED.
        assertTrue(file.contains("<EndToEndId>D2</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"SGD\">20.25</InstdAmt></Amt><ChrgBr>SHAR</ChrgBr>"));
    }

    @Test
    void btAndLbtPaymentsAreFiledUnderTheirOwnNames() throws Exception {
        assertNull(run(PKG + "bt.PayImpl", PAYER + payment(1, "BT", "1.00", "01")).error);
        assertTrue(sentFile("GCNA9940.BT_B1.P001-001-003").contains("<ChrgBr>DEBT</ChrgBr>"));
        // The BT upload is deleted so that sentFile, which demands exactly one entry, can check
        // the LBT run.
        Files.delete(sftp.resolve("upload/GCNA9940.BT_B1.P001-001-003"));
        // useCN RTGS is run through the lbt service and filed under the LBT kind.
        assertNull(run(PKG + "lbt.PayImpl", PAYER + payment(1, "RTGS", "1.00", "02")).error);
        assertTrue(sentFile("GCNA9940.LBT_B1.P001-001-003").contains("<ChrgBr>CRED</ChrgBr>"));
    }

    @Test
    void ttPaymentNamesThePayeesBankAndCutsItsName() throws Exception {
        // The payee name is 150 characters long. The TT document names the payee's bank and keeps
        // only the first 140 characters of the payee name.
        String tt = payment(1, "TT", "8.00", "02").replace("incomeAccName=Receiver", "incomeAccName=" + "N".repeat(150));
        assertNull(run(PKG + "tt.PayImpl", PAYER + tt).error);
        String file = sentFile("GCNA9940.TT_B1.P001-001-003");
        assertTrue(file.contains("<FinInstnId><Nm>DBS</Nm></FinInstnId>") && file.contains("<Cdtr><Nm>" + "N".repeat(140) + "</Nm>"));
    }

    @Test
    void paymentStopsWithoutThePayersBicOrAKnownCountry() throws Exception {
        // Renaming the BIC key leaves A1 without a BIC, which ends the ACH run with an error.
        Result noBic = run(PKG + "ach.PayImpl", PAYER.replace("SCBSG_H2H_BIC_CODE", "x") + payment(1, "ACH", "1", "01"));
        assertTrue(noBic.error.getMessage().contains("BIC swift code不能为空"));
        // Only incomeCountry ends in "=SG" followed by a newline, because the currency fields end
        // in SGD. The unknown country name is then echoed in the error.
        Result country = run(PKG + "tt.PayImpl", PAYER + payment(1, "TT", "1", "01").replace("=SG\n", "=Atlantis\n"));
        assertTrue(country.error.getMessage().contains("Atlantis"));
        // Neither failing run created the upload folder, so both checks happen before anything is
        // written.
        assertTrue(!Files.exists(sftp.resolve("upload")));
    }

    /**
     * Request fields for payment n already submitted in a batch: detail id "batch-n", state
     * SUBMITED, and a submit time three hours ago at seconds precision. The timeout test depends
     * on that three-hour age.
     */
    private static String submitted(int n, String batch) {
        return "payment." + n + ".bankBatchSeqID=" + batch + "\npayment." + n + ".bankDetailSeqID=" + batch + "-" + n + "\npayment." + n
                + ".state=SUBMITED\npayment." + n + ".submitSuccessTime="
                + LocalDateTime.now().minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\n";
    }

    /**
     * Wraps a pain.002 status report for the batch as a "--- file" section whose OrgnlMsgId is the
     * batch id. The body must close OrgnlGrpInfAndSts itself and may add per-transaction statuses
     * after it.
     */
    private static String report(String batch, String body) {
        return "--- file S.TT_" + batch + ".P002-001-003\n<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
                + "<OrgnlGrpInfAndSts><OrgnlMsgId>" + batch + "</OrgnlMsgId>" + body + "</CstmrPmtStsRpt></Document>\n";
    }

    /**
     * Fails unless the run had no error, then lists each item's payment state in item order.
     */
    private static List<PaymentState> states(Result r) {
        assertNull(r.error);
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    @Test
    void queryTakesEachPaymentsStatusFromTheReport() throws Exception {
        String tx = "<TxInfAndSts><OrgnlEndToEndId>%s</OrgnlEndToEndId><TxSts>%s</TxSts>%s</TxInfAndSts>";
        // Batch T1 has group status PART and statuses matched by OrgnlEndToEndId against detail
        // ids T1-n. ACSC gives SUCCESS, RJCT gives FAIL with AddtlInf as the bank message, and
        // ACSP leaves the payment SUBMITED.
        Result r = run("QueryPayImpl", submitted(1, "T1") + submitted(2, "T1") + submitted(3, "T1") + report("T1",
                "<GrpSts>PART</GrpSts></OrgnlGrpInfAndSts><OrgnlPmtInfAndSts>" + String.format(tx, "T1-1", "ACSC", "")
                        + String.format(tx, "T1-2", "RJCT", "<StsRsnInf><AddtlInf>Invalid account</AddtlInf></StsRsnInf>")
                        + String.format(tx, "T1-3", "ACSP", "") + "</OrgnlPmtInfAndSts>"));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL, PaymentState.SUBMITED), states(r));
        assertEquals("Invalid account", ((PaymentInfo) r.items.get(1)).getBankMsg());
    }

    @Test
    void aRejectedGroupFailsTheBatchAndNoReportMakesItUnconfirmedAfterTheTimeout() throws Exception {
        // Group status RJCT with no transaction entries fails every payment of the batch.
        assertEquals(List.of(PaymentState.FAIL, PaymentState.FAIL), states(run("QueryPayImpl", submitted(1, "G1") + submitted(2, "G1")
                + report("G1", "<GrpSts>RJCT</GrpSts></OrgnlGrpInfAndSts>"))));
        // With no report at all, a timeout of 2 turns the three-hour-old submission UNKNOWN, while
        // a timeout of 4 keeps it SUBMITED. This is consistent with the setting being counted in
        // hours since submission.
        assertEquals(List.of(PaymentState.UNKNOWN), states(run("QueryPayImpl", "property.SCBSG_H2H_PAY_STATE_TIMEOUT=2\n" + submitted(1, "N1"))));
        assertEquals(List.of(PaymentState.SUBMITED), states(run("QueryPayImpl", "property.SCBSG_H2H_PAY_STATE_TIMEOUT=4\n" + submitted(1, "N2"))));
    }
}

/*
 * Tests the services of a file-based bank channel. Payment services write one file into an upload
 * folder under a temporary sftp.root and send no request, so r.sent stays empty. Bank files given
 * as '--- file' blocks are handed to the handlers before the service runs, and the balance, detail
 * and payment-state services read what those handlers stored. Stored data lasts across runs:
 * payments written by one run are found later through OverseaDBHelper by detail serial number, and
 * acknowledgement files update them in place, so the order of runs inside a test matters.
 */
package kd.ebg.aqap.banks.dbs.h2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of DBS_H2H, run the platform's way: payments go up as files into the SFTP
 * folder stand-in; balances, details and payment states come from the bank's files, handed to the
 * version's oversea handlers as the platform does.
 */
class DbsH2HServicesTest {
    /**
     * Package prefix for the payment classes, which are named in full, while the other services
     * are named by simple class name.
     */
    private static final String PAY = "kd.ebg.aqap.banks.dbs.h2h.services.payments.";
    /**
     * Today in ddMMyyyy form, the form the upload header and value date are expected to use.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"));

    /**
     * Static, so one folder serves every test in the class and files written by one test stay
     * visible to the others.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void sftpFolder() {
        // Set before any test runs, so every service resolves its folder under the temporary
        // directory and uploads land in sftp/upload.
        System.setProperty("sftp.root", dir.resolve("sftp").toString());
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("DBS_H2H", service, Request.parse(request));
    }

    /**
     * Reads an uploaded file by its exact expected name, so the file-name format itself is
     * asserted: a wrong name makes the read throw.
     */
    private static String uploaded(String fileName) throws Exception {
        return Files.readString(dir.resolve("sftp/upload/" + fileName), StandardCharsets.UTF_8);
    }

    /** A file the bank left, handed by the runner to the version's oversea handlers before the service runs. */
    private static String file(String fileName, String content) {
        // Ends in a newline so file blocks can be concatenated with request lines.
        return "--- file " + fileName + "\n" + content + "\n";
    }

    /** Hands a file the bank left to the handlers, with no service to run after. */
    private static void deliver(String fileName, String content) throws Exception {
        // Runs QueryPayImpl with no payments, so its only effect is the handlers taking in the
        // file.
        run("QueryPayImpl", file(fileName, content));
    }

    /**
     * Builds one SGD overseas payment under index n, where useCN names the payment usage. The text
     * in more is appended verbatim and must end with a newline.
     */
    private static String payment(int n, String useCN, String batch, String detail, String amount, String more) {
        String p = "payment." + n + ".";
        return p + "accNo=0011223344\n" + p + "currency=SGD\n" + p + "payCurrency=SGD\n" + p + "subBizType=overseaPay\n"
                + p + "useCN=" + useCN + "\n" + p + "bankBatchSeqID=" + batch + "\n" + p + "bankDetailSeqID=" + detail + "\n"
                + p + "actualAmount=" + amount + "\n" + p + "incomeAccNo=5566\n" + p + "incomeAccName=JOHN TAN\n"
                + p + "incomeSwiftCode=OCBCSGSG\n" + p + "explanation=SALARY\n" + p + "invoiceNo=INV" + n + "\n" + more;
    }

    /**
     * The organisation id and name appear in the uploaded file names and header, and PGP is
     * switched off.
     */
    private static final String LOGIN = "bank.organization_id=ORG1\nbank.organization_name=ACME\nbank.is_need_pgp=false\n";

    @Test
    void bulkPaymentPutsOneCsvFileAndMarksThePaymentsSubmitted() throws Exception {
        // The property keyed by the payer account supplies the sub-organisation id SUB9, which
        // takes the second slot of the file name and the header.
        Result r = run(PAY + "bpy.PayImpl", LOGIN + "property.dbs_h2h_sub_org_id@0011223344=SUB9\n"
                + payment(1, "BPY", "B1", "D1", "100.5", "payment.1.emails=a@x.sg;b@x.sg\npayment.1.businessTypeCode=SALA\n")
                + payment(2, "BPY", "B1", "D2", "20", ""));
        assertNull(r.error);
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        assertTrue(r.sent.isEmpty());
        // The name is built from organisation id, sub-organisation id and batch id, followed by
        // the csv suffix. Lines are split on CRLF.
        String[] lines = uploaded("ORG1.SUB9.B1.csv.DBSSSGSG.pgp").split("\r\n");
        assertEquals("HEADER," + TODAY + ",SUB9,ACME", lines[0]);
        String[] row = lines[1].split(",", -1);
        assertEquals(List.of("PAYMENT", "BPY", "0011223344", "SGD", "B1", "SGD"), List.of(row).subList(0, 6));
        // 100.5 is written with two decimals. Column 27 holds the amount and column 33 the detail
        // id.
        assertEquals("100.50", row[27]);
        assertEquals("D1", row[33]);
        // The ';'-separated emails are split into consecutive columns.
        assertTrue(lines[1].contains(",SALA,,E,") && lines[1].contains(",a@x.sg,b@x.sg,,,,"));
        // The file has a header, two payment rows and then a trailer at index 3 with count 2 and
        // total 100.50 + 20 = 120.50.
        assertEquals("TRAILER,2,120.50", lines[3]);
    }

    @Test
    void mepsPaymentNamesItsTxtFileWithThePrefixAndSharesCharges() throws Exception {
        // bank.pay_file_name prefixes the file name. With no sub-organisation property the
        // organisation id appears twice, and this usage writes a .txt file.
        Result r = run(PAY + "mep.PayImpl", LOGIN + "bank.pay_file_name=UFF\n"
                + payment(1, "MEPS", "B2", "D21", "2500", "payment.1.payerFeeType=03\npayment.1.payerFeeAccNo=0011223344\n"));
        assertNull(r.error);
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String row = uploaded("UFF.ORG1.ORG1.B2.txt.DBSSSGSG.pgp").split("\r\n")[1];
        // Here the fifth column holds the detail id D21, whereas the bulk file puts the batch id
        // there.
        assertTrue(row.startsWith("PAYMENT,MEP,0011223344,SGD,D21,SGD,"), row);
        // Fee type 03 writes SHA after today's date, followed by the fee account and the payee
        // name.
        assertTrue(row.contains("," + TODAY + ",SHA,0011223344,JOHN TAN,"), row);
        assertTrue(row.contains(",2500.00,"), row);
    }

    @Test
    void telegraphicTransferChargesTheBeneficiaryOnFeeTypeTwo() throws Exception {
        // Fee type 02 with an empty fee account, plus a payee bank code.
        Result r = run(PAY + "tt.PayImpl", LOGIN + payment(1, "TT", "B3", "D31", "7", "payment.1.payerFeeType=02\n"
                + "payment.1.payeeBankCode=UOB\npayment.1.payerFeeAccNo=\n"));
        assertNull(r.error);
        String row = uploaded("ORG1.ORG1.B3.csv.DBSSSGSG.pgp").split("\r\n")[1];
        assertTrue(row.startsWith("PAYMENT,TT,0011223344,SGD,D31,SGD,"), row);
        // Fee type 02 writes BEN, followed by the empty fee account.
        assertTrue(row.contains(",BEN,,JOHN TAN,,"), row);
        // The payee bank code follows the SWIFT code, and amount 7 is written as 7.00.
        assertTrue(row.contains(",OCBCSGSG,,,,UOB,,,7.00,"), row);
    }

    /**
     * One MT940 statement with a comma decimal separator: opening balance 1000,00 credit, a 500,00
     * credit line and a 200,00 debit line, closing balance 1300,00 and available balance 1250,00.
     */
    private static final String MT940 = "{1:F01DBSSSGSGAXXX0000000000}{2:O9401200261211DBSSSGSGAXXX00000000002612111200N}{4:\n"
            + ":20:STMT1\n:25:0011223344\n:28C:1/1\n:60F:C261210SGD1000,00\n"
            + ":61:2612111211C500,00NTRFPAYROLL//R1\n:86:?BENM?ABC CO?BA?998877?BB?OCBC\n"
            + ":61:2612111211D200,00NTRFINV1//R2\n:86:?TXCD?SUPPLIER PAYMENT\n"
            + ":62F:C261211SGD1300,00\n:64:C261211SGD1250,00\n-}";

    @Test
    void balanceIsTheLatestStatementsClosingBalance() throws Exception {
        // Only A940 has a statement, so the second account's missing balance record surfaces in
        // r.error.
        Result r = run("BalanceImpl", "account=A940 SGD\naccount=NOFILE SGD\n" + file("ACME.MT940.20261211.txt", MT940.replace("0011223344", "A940")));
        BalanceInfo balance = (BalanceInfo) r.items.get(0);
        // The :62F: closing balance gives the current balance, :64: the available balance and
        // :60F: the last-day balance.
        assertEquals(new BigDecimal("1300.00"), balance.getCurrentBalance());
        assertEquals(new BigDecimal("1250.00"), balance.getAvailableBalance());
        assertEquals(new BigDecimal("1000.00"), balance.getLastDayAvlBalance());
        // The balance date comes from the closing balance's date.
        assertEquals(LocalDate.of(2026, 12, 11), balance.getBalanceDateTime().toLocalDate());
        assertTrue(r.error.getMessage().contains("余额记录不存在"));
        assertTrue(r.sent.isEmpty());
        // With the closing and available marks switched from C to D, both balances turn negative.
        Result debit = run("BalanceImpl", "account=N940 SGD\n" + file("ACME.MT940.N940.txt",
                MT940.replace("0011223344", "N940").replace(":62F:C", ":62F:D").replace(":64:C", ":64:D")));
        assertEquals(new BigDecimal("-1300.00"), ((BalanceInfo) debit.items.get(0)).getCurrentBalance());
        assertEquals(new BigDecimal("-1250.00"), ((BalanceInfo) debit.items.get(0)).getAvailableBalance());
    }

    @Test
    void detailListsTheStatementLinesWithRunningBalanceAndCounterparty() throws Exception {
        Result r = run("DetailImpl", "account=D940 SGD\nstartDate=2026-12-11\nendDate=2026-12-11\n"
                + file("ACME.MT940.20261211.txt", MT940.replace("0011223344", "D940")));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("500.00"), credit.getCreditAmount());
        // Running balance: 1000 + 500 = 1500 after the credit, and 1500 - 200 = 1300 after the
        // debit, which matches the closing balance.
        assertEquals(new BigDecimal("1500.00"), credit.getBalance());
        // The ?BENM, ?BA and ?BB subfields of :86: give the counterparty's name, account and bank.
        assertEquals("ABC CO", credit.getOppAccName());
        assertEquals("998877", credit.getOppAccNo());
        assertEquals("OCBC", credit.getOppBankName());
        assertEquals(new BigDecimal("200.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("1300.00"), debit.getBalance());
        // ?TXCD text becomes the explanation.
        assertEquals("SUPPLIER PAYMENT", debit.getExplanation());
        // The receipt number is also stored in the detail's JSON map under detail_no.
        assertEquals(debit.getReceiptNo(), com.alibaba.fastjson.JSON.parseObject(debit.getJsonMap()).getString("detail_no"));
        // When ?ORDP is present next to ?BENM, its text is the one taken as the counterparty name.
        Result ordp = run("DetailImpl", "account=O940 SGD\nstartDate=2026-12-11\nendDate=2026-12-11\n" + file("ACME.MT940.O940.txt",
                MT940.replace("0011223344", "O940").replace("?BENM?ABC CO", "?BENM?ABC CO?ORDP?ACME PTE LTD")));
        assertEquals("ACME PTE LTD", ((DetailInfo) ordp.items.get(0)).getOppAccName());
    }

    @Test
    void queryPayGivesTheStatesTheBanksAcknowledgementSet() throws Exception {
        // A stored payment must exist before the query, because it is looked up by detail id DQ1.
        run(PAY + "tt.PayImpl", LOGIN + payment(1, "TT", "BQ", "DQ1", "5", ""));
        // An ACK3 DATA row carries the detail id in column 5 and the status and message in columns
        // 11 and 12.
        Request request = Request.parse(LOGIN + file("ORG1.BQ.ACK3.csv", "HEADER,x\nDATA,1,2,3,4,DQ1,6,7,8,9,10,ACWC,Completed"));
        // The stored payment is put into the request so the service checks it against the file.
        request.payments.put("1", OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DQ1"));
        Result r = ServiceRunner.run("DBS_H2H", "QueryPayImpl", request);
        PaymentInfo paid = (PaymentInfo) r.items.get(0);
        // ACWC is expected to give SUCCESS, and the raw status and message are kept.
        assertEquals(PaymentState.SUCCESS, paid.getState());
        assertEquals("ACWC", paid.getBankStatus());
        assertEquals("Completed", paid.getBankMsg());
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void acknowledgementsSetStatesByLevel() throws Exception {
        // Batch BA holds two payments and batch BR holds one.
        run(PAY + "bpy.PayImpl", LOGIN + payment(1, "BPY", "BA", "DA1", "1", "") + payment(2, "BPY", "BA", "DA2", "2", ""));
        run(PAY + "bpy.PayImpl", LOGIN + payment(1, "BPY", "BR", "DR1", "1", ""));
        // An ACK1 row carries the batch id in column 4 and the status and message in columns 9 and
        // 10, and applies to every payment of that batch. ACTC keeps the payments SUBMITED and
        // records the status.
        deliver("ORG1.ACK1.1.csv", "HEADER,1,2,3,BA,5,6,7,8,ACTC,Accepted\n");
        assertEquals(PaymentState.SUBMITED, OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA2").getState());
        assertEquals("ACTC", OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA2").getBankStatus());
        // A batch-level RJCT fails the payments of that batch.
        deliver("ORG1.ACK1.2.csv", "HEADER,1,2,3,BR,5,6,7,8,RJCT,Bad file\n");
        assertEquals(PaymentState.FAIL, OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DR1").getState());
        // ACK2 rows act per payment: ACCP stays SUBMITED, while RJCT fails the payment and keeps
        // its message.
        deliver("ORG1.ACK2.csv", "DATA,1,2,3,4,DA1,6,7,8,9,10,ACCP,\nDATA,1,2,3,4,DA2,6,7,8,9,10,RJCT,Invalid account\n");
        assertEquals(PaymentState.SUBMITED, OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA1").getState());
        assertEquals("ACCP", OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA1").getBankStatus());
        assertEquals(PaymentState.FAIL, OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA2").getState());
        assertEquals("Invalid account", OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA2").getBankMsg());
        // A later ACK3 RJCT still fails a payment that ACK2 accepted, so the later file decides.
        deliver("ORG1.ACK3.csv", "DATA,1,2,3,4,DA1,6,7,8,9,10,RJCT,Returned\n");
        assertEquals(PaymentState.FAIL, OverseaDBHelper.getPaymentInfoByBankDetailSeqId("DA1").getState());
    }

    @Test
    void eachStatementOfAFileRunsFromItsOwnOpeningBalance() throws Exception {
        // Day template: %1 is the day, %2 the opening mark, %3 the opening amount, %4 the line
        // mark and amount, %5 the closing amount. Day 10 opens D 100 (-100) and a credit of 150
        // gives 50; day 11 opens C 50 and a debit of 30 gives 20.
        String day = ":20:S%1$s\n:25:TWO\n:28C:%1$s/1\n:60F:%2$s2612%1$sSGD%3$s\n:61:2612%1$s12%1$s%4$s,00NTRFX//R%1$s\n"
                + ":62F:C2612%1$sSGD%5$s\n:64:C2612%1$sSGD%5$s\n";
        Result details = run("DetailImpl", "account=TWO SGD\nstartDate=2026-12-10\nendDate=2026-12-11\n" + file("ACME.MT940.TWO.txt",
                String.format(day, "10", "D", "100,00", "C150", "50,00") + String.format(day, "11", "C", "50,00", "D30", "20,00")));
        // Each statement's running balance starts from its own opening balance, not from the
        // previous statement's result.
        assertEquals(new BigDecimal("50.00"), ((DetailInfo) details.items.get(0)).getBalance());
        assertEquals(new BigDecimal("20.00"), ((DetailInfo) details.items.get(1)).getBalance());
        // No file is given here, so the balance comes from the latest statement stored by the
        // previous run, with its opening 50 as the last-day balance.
        Result balance = run("BalanceImpl", "account=TWO SGD\n");
        assertEquals(new BigDecimal("20.00"), ((BalanceInfo) balance.items.get(0)).getCurrentBalance());
        assertEquals(new BigDecimal("50.00"), ((BalanceInfo) balance.items.get(0)).getLastDayAvlBalance());
        // The first statement gets an interim :62M: closing and no :64: line, and both statements'
        // lines must still be read.
        String parts = String.format(day, "10", "D", "100,00", "C150", "50,00").replace(":62F:", ":62M:").replaceFirst(":64:.*\n", "")
                + String.format(day, "11", "C", "50,00", "D30", "20,00");
        Result partDetails = run("DetailImpl", "account=PRT SGD\nstartDate=2026-12-10\nendDate=2026-12-11\n"
                + file("ACME.MT940.PRT.txt", parts.replace("TWO", "PRT")));
        assertEquals(2, partDetails.items.size());
        assertEquals(new BigDecimal("50.00"), ((DetailInfo) partDetails.items.get(0)).getBalance());
    }

    @Test
    void intradayReportKeepsOnlyTodaysLinesInTheFloorLimitCurrency() throws Exception {
        // The kept :61: line has today's entry date; the second line's entry date is yesterday, so
        // it is dropped.
        String mmdd = LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
        String other = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("MMdd"));
        // The :34F: floor limit sets USD, which becomes each kept line's currency.
        Result r = run("DetailImpl", "account=I942 USD\nstartDate=" + LocalDate.now().minusDays(3) + "\nendDate=" + LocalDate.now() + "\n"
                + file("ACME.MT942.txt", ":20:I1\n:25:I942\n:28C:1/1\n:34F:USDC0,\n:13D:2612121200+0800\n"
                + ":61:261212" + mmdd + "C75,00NTRFA//R1\n:86:?TD?COLLECTION\n:61:261211" + other + "C9,00NTRFB//R2"));
        assertEquals(1, r.items.size());
        DetailInfo line = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("75.00"), line.getCreditAmount());
        assertEquals("USD", line.getCurrency());
        // In the intraday report, ?TD text becomes the explanation.
        assertEquals("COLLECTION", line.getExplanation());
        Result ordp = run("DetailImpl", "account=O942 USD\nstartDate=" + LocalDate.now() + "\nendDate=" + LocalDate.now() + "\n"
                + file("ACME.MT942.O942.txt", ":20:O1\n:25:O942\n:28C:1/1\n:34F:USDC0,\n:13D:2612121200+0800\n"
                + ":61:261212" + mmdd + "C75,00NTRFA//R1\n:86:?ORDP?ACME PTE LTD"));
        // ?ORDP gives the counterparty name in the intraday report too.
        assertEquals("ACME PTE LTD", ((DetailInfo) ordp.items.get(0)).getOppAccName());
    }

    @Test
    void detailReadsAReversedCreditAsADebitAndAReversedDebitAsACredit() throws Exception {
        // RC marks a reversed credit and RD a reversed debit.
        Result r = run("DetailImpl", "account=REV SGD\nstartDate=2026-12-11\nendDate=2026-12-11\n"
                + file("ACME.MT940.REV.txt", MT940.replace("0011223344", "REV").replace("C500,00", "RC500,00").replace("D200,00", "RD200,00")));
        assertNull(r.error);
        // The reversed credit of 500 is read as a debit, 1000 - 500 = 500; the reversed debit of
        // 200 is read as a credit, 500 + 200 = 700.
        assertEquals(List.of(new BigDecimal("500.00"), new BigDecimal("500.00")),
                List.of(((DetailInfo) r.items.get(0)).getDebitAmount(), ((DetailInfo) r.items.get(0)).getBalance()));
        assertEquals(List.of(new BigDecimal("200.00"), new BigDecimal("700.00")),
                List.of(((DetailInfo) r.items.get(1)).getCreditAmount(), ((DetailInfo) r.items.get(1)).getBalance()));
        String mmdd = LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
        Result today = run("DetailImpl", "account=R942 USD\nstartDate=" + LocalDate.now() + "\nendDate=" + LocalDate.now() + "\n"
                + file("ACME.MT942.R942.txt", ":20:R1\n:25:R942\n:28C:1/1\n:34F:USDC0,\n:13D:2612121200+0800\n"
                + ":61:261212" + mmdd + "RC75,00NTRFA//R1\n:86:?TD?RETURNED"));
        // The intraday report treats RC the same way, as a debit.
        assertEquals(new BigDecimal("75.00"), ((DetailInfo) today.items.get(0)).getDebitAmount());
    }

    @Test
    void eachPaymentClassTakesOnlyItsOwnUsage() {
        // match() is checked directly on a bare PaymentInfo; the lower-case "meps" is still
        // accepted by the MEPS class and refused by the bulk class.
        PaymentInfo p = new PaymentInfo();
        p.setSubBizType("overseaPay");
        p.setUseCN("meps");
        assertTrue(new kd.ebg.aqap.banks.dbs.h2h.services.payments.mep.PayImpl().match(p));
        assertTrue(!new kd.ebg.aqap.banks.dbs.h2h.services.payments.bpy.PayImpl().match(p));
        p.setUseCN("TT");
        assertTrue(new kd.ebg.aqap.banks.dbs.h2h.services.payments.tt.PayImpl().match(p));
        // A different subBizType makes the TT class refuse a payment even when its usage is TT.
        p.setSubBizType("domestic");
        assertTrue(!new kd.ebg.aqap.banks.dbs.h2h.services.payments.tt.PayImpl().match(p));
    }
}

/*
 * Runs each UOBSG_DC service through ServiceRunner and checks what it returns and, for payments,
 * the pain.001 files it writes into an upload folder under the sftp.root temporary directory.
 * Balances and details come from the MT940 and MT942 files given in the request, and payment
 * states come from pain.002 status reports; the balance test checks that nothing is sent. The pay
 * services share the PAYER settings and payment() records. They differ in which use (FAST, GIRO,
 * TT, MEPS) and which single or batch setting they match, and in whether payments share one file.
 */
package kd.ebg.aqap.banks.uobsg.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.context.EBContext;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of UOBSG_DC run the platform's way: payments go up as pain.001 files into the
 * SFTP folder stand-in; balances, details and payment states come from the bank's files (MT940, MT942,
 * status reports) handed to the version's handlers before the service runs.
 */
class UOBSGDCServicesTest {
    /**
     * Both payment packages hold a class named PayImpl, so those two are run by full name; the
     * other services are found by simple name.
     */
    private static final String PKG = "kd.ebg.aqap.banks.uobsg.dc.services.payment.";
    /**
     * Payer settings for account A1. pay_file_name PFX starts each file name, BANKCITY gives the
     * debtor's country and PAY_COMPANY_ACNT the debtor's name; the failure test renames those last
     * two keys away to see the payment refused.
     */
    private static final String PAYER = "bank.pay_file_name=PFX\nbank.is_need_pgp=false\n"
            + "property.UOBSG_DC_BICCODE@A1=UOVBSGSGXXX\nproperty.UOBSG_DC_BANKCITY@A1=SG\n"
            + "property.UOBSG_DC_PAY_COMPANY_ACNT@A1=KD PTE LTD\nproperty.uobsg_dc_debtor_identification@A1=CID1\n";

    /**
     * A fresh folder for each test, so file counts in one test are not affected by another.
     */
    @TempDir
    Path sftp;

    @BeforeEach
    void sftpFolder() {
        // Set before each test so the services write under this test's folder; sentFiles reads its
        // upload subfolder.
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        // Nothing is prepended; each request carries all the settings it needs.
        return ServiceRunner.run("UOBSG_DC", service, Request.parse(request));
    }

    private static String payment(int n, String detailSeq, String useCN, String amount) {
        // One payment of batch B1 from account A1 in SGD. useCN picks the channel, and n numbers
        // both the entry and the receiver account (R1, R2 and so on).
        String p = "payment." + n + ".";
        return p + "bankBatchSeqID=B1\n" + p + "bankDetailSeqID=" + detailSeq + "\n" + p + "accNo=A1\n" + p + "currency=SGD\n"
                + p + "amount=" + amount + "\n" + p + "useCN=" + useCN + "\n" + p + "incomeAccNo=R" + n + "\n"
                + p + "incomeAccName=Receiver\n" + p + "incomeBankName=DBS\n" + p + "incomeSwiftCode=DBSSSGSGXXX\n"
                + p + "incomeCountry=SG\n" + p + "explanation=INV 7\n" + p + "bookingTime=2026-12-20 09:00:00\n";
    }

    /** The payment files sent, each as its name and content, in name order. */
    private List<String> sentFiles() throws Exception {
        List<String> sent = new ArrayList<>();
        // Sorting by path orders the files by name, and each entry starts with the file name on
        // its own line, which the fast test matches by pattern.
        try (Stream<Path> files = Files.list(sftp.resolve("upload")).sorted()) {
            for (Path file : files.collect(Collectors.toList())) {
                sent.add(file.getFileName() + "\n" + Files.readString(file));
            }
        }
        return sent;
    }

    /**
     * %s is the account in :25:, and amounts use a decimal comma. 60F holds the opening balance,
     * 62F the closing and 64 the available. The debit line has reference B1REF and a :86: line;
     * the credit line is followed by the free line ACME TRADING.
     */
    private static final String MT940 = "--- file UOBSG_MT940_20261211.txt\n:20:S1\n:25:%s\n:28C:1/1\n:60F:C261210SGD1000,00\n"
            + ":61:2612111211D100,00NTRFB1REF//UOB-1\n:86:SUPPLIER\n:61:2612111211C250,50NIBGCUST-2//UOB-2\nACME TRADING\n"
            + ":62F:C261211SGD1150,50\n:64:C261211SGD1100,00\n";

    @Test
    void balanceComesFromTheLatestStatementFile() throws Exception {
        Result r = run("BalanceImpl", "account=940B SGD\n" + String.format(MT940, "940B"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // The closing 1150,50 becomes the current balance, the :64: 1100,00 the available balance
        // and the opening 1000,00 the previous day's; the time is the closing date at midnight.
        assertEquals(List.of(new BigDecimal("1150.50"), new BigDecimal("1100.00"), new BigDecimal("1000.00")),
                List.of(b.getCurrentBalance(), b.getAvailableBalance(), b.getLastDayAvlBalance()));
        assertEquals(LocalDateTime.of(2026, 12, 11, 0, 0), b.getBalanceDateTime());
        assertTrue(r.sent.isEmpty());
        // An account with no statement file raises the no-balance-record error.
        Result none = run("BalanceImpl", "account=NONE SGD\n");
        assertTrue(none.error.getMessage().contains("大华银行余额记录不存在"));
    }

    @Test
    void detailReadsStatementLinesWithRunningBalances() throws Exception {
        Result r = run("DetailImpl", "account=940D SGD\nstartDate=2026-12-11\nendDate=2026-12-11\n" + String.format(MT940, "940D"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // Balances run from the opening 1000.00: the debit gives 1000.00 - 100.00 = 900.00, then
        // the credit gives 900.00 + 250.50 = 1150.50, the closing balance.
        assertEquals(List.of(new BigDecimal("100.00"), new BigDecimal("900.00")), List.of(debit.getDebitAmount(), debit.getBalance()));
        assertEquals(List.of(new BigDecimal("250.50"), new BigDecimal("1150.50")), List.of(credit.getCreditAmount(), credit.getBalance()));
        // The explanation joins the transaction code's name (NTRF reads as Transfer, NIBG as
        // Interbank GIRO), the customer reference in lowercase and the bank reference after //.
        assertEquals("Transfer b1ref UOB-1", debit.getExplanation());
        // The free line after the credit's :61: line becomes the counterparty name.
        assertEquals("ACME TRADING", credit.getOppAccName());
        assertEquals("Interbank GIRO cust-2 UOB-2", credit.getExplanation());
        // With the R prefix the marks flip: RD is booked as a credit and RC as a debit.
        Result reversals = run("DetailImpl", "account=940R SGD\nstartDate=2026-12-11\nendDate=2026-12-11\n"
                + String.format(MT940, "940R").replace("D100,00", "RD100,00").replace("C250,50", "RC250,50"));
        assertNull(reversals.error);
        assertEquals(List.of(new BigDecimal("100.00"), new BigDecimal("250.50")), List.of(
                ((DetailInfo) reversals.items.get(0)).getCreditAmount(), ((DetailInfo) reversals.items.get(1)).getDebitAmount()));
    }

    @Test
    void intradayReportKeepsTodaysLinesAndTakesThePayeeOfTheirOnlyPayment() throws Exception {
        LocalDate today = LocalDate.now();
        // Each MT942 line carries a yyMMdd value date and an MMdd entry date, both built from
        // today.
        String yymmdd = today.format(DateTimeFormatter.ofPattern("yyMMdd"));
        // The range reaches far back and into tomorrow, yet only today's line comes back, so the
        // old :61: line is dropped by its own date. The one payment whose batch ID is cust-3,
        // matching the reference CUST-3 despite the case, supplies the payee account and name.
        Result r = run("DetailImpl", "account=942D SGD\nstartDate=2000-01-01\nendDate=" + today.plusDays(1) + "\n"
                + "payment.1.bankBatchSeqID=cust-3\npayment.1.bankDetailSeqID=D3\npayment.1.incomeAccNo=R3\npayment.1.incomeAccName=Harbour\n"
                + "--- file UOBSG_MT942_1.txt\n:20:I1\n:25:942D\n:28C:1/1\n:34F:SGD0,\n:13D:" + yymmdd + "1200+0800\n"
                + ":61:" + yymmdd + yymmdd.substring(2) + "D75,00NTRFCUST-3//UOB-3\n:61:2601010101C9,00NTRFOLD//UOB-0\n");
        assertNull(r.error);
        assertEquals(1, r.items.size());
        DetailInfo d = (DetailInfo) r.items.get(0);
        assertEquals(List.of(today, new BigDecimal("75.00"), "R3", "Harbour"),
                List.of(d.getTransDate(), d.getDebitAmount(), d.getOppAccNo(), d.getOppAccName()));
        String line = ":61:" + yymmdd + yymmdd.substring(2) + "%s,00NTRF%s//UOB-%s\n";
        // The same reversal rule holds for the intraday report: RD5 becomes a 5.00 credit and RC3
        // a 3.00 debit.
        Result reversals = run("DetailImpl", "account=942R SGD\nstartDate=2000-01-01\nendDate=" + today.plusDays(1) + "\n"
                + "--- file UOBSG_MT942_2.txt\n:20:I2\n:25:942R\n:28C:1/1\n:34F:SGD0,\n:13D:" + yymmdd + "1200+0800\n"
                + String.format(line, "RD5", "REF-4", "4") + String.format(line, "RC3", "REF-5", "5"));
        assertNull(reversals.error);
        assertEquals(List.of(new BigDecimal("5.00"), new BigDecimal("3.00")), List.of(
                ((DetailInfo) reversals.items.get(0)).getCreditAmount(), ((DetailInfo) reversals.items.get(1)).getDebitAmount()));
    }

    @Test
    void fastPaymentsGoInOneFileWithTheirSumAndPurpose() throws Exception {
        // Two FAST payments of batch B1 go out in one file, and both come back submitted.
        Result r = run(PKG + "fast.PayImpl", PAYER + payment(1, "D1", "FAST", "10.50") + payment(2, "D2", "FAST", "2.25"));
        assertNull(r.error);
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
        List<String> files = sentFiles();
        assertEquals(1, files.size());
        String file = files.get(0);
        // The name is PFX, seven digits and .xml.pgp, even though is_need_pgp is false.
        assertTrue(file.matches("(?s)PFX\\d{7}\\.xml\\.pgp\n.*"));
        // MsgId is the batch ID, and CtrlSum adds the amounts: 10.50 + 2.25 = 12.75.
        assertTrue(file.contains("<MsgId>B1</MsgId>") && file.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>12.75</CtrlSum>"));
        // FAST payments use service level URNS, and the debtor's name and country come from the
        // payer settings.
        assertTrue(file.contains("<SvcLvl><Cd>URNS</Cd></SvcLvl>") && file.contains("<Dbtr><Nm>KD PTE LTD</Nm><PstlAdr><Ctry>SG</Ctry>"));
        assertTrue(file.contains("<EndToEndId>D2</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"SGD\">2.25</InstdAmt>"));
        // The purpose code BEXP also leads the single remittance line, prefixed 3:, before the
        // explanation.
        assertTrue(file.contains("<Purp><Cd>BEXP</Cd></Purp><RmtInf><Ustrd>3:BEXP INV 7</Ustrd></RmtInf>"));
    }

    @Test
    void ttOverseaPaymentSendsItsActualAmountChargesAndAddressLines() throws Exception {
        // incomeCountry is a full country name, the payee address is 36 characters long, and
        // actualAmount 8.00 in USD differs from the amount 10.50.
        String tt = payment(1, "D1", "TT", "10.50").replace("incomeCountry=SG", "incomeCountry=United States")
                + "payment.1.subBizType=overseaPay\npayment.1.actualAmount=8.00\npayment.1.payCurrency=USD\n"
                + "payment.1.payerFeeType=03\npayment.1.incomeAddress=" + "A".repeat(35) + "B\n";
        Result r = run(PKG + "tt.PayImpl", PAYER + tt);
        assertNull(r.error);
        String file = sentFiles().get(0);
        // CtrlSum and InstdAmt use actualAmount and payCurrency rather than amount and currency,
        // and TT uses service level URGP.
        assertTrue(file.contains("<CtrlSum>8.00</CtrlSum>") && file.contains("<SvcLvl><Cd>URGP</Cd>"));
        // payerFeeType 03 is sent as charge bearer SHAR.
        assertTrue(file.contains("<InstdAmt Ccy=\"USD\">8.00</InstdAmt></Amt><ChrgBr>SHAR</ChrgBr>"));
        // The country name becomes its two-letter code, and the address is cut into lines of at
        // most 35 characters: 35, then 1.
        assertTrue(file.contains("<Ctry>US</Ctry><AdrLine>" + "A".repeat(35) + "</AdrLine><AdrLine>B</AdrLine>"));
        // TT splits the remittance into two lines: 1: for the purpose and 3: for the explanation.
        assertTrue(file.contains("<RmtInf><Ustrd>1:BEXP</Ustrd><Ustrd>3:INV 7</Ustrd></RmtInf>"));
    }

    @Test
    void singlePayServicesSendOneFilePerPayment() throws Exception {
        // SingleFastPayImpl writes one file per payment, so the FAST and GIRO payments give two
        // files of one transaction each; GIRO uses service level NURG.
        assertNull(run("SingleFastPayImpl", PAYER + payment(1, "D1", "FAST", "1.00") + payment(2, "D2", "GIRO", "2.00")).error);
        List<String> files = sentFiles();
        assertEquals(2, files.size());
        assertTrue(files.stream().anyMatch(f -> f.contains("<NbOfTxs>1</NbOfTxs><CtrlSum>2.00</CtrlSum>") && f.contains("<Cd>NURG</Cd>")));
        // SingleTTPayImpl adds one file for the MEPS payment, and the folder still holds this
        // test's earlier files, hence three.
        assertNull(run("SingleTTPayImpl", PAYER + payment(3, "D3", "MEPS", "3.00")).error);
        assertEquals(3, sentFiles().size());
    }

    @Test
    void paymentStopsWithoutThePayersSettingsOrAKnownCountry() throws Exception {
        // Renaming the key drops the setting, which stops the payment with the missing-field
        // error.
        Result noCity = run(PKG + "fast.PayImpl", PAYER.replace("UOBSG_DC_BANKCITY", "x") + payment(1, "D1", "FAST", "1"));
        assertTrue(noCity.error.getMessage().contains("付款银行国家/地区不能为空"));
        Result noName = run(PKG + "fast.PayImpl", PAYER.replace("UOBSG_DC_PAY_COMPANY_ACNT", "x") + payment(1, "D1", "FAST", "1"));
        assertTrue(noName.error.getMessage().contains("付款公司名称（英文）不能为空"));
        // A country name with no known code is an error that names it.
        Result country = run(PKG + "tt.PayImpl", PAYER + payment(1, "D1", "TT", "1").replace("=SG\n", "=Atlantis\n"));
        assertTrue(country.error.getMessage().contains("Atlantis"));
        // No upload folder exists afterwards, so each of these checks fails before any file is
        // written.
        assertTrue(!Files.exists(sftp.resolve("upload")));
    }

    @Test
    void eachPayServiceMatchesItsUseAndTheSingleOrBatchSetting() {
        PaymentInfo fast = new PaymentInfo();
        // Lowercase giro is still matched by the fast services, as the assertions below show.
        fast.setUseCN("giro");
        PaymentInfo meps = new PaymentInfo();
        meps.setUseCN("MEPS");
        for (String setting : new String[] {"single", "batch"}) {
            EBContext context = new EBContext();
            // uobsg_dc_pay picks the style: batch selects the PayImpl classes and single the
            // Single classes, while a GIRO use never matches a TT class.
            context.getPropertyValues().put("uobsg_dc_pay", setting);
            EBContext.setContext(context);
            boolean single = setting.equals("single");
            assertEquals(List.of(!single, single, false, false),
                    List.of(new kd.ebg.aqap.banks.uobsg.dc.services.payment.fast.PayImpl().match(fast),
                            new kd.ebg.aqap.banks.uobsg.dc.services.payment.fast.SingleFastPayImpl().match(fast),
                            new kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.PayImpl().match(fast),
                            new kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.SingleTTPayImpl().match(fast)));
            assertEquals(List.of(!single, single),
                    List.of(new kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.PayImpl().match(meps),
                            new kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.SingleTTPayImpl().match(meps)));
        }
        // Clears the context so later tests do not see the last setting.
        EBContext.setContext(null);
    }

    /**
     * One submitted payment whose submit time is three hours before the class loads; QUERY is
     * built once.
     */
    private static final String QUERY = "payment.1.bankDetailSeqID=Q1\npayment.1.state=SUBMITED\npayment.1.submitSuccessTime="
            + LocalDateTime.now().minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\n";

    @Test
    void queryPayMakesAPaymentWithoutResultUnconfirmedAfterTheTimeout() throws Exception {
        // A two-hour timeout against a three-hour-old submit makes the payment unknown with the
        // unconfirmed message. The FAIL payment keeps its state, because only submitted payments
        // are checked.
        Result r = run("QueryPayImpl", "property.UOBSG_DC_PAY_STATE_TIMEOUT=2\n" + QUERY
                + QUERY.replace("payment.1", "payment.2").replace("Q1", "Q2").replace("SUBMITED", "FAIL"));
        assertNull(r.error);
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals("交易未确认", ((PaymentInfo) r.items.get(0)).getStateMsg());
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(1)).getState());
        // A four-hour timeout is not yet reached, and a non-numeric or empty value applies no
        // timeout, so the payment stays submitted; the value doubles as the assertion message.
        for (String timeout : new String[] {"4", "abc", ""}) {
            Result kept = run("QueryPayImpl", "property.UOBSG_DC_PAY_STATE_TIMEOUT=" + timeout + "\n" + QUERY);
            assertEquals(PaymentState.SUBMITED, ((PaymentInfo) kept.items.get(0)).getState(), timeout);
        }
    }

    /** A query of kept payments after the bank left a status report, as the platform runs it. */
    private static List<PaymentInfo> queryAfterReport(String batch, String fileName, String report) throws Exception {
        // Two payments of one batch with detail IDs batch-1 and batch-2, followed by the report
        // file under fileName.
        Request request = Request.parse("payment.1.bankBatchSeqID=" + batch + "\npayment.1.bankDetailSeqID=" + batch + "-1\n"
                + "payment.2.bankBatchSeqID=" + batch + "\npayment.2.bankDetailSeqID=" + batch + "-2\n--- file " + fileName + "\n" + report);
        // The payments are marked submitted and stored with OverseaDBHelper, so the query starts
        // from saved submitted payments.
        request.payments.values().forEach(p -> p.setState(PaymentState.SUBMITED));
        OverseaDBHelper.savePaymentInfos(new ArrayList<>(request.payments.values()));
        Result r = ServiceRunner.run("UOBSG_DC", "QueryPayImpl", request);
        assertNull(r.error);
        return r.items.stream().map(PaymentInfo.class::cast).collect(Collectors.toList());
    }

    private static String report(String msgId, String body) {
        // A pain.002 report for msgId. body closes the group element itself, so a test can put a
        // group status inside it or per-payment blocks after it.
        return "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt><OrgnlGrpInfAndSts>"
                + "<OrgnlMsgId>" + msgId + "</OrgnlMsgId>" + body + "</CstmrPmtStsRpt></Document>";
    }

    @Test
    void statusReportsSetTheBatchOrEachPaymentsState() throws Exception {
        // Group status RJCT fails every payment of the batch, and AddtlInf becomes each payment's
        // bankMsg; the report file names end in different ways, and each is read.
        List<PaymentInfo> rejected = queryAfterReport("G1", "PA0112001_1.xml.xml", report("G1",
                "<GrpSts>RJCT</GrpSts><StsRsnInf><AddtlInf>Invalid debtor account</AddtlInf></StsRsnInf></OrgnlGrpInfAndSts>"));
        assertTrue(rejected.stream().allMatch(p -> p.getState() == PaymentState.FAIL && "Invalid debtor account".equals(p.getBankMsg())));
        // A PART group status leaves the payments unknown.
        assertEquals(PaymentState.UNKNOWN, queryAfterReport("G2", "PA0112002R1.xml", report("G2",
                "<GrpSts>PART</GrpSts></OrgnlGrpInfAndSts>")).get(0).getState());
        String tx = "<OrgnlPmtInfAndSts><TxInfAndSts><OrgnlEndToEndId>%s</OrgnlEndToEndId><TxSts>%s</TxSts></TxInfAndSts></OrgnlPmtInfAndSts>";
        // With no group status, each TxSts applies to the payment whose detail ID equals
        // OrgnlEndToEndId: ACCP means success and RJCT failure.
        List<PaymentInfo> each = queryAfterReport("T1", "PA0112003O1.xml", report("T1", "</OrgnlGrpInfAndSts>"
                + String.format(tx, "T1-1", "ACCP") + String.format(tx, "T1-2", "RJCT")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), each.stream().map(PaymentInfo::getState).collect(Collectors.toList()));
        // Two transactions in one OrgnlPmtInfAndSts block give the same result as separate blocks.
        List<PaymentInfo> oneBlock = queryAfterReport("T2", "PA0112005O1.xml", report("T2", "</OrgnlGrpInfAndSts><OrgnlPmtInfAndSts>"
                + "<TxInfAndSts><OrgnlEndToEndId>T2-1</OrgnlEndToEndId><TxSts>ACCP</TxSts></TxInfAndSts>"
                + "<TxInfAndSts><OrgnlEndToEndId>T2-2</OrgnlEndToEndId><TxSts>RJCT</TxSts></TxInfAndSts></OrgnlPmtInfAndSts>"));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), oneBlock.stream().map(PaymentInfo::getState).collect(Collectors.toList()));
        // an unknown group status leaves the payments as they were
        assertEquals(PaymentState.SUBMITED, queryAfterReport("G3", "PA0112004A1.xml.xml", report("G3",
                "<GrpSts>XXXX</GrpSts></OrgnlGrpInfAndSts>")).get(0).getState());
    }
}

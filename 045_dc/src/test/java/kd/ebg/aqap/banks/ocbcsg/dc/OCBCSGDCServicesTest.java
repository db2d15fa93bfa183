/*
 * Runs each payment service through ServiceRunner and checks the fixed-width file it writes to the
 * upload folder under a temporary SFTP root. It then feeds MT940 and MT942 files to the registered
 * handlers and reads back the stored details, balances and payment states. Each test gets its own
 * folder, because JUnit makes a new @TempDir per test and sftpFolder points the sftp.root system
 * property at it before any service runs. sentFile reads only the first file it lists, so a test
 * that sends twice must leave one file in the folder before it reads again. Payments saved by
 * submitted are the ones the handlers later find and mark paid.
 */
package kd.ebg.aqap.banks.ocbcsg.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;
import kd.ebg.aqap.proxy.oversea.repository.OverseaDetailRepository;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of OCBCSG_DC run the platform's way: payments go as files to the SFTP
 * folder stand-in, their results come back in MT940/MT942 files read by the registered handlers.
 */
class OCBCSGDCServicesTest {
    private static final String PKG = "kd.ebg.aqap.banks.ocbcsg.dc.services.payment.";
    /**
     * One payment written as key=value lines for Request.parse. Tests append a use code and other
     * fields, or replace parts of the text, to build each case. bank.pay_file_name gives the file
     * prefix PFX unless an account-keyed property overrides it.
     */
    private static final String PAYMENT = "bank.pay_file_name=PFX\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.accNo=501234567001\npayment.1.currency=SGD\npayment.1.amount=12.30\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeSwiftCode=DBSSSGSGXXX\npayment.1.explanation=INV 7\n";
    /**
     * Today as yyyyMMdd. The services put this form in file names and record dates.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    @TempDir
    Path sftp;

    @BeforeEach
    void sftpFolder() {
        // The property must be set before any service call, so that uploads land in the folder
        // that sentFile lists.
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        // Runs one service under the bank code with the parsed request. The Result carries the
        // produced items, any error and what was sent to the bank.
        return ServiceRunner.run("OCBCSG_DC", service, Request.parse(request));
    }

    /** The one payment file sent: its name, then its lines. */
    private List<String> sentFile() throws Exception {
        // Files.list gives no order, and only the first entry is read, so the caller must make
        // sure the upload folder holds exactly one file.
        try (Stream<Path> files = Files.list(sftp.resolve("upload"))) {
            Path file = files.collect(Collectors.toList()).get(0);
            List<String> lines = new java.util.ArrayList<>(Files.readAllLines(file));
            lines.add(0, file.getFileName().toString());
            return lines;
        }
    }

    private static PaymentInfo payment(Result r) {
        // Fails the test on any service error before the first item is cast to PaymentInfo.
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void giroPaymentSendsHeaderDetailAndInvoiceLines() throws Exception {
        PaymentInfo p = payment(run(PKG + "giro.PayImpl", PAYMENT + "payment.1.useCN=GIRO\npayment.1.emails=ap@x.sg\n"));
        assertEquals(PaymentState.SUBMITED, p.getState());
        List<String> file = sentFile();
        // The name is built as prefix, GPAY for a GIRO use, GIROFAST, the batch ID, today's date,
        // a six-digit number and .txt.pgp.
        assertTrue(file.get(0).matches("PFX_GPAY_GIROFAST_B1_" + TODAY + "_\\d{6}\\.txt\\.pgp"));
        // The header starts with a record code, today's date, the paying bank's SWIFT code and
        // then the payer account.
        assertTrue(file.get(1).startsWith("10   " + TODAY + "OCBCSGSGXXX501234567001 "));
        assertTrue(file.get(1).contains("GIROD1 ") && file.get(1).length() == 1000);
        String detail = file.get(2);
        assertTrue(detail.startsWith("DBSSSGSGXXXR1 ") && detail.length() == 1000);
        // The amount 12.30 is written without a decimal point as seventeen digits,
        // 00000000000001230. It is followed by 35 blanks and the purpose OTHR with the detail ID,
        // and the email is written after an E.
        assertTrue(detail.contains("00000000000001230" + " ".repeat(35) + "OTHRD1 ") && detail.contains("Eap@x.sg "));
        // The third line holds the invoice text, checked after trimming its padding.
        assertEquals("INV", file.get(3).trim());
    }

    @Test
    void fastPaymentIsNamedAndMarkedFast() throws Exception {
        // The lower-case use code fast still gives the FPAY file type. The booking time's date
        // appears in the header, day first, after the detail ID padded to twenty characters.
        payment(run(PKG + "giro.PayImpl", PAYMENT + "payment.1.useCN=fast\npayment.1.bookingTime=2026-12-20 09:00:00\n"));
        List<String> file = sentFile();
        assertTrue(file.get(0).startsWith("PFX_FPAY_GIROFAST_B1_"), file.get(0));
        assertTrue(file.get(1).contains("FASTD1              20122026"));
    }

    @Test
    void iftPaymentTakesTheAccountsFilePrefixAndBookingDate() throws Exception {
        // The account-keyed property pay_file_name@<account> replaces the bank-wide prefix PFX
        // with ACC. A booking time sets the book flag to "1" and puts its date, year first, after
        // the currency.
        PaymentInfo p = payment(run(PKG + "ift.PayImpl", PAYMENT + "payment.1.useCN=IFT\nproperty.pay_file_name@501234567001=ACC\n"
                + "payment.1.bookingTime=2026-12-20 09:00:00\n"));
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("1", p.getBookFlag());
        List<String> file = sentFile();
        assertTrue(file.get(0).startsWith("ACC_IFTP_ALLSWIFT_B1_"));
        // The IFT record is a single line of 1928 characters. It holds the type padded to four,
        // the detail ID padded to twenty, the payer account, the currency, the value date, the
        // currency again with the amount, the N flag and the receiver account.
        assertTrue(file.get(1).startsWith("IFT D1              501234567001  SGD20261220SGD12.30          N    R1 "));
        assertTrue(file.get(1).contains("INV 7 ") && file.get(1).length() == 1928);

        // The first file is removed so that sentFile, which reads only the first listed file, sees
        // the second payment's file.
        Files.delete(sftp.resolve("upload").resolve(file.get(0)));
        // Without an explanation the field is left blank: the record holds no literal "null" and
        // keeps its 1928 length.
        payment(run(PKG + "ift.PayImpl", PAYMENT.replace("payment.1.explanation=INV 7\n", "") + "payment.1.useCN=IFT\n"));
        String noExplanation = sentFile().get(1);
        assertFalse(noExplanation.contains("null"));
        assertEquals(1928, noExplanation.length());
    }

    @Test
    void mepsPaymentSplitsTheAddressBlanksAMissingOneAndTakesTheBanksRoutingCode() throws Exception {
        // A 40-character address is longer than one 35-character address field, so the service
        // must split it. The receiver name used below is also longer than 35 characters.
        String address = "A".repeat(35) + "B".repeat(5);
        String name = "Harbour Front Engineering Services Pte Ltd";
        payment(run(PKG + "meps.PayImpl", PAYMENT.replace("DBSSSGSGXXX", "HSBCSGSGXXX").replace("Receiver", name) + "payment.1.useCN=MEPS\n"
                + "payment.1.payerFeeType=03\npayment.1.incomeAddress=" + address + "\n"));
        List<String> file = sentFile();
        assertTrue(file.get(0).startsWith("PFX_MEPS_ALLSWIFT_B1_"));
        String record = file.get(1);
        // Fee type 03 is written as SHA, and the amount follows the date after three blanks.
        assertTrue(record.startsWith("MEPSD1              501234567001  SGD" + TODAY + "   12.30" + " ".repeat(12) + "SHAR1 "));
        // The 35 A's fill the first address field, and the 5 B's start the second, which is padded
        // with 30 blanks. The 70 and 105 blanks after them stand for fields that get no value.
        // After those comes the seven-digit code the service writes for the changed receiving
        // SWIFT code.
        assertTrue(record.contains(address + " ".repeat(30 + 70 + 105) + "7232141 "));
        // The name is cut to its first 35 characters, and the address follows it directly.
        assertTrue(record.contains(name.substring(0, 35) + address));
        assertEquals(1928, record.length());
    }

    @Test
    void ttPaymentSendsOneRecordAndNeedsThePayeeAddress() throws Exception {
        // Fee type 01 is written as OUR, and the payment is switched to USD.
        String tt = PAYMENT + "payment.1.useCN=TT\npayment.1.currency=USD\npayment.1.payerFeeType=01\npayment.1.incomeCountry=US\n";
        payment(run(PKG + "tt.PayImpl", tt + "payment.1.incomeAddress=1 Main St\npayment.1.incomeBankName=Chase\n"));
        List<String> file = sentFile();
        assertTrue(file.get(0).startsWith("PFX_TELE_ALLSWIFT_B1_"));
        assertTrue(file.get(1).startsWith("TT  D1              501234567001  USD" + TODAY + "USD12.30" + " ".repeat(12) + "OURR1 "));
        assertTrue(file.get(1).contains("1 Main St ") && file.get(1).contains("Chase ") && file.get(1).length() == 1928);

        // B2 gives the second payment its own batch ID. Without incomeAddress the service raises
        // the mandatory-address error and writes no file, so upload still holds only the first
        // file.
        Result noAddress = run(PKG + "tt.PayImpl", tt.replace("B1", "B2"));
        assertTrue(noAddress.error.getMessage().contains("Payee Address 1 Mandatory"));
        assertEquals(1, sftp.resolve("upload").toFile().list().length);
    }

    @Test
    void eachPayServiceMatchesItsUse() {
        PaymentInfo p = new PaymentInfo();
        // Each use code must be taken by exactly one of the four services, listed in the order
        // giro, IFT, MEPS, TT. The giro service takes both giro and FAST, and the lower-case giro
        // and meps still match their services.
        for (String use : new String[] {"giro", "FAST", "IFT", "meps", "TT"}) {
            p.setUseCN(use);
            assertEquals(List.of(use.equalsIgnoreCase("giro") || use.equals("FAST"), use.equals("IFT"), use.equals("meps"), use.equals("TT")),
                    List.of(new kd.ebg.aqap.banks.ocbcsg.dc.services.payment.giro.PayImpl().match(p),
                            new kd.ebg.aqap.banks.ocbcsg.dc.services.payment.ift.PayImpl().match(p),
                            new kd.ebg.aqap.banks.ocbcsg.dc.services.payment.meps.PayImpl().match(p),
                            new kd.ebg.aqap.banks.ocbcsg.dc.services.payment.tt.PayImpl().match(p)));
        }
    }

    /**
     * A SUBMITED payment whose submit time is three hours before the run. The timeout property is
     * weighed against this age, in hours, as the results for 2 and 4 show.
     */
    private static final String QUERY = "payment.1.bankDetailSeqID=Q1\npayment.1.state=SUBMITED\npayment.1.submitSuccessTime="
            + LocalDateTime.now().minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\n";

    @Test
    void queryPayMakesAPaymentWithoutResultUnconfirmedAfterTheTimeout() throws Exception {
        // With a timeout of 2, the three-hour-old SUBMITED payment becomes UNKNOWN. The second
        // payment, already SUCCESS, keeps its state, and nothing is sent to the bank.
        Result r = run("QueryPayImpl", "property.OCBC_SG_PAY_STATE_TIMEOUT=2\n" + QUERY
                + QUERY.replace("payment.1", "payment.2").replace("Q1", "Q2").replace("SUBMITED", "SUCCESS"));
        assertNull(r.error);
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals("交易未确认", ((PaymentInfo) r.items.get(0)).getStateMsg());
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(1)).getState());
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void queryPayKeepsTheStateWithinTheTimeoutOrWithoutAUsableOne() throws Exception {
        // A timeout of 4 exceeds the three-hour age. The values 0, abc and the empty string give
        // no usable timeout. In every one of these cases the state stays SUBMITED.
        for (String timeout : new String[] {"4", "0", "abc", ""}) {
            Result r = run("QueryPayImpl", "property.OCBC_SG_PAY_STATE_TIMEOUT=" + timeout + "\n" + QUERY);
            assertEquals(PaymentState.SUBMITED, payment(r).getState(), timeout);
        }
    }

    /** Gives the file to every registered handler through the runner, as the platform does with each file the bank leaves. */
    private static void handle(String name, String content) throws Exception {
        // The "--- file" line hands the named file content to the handlers. Any error they raise
        // comes back as the result's error and fails the test.
        assertNull(run("QueryPayImpl", "--- file " + name + "\n" + content).error);
    }

    private static PaymentInfo submitted(String bankDetailSeqID) {
        PaymentInfo p = new PaymentInfo();
        p.setBankDetailSeqID(bankDetailSeqID);
        p.setIncomeAccName("Stored Name");
        p.setState(PaymentState.SUBMITED);
        // The payment is saved so a handler can find it by its detail ID and mark it paid. Its
        // stored receiver name later becomes the matched detail's counterparty name.
        SpringContextUtil.getBean(PaymentInfoRepository.class).save(p);
        return p;
    }

    @Test
    void mt940StatementGivesRunningBalancesClosingBalanceAndPaysTheMatchedPayment() throws Exception {
        PaymentInfo paid = submitted("P940");
        handle("ACC_MT940_1.txt", "{1:F01OCBCSGSGAXXX0000000000}{2:O940}{4:\n:20:S1\n:25:940000000001\n:28C:1/1\n"
                + ":60F:D261210SGD100,00\n:61:2612111211D12,30NTRFp940//B1\n:86:GIRO PAYMENT\n"
                + ":61:2612111211C200,00NTRFNONREF//B2\n:86:FAST RECEIPT\nREF 9\nLIM SUPPLIES\n"
                + ":61:2612111211RC5,00NTRFX1//B3\n:62F:C261211SGD82,70\n:64:C261211SGD80,00\n-}\n");
        // The :61: reference p940 is lower case, yet it finds payment P940, which becomes SUCCESS.
        assertEquals(PaymentState.SUCCESS, paid.getState());
        List<OverseaDetail> details = new OverseaDetailRepository().queryDetail(null, LocalDate.of(2026, 12, 11),
                LocalDate.of(2026, 12, 11), "940000000001", null);
        assertEquals(3, details.size());
        // The RC line of 5,00 is stored with the CREDIT flag.
        assertEquals(List.of("DEBIT", "CREDIT", "CREDIT"), details.stream().map(OverseaDetail::getCordFlag).collect(Collectors.toList()));
        // Running balances start from the opening :60F: D100,00, read as -100.00. The debit of
        // 12,30 gives -112.30, the credit of 200,00 gives 87.70, and the RC line lowers that by 5
        // to 82.70, the :62F: closing balance.
        assertEquals(List.of(new BigDecimal("-112.30"), new BigDecimal("87.70"), new BigDecimal("82.70")),
                details.stream().map(OverseaDetail::getBalance).collect(Collectors.toList()));
        // For the matched debit, the counterparty name comes from the stored payment, not from the
        // statement. The credit takes its name from the last :86: line.
        assertEquals("Stored Name", details.get(0).getBenefitAccName());
        assertEquals("P940", details.get(0).getPayid());
        assertEquals("LIM SUPPLIES", details.get(1).getBenefitAccName());
        OverseaBalance balance = new OverseaBalanceRepository().getLastestBalance("940000000001", null, "OCBCSG_DC", "SGD");
        // :62F: gives the current balance and :64: gives the available one. The debit opening
        // balance becomes the previous day's balance of -100.00.
        assertEquals(new BigDecimal("82.70"), balance.getCurrentBalance());
        assertEquals(new BigDecimal("80.00"), balance.getAvailableBalance());
        assertEquals(new BigDecimal("-100.00"), balance.getLastDayBalance());
    }

    @Test
    void mt940BlocksOfOneAccountEachRunFromTheirOwnOpeningBalance() throws Exception {
        // Two blocks of the same account. Each block runs from its own :60F:, so the first gives
        // 100 - 10 = 90.00 and the second gives 90 + 5 = 95.00.
        handle("ACC_MT940_2.txt", "{1:F01OCBCSGSGAXXX0000000000}{2:O940}{4:\n:20:S1\n:25:940000000002\n:28C:1/1\n"
                + ":60F:C261210SGD100,00\n:61:2612111211D10,00NTRFX1//B1\n:62F:C261211SGD90,00\n-}\n"
                + "{1:F01OCBCSGSGAXXX0000000000}{2:O940}{4:\n:20:S2\n:25:940000000002\n:28C:2/1\n"
                + ":60F:C261211SGD90,00\n:61:2612111211C5,00NTRFX2//B2\n:62F:C261211SGD95,00\n-}\n");
        List<OverseaDetail> details = new OverseaDetailRepository().queryDetail(null, LocalDate.of(2026, 12, 11),
                LocalDate.of(2026, 12, 11), "940000000002", null);
        assertEquals(List.of(new BigDecimal("90.00"), new BigDecimal("95.00")),
                details.stream().map(OverseaDetail::getBalance).collect(Collectors.toList()));
    }

    @Test
    void mt942ReportKeepsOnlyTodaysLinesAndPaysTheMatchedPayment() throws Exception {
        PaymentInfo paid = submitted("P942");
        // Month and day of today, the entry-date part of a :61: line.
        String mmdd = TODAY.substring(4);
        String line = ":61:%s%sC%s,00NTRF%s//B1\n";
        // The first :61: line is dated today and references P942. The second is dated in an
        // earlier month and must be dropped.
        handle("ACC_MT942_1.txt", ":20:S2\n:25:942000000001\n:28C:1/1\n:34F:SGD0,\n:13D:2612121200+0800\n"
                + String.format(line, TODAY.substring(2), mmdd, "7", "P942") + ":86:TT REMITTANCE\nHARBOUR TRADING\n"
                + String.format(line, "261101", "1101", "9", "OLD"));
        assertEquals(PaymentState.SUCCESS, paid.getState());
        // A query over all dates finds only today's line. Its 7,00 is read as 7.00, and its
        // counterparty name comes from the last :86: line.
        List<OverseaDetail> details = new OverseaDetailRepository().queryDetail(null, LocalDate.MIN, LocalDate.MAX, "942000000001", "SGD");
        assertEquals(1, details.size());
        assertEquals(new BigDecimal("7.00"), details.get(0).getTxAmt());
        assertEquals("HARBOUR TRADING", details.get(0).getBenefitAccName());
        // The handler does not take a file whose name is written with a hyphen in this form.
        assertFalse(new kd.ebg.aqap.banks.ocbcsg.dc.services.handler.OCBCSG_DC_MT942_Handler().isNeedToProcessFile("MT942-1.txt"));
    }
}

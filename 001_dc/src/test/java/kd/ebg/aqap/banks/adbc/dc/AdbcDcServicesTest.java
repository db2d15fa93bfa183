/*
 * Drives each ADBC_DC service through ServiceRunner with a parsed request text and a queue of
 * canned bank replies, then checks the returned items, any raised error and the messages the
 * service sent. run adds the user id setting and puts one shared reply header before each reply,
 * so a service consumes replies in the order it sends requests. doc, row and giro build reply
 * bodies, and doc's ProcessCode decides success or failure. Each test asserts on both the parsed
 * results and the packed requests.
 */
package kd.ebg.aqap.banks.adbc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of ADBC_DC, run the platform's way against the front-end stand-in. */
class AdbcDcServicesTest {
    /** The bank's reply header, ended by CRLF as the parsers expect. */
    private static final String HEAD = "{H:ADBCBEDCU000000120261201120000eb.qry.001.1XML2026120112000001"
            + "0000000000000000202612011200000100000000001         }\r\n";

    /** Runs a service on the request text, the front-end answering with each reply after the header. */
    private static Result run(String service, String request, String... replies) throws Exception {
        // The user id setting is prepended to every request, and the sent headers are expected to
        // start with it right after "{H:".
        Request parsed = Request.parse("bank.user_id=U0000001\n" + request);
        for (String reply : replies) {
            // Every reply gets the same fixed header whatever the service; a service that queries
            // several days consumes one reply per request.
            parsed.replies.add(HEAD + reply);
        }
        return ServiceRunner.run("ADBC_DC", service, parsed);
    }

    /**
     * ProcessResult is "result " plus the code, so E0102 yields "result E0102", and the error
     * tests can check that both code and text reach the message.
     */
    private static String doc(String code, String processCode, String rest) {
        return "<Document xmlns=\"" + code + "\"><RspnInfo><ProcessCode>" + processCode
                + "</ProcessCode><ProcessResult>result " + processCode + "</ProcessResult></RspnInfo>" + rest + "</Document>";
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void todayBalanceReadsBalancesAndSendsTheBodyLengthInTheHeader() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n", doc("eb.qry.001.1", "S0000",
                "<AccountBalance><Account>A1</Account><Balance>100.50</Balance><DoBalance>90</DoBalance></AccountBalance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("100.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("90"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        String body = sent.substring(sent.indexOf("}\r\n") + 3);
        assertTrue(sent.startsWith("{H:U0000001ADBCBEDC") && sent.contains("eb.qry.001.1XML"));
        // The header carries the body's UTF-8 byte length as eight zero-padded digits followed by
        // 1 and nine spaces, so a 150-byte body would appear as 00000150 then 1.
        assertTrue(sent.contains(String.format("%08d1         }\r\n", body.getBytes(StandardCharsets.UTF_8).length)));
        assertTrue(body.contains("<Document xmlns=\"eb.qry.001.1\">") && body.contains("<Account>A1</Account>"));
    }

    @Test
    void balanceRaisesTheBanksErrorCode() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n", doc("eb.qry.001.1", "E0102", ""));
        assertTrue(r.error.getMessage().contains("E0102") && r.error.getMessage().contains("result E0102"));
        // The historical balance service uses eb.qry.039.1 and raises the bank's code the same
        // way.
        Result his = run("HisBalanceImpl", "account=A1 CNY\n", doc("eb.qry.039.1", "E0103", ""));
        assertTrue(his.error.getMessage().contains("E0103"));
    }

    @Test
    void hisBalanceQueriesOneDayAtATime() throws Exception {
        // A two-day range makes two requests, one per day with its own Date, so two replies are
        // queued; the second reply omits Hisdate, yet its balance time is still 23:59:59 of the
        // second day, so the time follows the queried day.
        Result r = run("HisBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n",
                doc("eb.qry.039.1", "S0000", "<AccountBalance><Account>A1</Account><Hisbalance>88.10</Hisbalance><Hisdate>2026-12-01</Hisdate></AccountBalance>"),
                doc("eb.qry.039.1", "S0000", "<AccountBalance><Account>A1</Account><Hisbalance>91</Hisbalance></AccountBalance>"));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("88.10"), first.getAvailableBalance());
        assertEquals(LocalDateTime.of(2026, 12, 1, 23, 59, 59), first.getBalanceDateTime());
        assertEquals(new BigDecimal("91"), second.getCurrentBalance());
        assertEquals(LocalDateTime.of(2026, 12, 2, 23, 59, 59), second.getBalanceDateTime());
        assertTrue(r.sent.get(0).contains("eb.qry.039.1XML") && r.sent.get(0).contains("<Date>2026-12-01</Date>"));
        assertTrue(r.sent.get(1).contains("<Date>2026-12-02</Date>"));
    }

    /**
     * Builds one statement row; time is an optional TransTime element, and an empty string leaves
     * the row with only its TransDate.
     */
    private static String row(String amount, String flag, String serial, String time) {
        return "<GiroDetails><Amount>" + amount + "</Amount><Flag>" + flag + "</Flag><OfferSetAccount>B9</OfferSetAccount>"
                + "<OfferSetName>Other</OfferSetName><BankSerial>" + serial + "</BankSerial><TransDate>2026-12-01</TransDate>"
                + time + "<ExtContent>goods</ExtContent><Remark>dec</Remark><Balance>500</Balance></GiroDetails>";
    }

    /**
     * Wraps rows under the statement's own account number, which the detail service compares with
     * the requested account.
     */
    private static String giro(String account, String rows) {
        return doc("eb.qry.023.1", "S0000", "<GiroInfo><Account>" + account + "</Account>" + rows + "</GiroInfo>");
    }

    @Test
    void detailQueriesEachDayAndBooksFlagZeroAsDebit() throws Exception {
        // Flag 0 is booked as a debit and flag 1 as a credit; the first row's TransTime joins its
        // TransDate, and ExtContent and Remark are joined with a space into the explanation "goods
        // dec".
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n",
                giro("A1", row("10.00", "0", "S1", "<TransTime>09:30:15</TransTime>")),
                giro("A1", row("20.00", "1", "S2", "")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("10.00"), debit.getDebitAmount());
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30, 15), debit.getTransTime());
        assertEquals("goods dec", debit.getExplanation());
        assertEquals("B9", debit.getOppAccNo());
        assertEquals(new BigDecimal("20.00"), credit.getCreditAmount());
        assertEquals("S2", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("eb.qry.023.1XML") && r.sent.get(0).contains("<Date>2026-12-01</Date>"));
        assertTrue(r.sent.get(1).contains("<Date>2026-12-02</Date>"));
    }

    @Test
    void detailNumbersRepeatedReceiptsSkipsAFailedDayAndRejectsAnotherAccount() throws Exception {
        String same = row("5", "1", "S1", "");
        // The first day returns the same row twice and the second day fails with E0001; the failed
        // day is skipped without an error, so exactly the two rows of the first day come back.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n",
                giro("A1", same + same), doc("eb.qry.023.1", "E0001", ""));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        String receipt = ((DetailInfo) r.items.get(0)).getReceiptNo();
        // The repeated row gets the first receipt number with a -0001 suffix, keeping the two
        // apart.
        assertEquals(receipt + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        // A statement for A2 against the requested A1 fails, and the cause's message names the
        // requested account.
        Result other = run("DetailImpl", "account=A1 CNY\n", giro("A2", same));
        assertTrue(other.error.getCause().getMessage().contains("A1"));
    }

    /**
     * One urgent payment whose batch id is longer than 16 characters and whose payee name holds an
     * ampersand, so the message code and XML escaping are both exercised.
     */
    private static final String PAY = "payment.1.bankBatchSeqID=PAY202612010000000123\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.currency=CNY\npayment.1.accNo=A1\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=A&B Co\npayment.1.amount=12.30\npayment.1.useCN=goods\n"
            + "payment.1.urgent=true\npayment.1.requestTime=2026-12-01 10:00:00\n";

    @Test
    void singlePayIsSubmittedOnS0121AndUnknownOtherwise() throws Exception {
        // Only S0121 marks the payment submitted; the code is kept in the sys field
        // preResponseCode, which the payment query reads later.
        Result r = run("SinglePayImpl", PAY, doc("eb.biz.001.1", "S0121", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertEquals("S0121", payment(r, 0).getSysFields().get("preResponseCode"));
        String sent = r.sent.get(0);
        // The header holds a 16-character message code, here the last 16 characters of the batch
        // id, with sixteen zeros before it and 00 after it.
        assertTrue(sent.contains("eb.biz.001.1XML") && sent.contains("0000000000000000261201000000012300"));
        assertTrue(sent.contains("<PayeeName>A&amp;B Co</PayeeName>") && sent.contains("<Amount>12.30</Amount>")
                && sent.contains("<InstancyStatus>1</InstancyStatus>"));
        // Any other code, such as A0011, leaves the state unknown and is kept as the bank status.
        Result busy = run("SinglePayImpl", PAY, doc("eb.biz.001.1", "A0011", ""));
        assertEquals(PaymentState.UNKNOWN, payment(busy, 0).getState());
        assertEquals("A0011", payment(busy, 0).getBankStatus());
    }

    /**
     * One Paydetails row: OriginalListCode ties it to a payment, BizState gives its outcome, and
     * its own RspnInfo result text is "m" plus the code.
     */
    private static String result(String listCode, String state, String code) {
        return "<Paydetails><OriginalListCode>" + listCode + "</OriginalListCode><BizState>" + state
                + "</BizState><RspnInfo><ProcessCode>" + code + "</ProcessCode><ProcessResult>m" + code
                + "</ProcessResult></RspnInfo></Paydetails>";
    }

    private static Result singleQuery(String state) throws Exception {
        return run("SingleQueryPayImpl", PAY, doc("eb.biz.005.1", "S0000",
                "<PayResult><TotalRecord><TotalNumber>1</TotalNumber></TotalRecord>" + result("001", state, "X1") + "</PayResult>"));
    }

    @Test
    void singleQueryPayMapsTheBizStates() throws Exception {
        Result success = singleQuery("VR00");
        assertEquals(PaymentState.SUCCESS, payment(success, 0).getState());
        String sent = success.sent.get(0);
        // The query names the original sender (the user id), the message code derived from the
        // batch id, the original business code eb.biz.001.1 and the date part of the request time.
        // VR00 maps to success, VR02 to failure and VR01 to still submitted.
        assertTrue(sent.contains("<OSendCode>U0000001</OSendCode><OMessageCode>2612010000000123</OMessageCode>"
                + "<OMesgCode>eb.biz.001.1</OMesgCode><OTransDate>2026-12-01</OTransDate>"));
        assertTrue(sent.contains("<Sum>12.30</Sum>"));
        assertEquals(PaymentState.FAIL, payment(singleQuery("VR02"), 0).getState());
        assertEquals(PaymentState.SUBMITED, payment(singleQuery("VR01"), 0).getState());
    }

    @Test
    void queryWithoutPayResultFailsOnlyAfterAnAOrBPayCodeAndS0127() throws Exception {
        // With S0127 and no PayResult, a stored submission code of A0011 turns the payment into a
        // failure, while S0121 leaves it unknown; the test name gives the rule as a code starting
        // with A or B.
        Result failed = run("SingleQueryPayImpl", PAY + "payment.1.sys.preResponseCode=A0011\n", doc("eb.biz.005.1", "S0127", ""));
        assertEquals(PaymentState.FAIL, payment(failed, 0).getState());
        Result unknown = run("SingleQueryPayImpl", PAY + "payment.1.sys.preResponseCode=S0121\n", doc("eb.biz.005.1", "S0127", ""));
        assertEquals(PaymentState.UNKNOWN, payment(unknown, 0).getState());
    }

    /**
     * Two payments under batch BAT1, with details D1 and D2, payees R1 and R2 and amounts 12.30
     * and 0.45; only the first is of salary type.
     */
    private static final String BATCH = PAY.replace("PAY202612010000000123", "BAT1").replace("subBizType=pay", "subBizType=pay_for_salary")
            + PAY.replace("payment.1.", "payment.2.").replace("PAY202612010000000123", "BAT1").replace("D1", "D2")
            .replace("12.30", "0.45").replace("incomeAccNo=R1", "incomeAccNo=R2");

    @Test
    void batchPayNumbersTheListAndSumsTheAmounts() throws Exception {
        Result r = run("BatchPayImpl", BATCH, doc("eb.biz.003.1", "S0121", ""));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED),
                r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList()));
        // List codes are numbered by position as three digits, 001 and 002, and stored in the
        // ListCode sys field for the batch query.
        assertEquals("002", payment(r, 1).getSysFields().get("ListCode"));
        String sent = r.sent.get(0);
        // BAT1 is shorter than 16 characters, so the message code is padded with trailing spaces
        // before the 00.
        assertTrue(sent.contains("eb.biz.003.1XML") && sent.contains("BAT1            00"));
        // TotalNumber counts the payments and Sum adds their amounts: 12.30 + 0.45 = 12.75.
        assertTrue(sent.contains("<TotalNumber>2</TotalNumber><Sum>12.75</Sum></TotalRecord>"));
        assertTrue(sent.contains("<ListCode>002</ListCode><PayerAccount>A1</PayerAccount>") && sent.contains("<PayeeAccount>R2</PayeeAccount>"));
    }

    @Test
    void batchQueryPayMatchesResultsByListCode() throws Exception {
        // The results come back in reverse order, so they must be paired by OriginalListCode: 001
        // with payment 1 and success, 002 with payment 2 and failure carrying its row's message.
        Result r = run("BatchQueryPayImpl", BATCH + "payment.1.sys.ListCode=001\npayment.2.sys.ListCode=002\n",
                doc("eb.biz.005.1", "S0000", "<PayResult><TotalRecord><TotalNumber>2</TotalNumber></TotalRecord>"
                        + result("002", "VR02", "E1001") + result("001", "VR00", "S0000") + "</PayResult>"));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("mE1001", payment(r, 1).getBankMsg());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<OMessageCode>BAT1            </OMessageCode><OMesgCode>eb.biz.003.1</OMesgCode>"));
        assertTrue(sent.contains("<Sum>12.75</Sum>") && sent.contains("<OriginalListCode>002</OriginalListCode>"));
    }

    @Test
    void pretreatmentRoutesByTypeAndCountAndRejectsOthers() throws Exception {
        String p = "payment.1.bankDetailSeqID=D1\npayment.1.currency=CNY\npayment.1.accNo=A1\npayment.1.subBizType=";
        // Pay with totalCount 1 routes to single pay and with 3 to batch pay; salary goes to batch
        // pay and capital allocation to single pay.
        Result r = run("PretreatmentImpl", p + "pay\npayment.1.totalCount=1\n" + p.replace(".1.", ".2.") + "pay\npayment.2.totalCount=3\n"
                + p.replace(".1.", ".3.") + "pay_for_salary\n" + p.replace(".1.", ".4.") + "pay_for_capital_allocation\n");
        assertEquals(List.of("SinglePayImpl", "BatchPayImpl", "BatchPayImpl", "SinglePayImpl"), r.items.stream()
                .map(i -> ((PaymentInfo) i).getImplClassName().replaceAll(".*\\.", "")).collect(Collectors.toList()));
        // The package key lists the account and the same-bank and urgent flags; the first payment
        // sets neither flag, so both read false.
        assertEquals("accNo=A1;sameBank=false;urgent=false;", payment(r, 0).getPackageKey());
        // A non-CNY currency is rejected with a message naming CNY, and an unsupported subtype
        // with a message naming that subtype.
        assertTrue(run("PretreatmentImpl", p.replace("CNY", "USD") + "pay\n").error.getMessage().contains("CNY"));
        assertTrue(run("PretreatmentImpl", p + "pay_for_linkpay\n").error.getMessage().contains("pay_for_linkpay"));
    }
}

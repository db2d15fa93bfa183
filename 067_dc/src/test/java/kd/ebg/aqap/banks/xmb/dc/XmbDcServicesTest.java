/*
 * Drives each XMB_DC service through ServiceRunner with a scripted request, then checks the run's
 * items, its error and the messages it sent. The request's property lines are the service input,
 * and each "--- reply" block, built by reply, sign and body, is used in order as the bank's next
 * answer. run clears the static login session first, so every run meets SIGNED_LOGIN (a
 * sign-server answer and then a login) before the service's own replies. The indices in r.sent
 * follow that order. Query runs send the sign request, then the login, then the query at index 2.
 * Signed payments first send their own sign request at index 0, so the transfer itself lands at
 * index 3.
 */
package kd.ebg.aqap.banks.xmb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of XMB_DC, run the platform's way against the front-end stand-in. */
class XmbDcServicesTest {
    /**
     * Package prefix of the payment implementations, which are named in full here; balance, detail
     * and pretreatment are named by their bare class name.
     */
    private static final String SVC = "kd.ebg.aqap.banks.xmb.dc.service.payment.";
    /**
     * The user ID and password reappear in the login's sign request, and compNo C88 reappears in
     * the salary batch header.
     */
    private static final String LOGIN = "bank.userID=U1\nbank.userPWD=pw\nbank.compNo=C88\n";
    /** The sign server's answer, then the login's: what every first request of a process meets. */
    private static final String SIGNED_LOGIN = sign("SIGNED-LOGIN") + reply("SESS1|0000|ok#");

    /** The login session is kept for the process: each run starts without one, as a new process does. */
    private static Result run(String service, String request) throws Exception {
        // Without clearing the static loginAndOut field, a session left by an earlier test would
        // skip the sign and login round trips and shift every expected reply and r.sent index.
        Field single = LoginAndOut.class.getDeclaredField("loginAndOut");
        single.setAccessible(true);
        single.set(null, null);
        return ServiceRunner.run("XMB_DC", service, Request.parse(request));
    }

    /**
     * Each block framed this way is one answer, used in the order the service sends its messages.
     */
    private static String reply(String text) {
        return "--- reply\n" + text + "\n";
    }

    private static String sign(String signed) {
        // Result 0 marks a successful signing; the signed text is sent after the "#" of the next
        // message, as in "-1|CBE001|#SIGNED-LOGIN".
        return reply("<result>0</result><sign>" + signed + "</sign>");
    }

    private static String body(String head, String opResult) {
        // The head before "#" is session|code|message (code 0000 on success); the GBK XML body
        // carries the service data inside opResult.
        return reply(head + "#<?xml version=\"1.0\" encoding=\"GBK\"?><XCCBEBankData><opRep><opResult>" + opResult
                + "</opResult></opRep></XCCBEBankData>");
    }

    private static PaymentInfo pay(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceLogsInWithASignedMessageAndReadsTheAccountsRow() throws Exception {
        // The first row belongs to account 9999 and must be skipped; only the row whose ZHHA
        // matches the requested 8001 gives the balance.
        Result r = run("BalanceImpl", LOGIN + "account=8001 CNY\n" + SIGNED_LOGIN + body("SESS1|0000|ok",
                "<list><row><ZHHA>9999</ZHHA><YUER>1</YUER></row><row><ZHHA>8001</ZHHA><YUER>1520.35</YUER><KYER>1500</KYER><BIZH>CNY</BIZH></row></list>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1520.35"), b.getCurrentBalance());
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 1500 and
        // 1500.00 would differ.
        assertEquals(0, new BigDecimal("1500").compareTo(b.getAvailableBalance()));
        assertTrue(r.sent.get(0).contains("<userID>U1</userID><userPWD>pw</userPWD>"));
        // Before login there is no session, so the login goes out under -1 with code CBE001 and
        // the signed text after "#".
        assertEquals("-1|CBE001|#SIGNED-LOGIN", r.sent.get(1));
        // The balance query reuses the session SESS1 taken from the login reply's head.
        assertTrue(r.sent.get(2).startsWith("SESS1|CBE004|#<?xml") && r.sent.get(2).contains("<ZHHA>8001</ZHHA>"));
    }

    @Test
    void failedSigningLoginOrQueryRaiseTheBanksWords() throws Exception {
        // A sign-server result other than 0 fails the run before any login is sent.
        Result signing = run("BalanceImpl", LOGIN + "account=8001 CNY\n" + reply("<result>7</result>"));
        assertTrue(signing.error.getMessage().contains("<result>返回值：7"));
        Result login = run("BalanceImpl", LOGIN + "account=8001 CNY\n" + sign("S") + reply("-1|EBLN0002|bad password#"));
        assertTrue(login.error.getMessage().contains("EBLN0002") && login.error.getMessage().contains("bad password"));
        // Only the sign request and the login were sent; the failed login stops the run before the
        // query.
        assertEquals(2, login.sent.size());
        Result query = run("BalanceImpl", LOGIN + "account=8001 CNY\n" + SIGNED_LOGIN + reply("SESS1|EBCBE001|no such account#"));
        assertTrue(query.error.getMessage().contains("EBCBE001") && query.error.getMessage().contains("no such account"));
    }

    /**
     * Format arguments are the debit/credit flag, summary, amount and host flow number; flag 0
     * gives a debit, 1 a credit, and any other value fails.
     */
    private static final String ROW = "<row><ccy>CNY</ccy><flag>%s</flag><smyDsc>%s</smyDsc><txnAmt>%s</txnAmt><acctBal>9</acctBal>"
            + "<txnDt>20261203</txnDt><oppCstAcctNo>6222</oppCstAcctNo><oppCstNm>Opp</oppCstNm><hostFlowNo>%s</hostFlowNo></row>";

    private static String page(int total, String rows) {
        return body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode><turnPageTotalNum>" + total
                + "</turnPageTotalNum><list>" + rows + "</list>");
    }

    @Test
    void detailTurnsPagesByRowOffset() throws Exception {
        // Each page holds one row but claims 16 in total, so a second page is requested; its start
        // offset 15 shows pages advance by 15 rows.
        Result r = run("DetailImpl", LOGIN + "account=8001 CNY\nstartDate=2026-12-01\nendDate=2026-12-10\n" + SIGNED_LOGIN
                + page(16, String.format(ROW, "0", "rent", "300", "HF1")) + page(16, String.format(ROW, "1", "refund", "20.35", "HF2")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // The amount 300 is read back as 300.00, with scale 2.
        assertEquals(new BigDecimal("300.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("20.35"), credit.getCreditAmount());
        assertEquals("HF2", credit.getBankDetailNo());
        // txnDt 20261203 becomes the date 2026-12-03, just as the request dates 2026-12-01 and
        // 2026-12-10 go out as 20261201 and 20261210.
        assertEquals("2026-12-03", credit.getTransDate().toString());
        assertTrue(r.sent.get(2).contains("<beginDate>20261201</beginDate><endDate>20261210</endDate><turnPageBeginPos>0</turnPageBeginPos>"));
        assertTrue(r.sent.get(3).startsWith("SESS1|CBE018|") && r.sent.get(3).contains("<turnPageBeginPos>15</turnPageBeginPos>"));
    }

    @Test
    void detailIsEmptyOnNoDataAndFailsOnHostErrorOrUnknownFlag() throws Exception {
        String request = LOGIN + "account=8001 CNY\n" + SIGNED_LOGIN;
        // Host code EBCBE005 means no data: the result is empty and no error is raised.
        Result none = run("DetailImpl", request + body("SESS1|0000|ok", "<hostReturnCode>EBCBE005</hostReturnCode>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result host = run("DetailImpl", request + body("SESS1|0000|ok",
                "<hostReturnCode>EBCBE009</hostReturnCode><hostErrorMessage>date out of range</hostErrorMessage>"));
        assertTrue(host.error.getMessage().contains("EBCBE009") && host.error.getMessage().contains("date out of range"));
        Result flag = run("DetailImpl", request + page(1, String.format(ROW, "7", "x", "1", "HF3")));
        // Flag 7 is neither 0 nor 1, so the error names the flag value.
        assertTrue(flag.error.getMessage().contains("借贷标志:7"));
    }

    /**
     * packageId PKG1 is sent as the transfer's serialNo and, in the allocation query, as JYXH.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankDetailSeqID=D1\npayment.1.packageId=PKG1\npayment.1.accNo=8001\n"
            + "payment.1.incomeAccNo=8002\npayment.1.incomeAccName=Supplier\npayment.1.amount=120.50\npayment.1.currency=CNY\n"
            + "payment.1.explanation=goods\n";

    private static String state(String jyzt) {
        // JYZT carries the transfer state code, and SBYY becomes the payment's bank message.
        return body("SESS1|0000|ok", "<JYZT>" + jyzt + "</JYZT><SBYY>bank says " + jyzt + "</SBYY>");
    }

    @Test
    void sameBankPaymentSendsTheSignedTransfer() throws Exception {
        // After submitting, JYZT 90 leaves the payment SUBMITED; only the allocation query maps 90
        // to SUCCESS.
        Result r = run(SVC + "company.inner.PaymentImpl", PAYMENT + sign("SIGNED-PAY") + SIGNED_LOGIN + state("90"));
        assertEquals(PaymentState.SUBMITED, pay(r, 0).getState());
        assertEquals("bank says 90", pay(r, 0).getBankMsg());
        assertTrue(r.sent.get(0).contains("<serialNo>PKG1</serialNo>") && r.sent.get(0).contains(
                "<FKZH>8001</FKZH><SKZH>8002</SKZH><SKHM>Supplier</SKHM><JYJE>120.50</JYJE><BIZH>CNY</BIZH><YOTU>goods</YOTU>"));
        assertEquals("SESS1|CBE006|#SIGNED-PAY", r.sent.get(3));
    }

    @Test
    void otherBankPaymentIsUrgentAbove20000() throws Exception {
        String request = PAYMENT + "payment.1.incomeBankName=Other Bank\npayment.1.incomeCnaps=313393\n";
        // 20000.01 is above 20000, so ZZLB is 1 even without the urgent flag.
        Result r = run(SVC + "company.outer.PaymentImpl", request.replace("amount=120.50", "amount=20000.01")
                + sign("SIGNED-OUT") + SIGNED_LOGIN + state("50"));
        assertEquals(PaymentState.SUBMITED, pay(r, 0).getState());
        assertTrue(r.sent.get(0).contains("<SKYH>Other Bank</SKYH><LHNO>313393</LHNO><JYJE>20000.01</JYJE><BIZH>CNY</BIZH><ZZLB>1</ZZLB>"));
        assertEquals("SESS1|CBE007|#SIGNED-OUT", r.sent.get(3));
        // 20000.00 is not above 20000, yet urgent=true still sets ZZLB to 1.
        Result urgent = run(SVC + "company.outer.PaymentImpl", request.replace("amount=120.50", "amount=20000.00")
                + "payment.1.urgent=true\n" + sign("S") + SIGNED_LOGIN + state("90"));
        assertTrue(urgent.sent.get(0).contains("<ZZLB>1</ZZLB>"));
    }

    @Test
    void allocationPaymentStateComesFromJyzt() throws Exception {
        // JYZT 91 after submission still gives SUBMITED, while 99 gives UNKNOWN.
        Result r = run(SVC + "allocation.transdown.PaymentImpl", PAYMENT + sign("SIGNED-DOWN") + SIGNED_LOGIN + state("91"));
        assertEquals(PaymentState.SUBMITED, pay(r, 0).getState());
        assertEquals("SESS1|CBE010|#SIGNED-DOWN", r.sent.get(3));
        assertEquals(PaymentState.UNKNOWN, pay(run(SVC + "allocation.transdown.PaymentImpl",
                PAYMENT + sign("S") + SIGNED_LOGIN + state("99")), 0).getState());
        // An error code in the head leaves an allocation payment UNKNOWN, not FAIL, and keeps the
        // code as its bank status.
        Result head = run(SVC + "allocation.transdown.PaymentImpl", PAYMENT + sign("S") + SIGNED_LOGIN + reply("SESS1|EBCBE002|busy#"));
        assertEquals(PaymentState.UNKNOWN, pay(head, 0).getState());
        assertEquals("EBCBE002", pay(head, 0).getBankStatus());
    }

    @Test
    void allocationQueryMapsJyzt() throws Exception {
        // The query is not signed, so no sign reply precedes SIGNED_LOGIN. The JYZT mapping is 90
        // SUCCESS, 91 FAIL, 50 SUBMITED, any other UNKNOWN.
        Result r = run(SVC + "allocation.transdown.QueryPayImpl", PAYMENT + SIGNED_LOGIN + state("90"));
        assertEquals(PaymentState.SUCCESS, pay(r, 0).getState());
        assertTrue(r.sent.get(2).startsWith("SESS1|CBE008|#") && r.sent.get(2).contains("<JYXH>PKG1</JYXH>"));
        String query = SVC + "allocation.transdown.QueryPayImpl";
        assertEquals(PaymentState.FAIL, pay(run(query, PAYMENT + SIGNED_LOGIN + state("91")), 0).getState());
        assertEquals(PaymentState.SUBMITED, pay(run(query, PAYMENT + SIGNED_LOGIN + state("50")), 0).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run(query, PAYMENT + SIGNED_LOGIN + state("99")), 0).getState());
    }

    /**
     * Copies payment 1 without the login lines as payment 2, with detail D2, account 8003 and
     * amount 79.50, so the batch total is 120.50 + 79.50 = 200.00.
     */
    private static final String SALARY = PAYMENT + PAYMENT.substring(LOGIN.length()).replace("payment.1.", "payment.2.")
            .replace("D1", "D2").replace("8002", "8003").replace("120.50", "79.50");

    @Test
    void salaryPaymentSendsTheBatchWithItsTotal() throws Exception {
        // A reply with host code 0000 and an empty list marks every row of the batch SUBMITED.
        Result r = run(SVC + "individual.salary.PaymentImpl", SALARY + sign("SIGNED-SAL") + SIGNED_LOGIN
                + body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode><list></list>"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), List.of(pay(r, 0).getState(), pay(r, 1).getState()));
        assertTrue(r.sent.get(0).contains("<payAccount>8001</payAccount><compNo>C88</compNo><type>1006</type><totalNum>2</totalNum>"
                + "<totalAmt>200.00</totalAmt><summary>goods</summary>"));
        assertTrue(r.sent.get(0).contains("<row><recAccount>8003</recAccount><recAccountName>Supplier</recAccountName><amount>79.50</amount>"));
        assertEquals("SESS1|CBE012|#SIGNED-SAL", r.sent.get(3));
    }

    @Test
    void salaryPaymentFailsOnTheHeadAndIsUncertainWhenRowsAreListed() throws Exception {
        // An error code in the batch head fails every payment with the head's message. This is
        // unlike the allocation transfer, which stays UNKNOWN.
        Result head = run(SVC + "individual.salary.PaymentImpl", SALARY + sign("S") + SIGNED_LOGIN + reply("SESS1|EBCBE012|bad compNo#"));
        assertEquals(PaymentState.FAIL, pay(head, 1).getState());
        assertEquals("bad compNo", pay(head, 1).getBankMsg());
        // Once any row is listed back, every payment becomes UNKNOWN; only the listed row, matched
        // by account 8003, carries its errorMsg.
        Result rows = run(SVC + "individual.salary.PaymentImpl", SALARY + sign("S") + SIGNED_LOGIN + body("SESS1|0000|ok",
                "<hostReturnCode>0000</hostReturnCode><list><row><recAccount>8003</recAccount><amount>79.5</amount>"
                        + "<errorMsg>account closed</errorMsg></row></list>"));
        assertEquals(PaymentState.UNKNOWN, pay(rows, 0).getState());
        assertEquals(PaymentState.UNKNOWN, pay(rows, 1).getState());
        assertEquals("account closed", pay(rows, 1).getBankMsg());
    }

    @Test
    void salaryQueryTurnsPagesOf15AndStopsAfterAShortPage() throws Exception {
        StringBuilder request = new StringBuilder(LOGIN);
        StringBuilder rows = new StringBuilder();
        // Builds 16 payments in one batch PKG1. The first page lists rows 1 to 15 with state 0, so
        // row 16 must come from a second page.
        for (int i = 1; i <= 16; i++) {
            request.append(String.format("payment.%d.bankDetailSeqID=D%d\npayment.%d.packageId=PKG1\npayment.%d.incomeAccNo=A%d\n"
                    + "payment.%d.amount=%d.00\n", i, i, i, i, i, i, i));
            if (i <= 15) {
                rows.append(String.format("<row><recAccount>A%d</recAccount><amount>%d</amount><state>0</state></row>", i, i));
            }
        }
        // The %s left in turnPageTotalNum is filled in later: 16 for the normal run and 40 for the
        // failing one.
        String first = request + SIGNED_LOGIN + body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode><turnPageTotalNum>%s"
                + "</turnPageTotalNum><list>" + rows + "</list>");
        String last = "<row><recAccount>A16</recAccount><amount>16</amount><state>2</state><bankRem>waiting</bankRem></row>";
        String query = SVC + "individual.salary.QueryPayImpl";
        Result r = run(query, String.format(first, "16")
                + body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode><turnPageTotalNum>16</turnPageTotalNum><list>" + last + "</list>"));
        assertNull(r.error);
        // State 0 maps to SUCCESS for the 15 first-page rows; state 2 on row 16 maps to SUBMITED.
        assertEquals(15, r.items.stream().filter(p -> ((PaymentInfo) p).getState() == PaymentState.SUCCESS).count());
        assertEquals(PaymentState.SUBMITED, pay(r, 15).getState());
        // QSBS is a 1-based start position and CXBS the page size of 15, so the second page starts
        // at QSBS 16.
        assertTrue(r.sent.get(2).startsWith("SESS1|CBE014|#") && r.sent.get(2).contains("<orderFlowNo>PKG1</orderFlowNo><QSBS>1</QSBS><CXBS>15</CXBS>"));
        assertTrue(r.sent.get(3).contains("<QSBS>16</QSBS>"));
        // a second page that fails at the host lists no row: the query ends there, though the total is not reached
        Result failed = run(query, String.format(first, "40") + body("SESS1|0000|ok",
                "<hostReturnCode>EBCBE014</hostReturnCode><hostErrorMessage>busy</hostErrorMessage><turnPageTotalNum>40</turnPageTotalNum><list></list>"));
        assertNull(failed.error);
        // Sign, login and two pages; no third page is asked for although 40 rows were claimed.
        assertEquals(4, failed.sent.size());
        // The error on page two also discards page one, so payment 1, listed there with state 0,
        // ends UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, pay(failed, 0).getState());
    }

    @Test
    void salaryQueryMarksFailedRowsAndLeavesAllUnknownOnAHostError() throws Exception {
        String query = SVC + "individual.salary.QueryPayImpl";
        // The row matches payment 1 by account and amount, 120.5 against 120.50 by value. State 1
        // fails it with bankRem as its message.
        Result failed = run(query, SALARY + SIGNED_LOGIN + body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode>"
                + "<turnPageTotalNum>1</turnPageTotalNum><list><row><recAccount>8002</recAccount><amount>120.5</amount>"
                + "<state>1</state><bankRem>closed</bankRem></row></list>"));
        assertEquals(PaymentState.FAIL, pay(failed, 0).getState());
        assertEquals("closed", pay(failed, 0).getBankMsg());
        // Payment 2 is not listed, so its state is left unset.
        assertNull(pay(failed, 1).getState());
        // An amount without decimals, 100, still matches the listed row.
        Result whole = run(query, SALARY.replace("120.50", "100") + SIGNED_LOGIN + body("SESS1|0000|ok", "<hostReturnCode>0000</hostReturnCode>"
                + "<turnPageTotalNum>1</turnPageTotalNum><list><row><recAccount>8002</recAccount><amount>100</amount>"
                + "<state>1</state><bankRem>closed</bankRem></row></list>"));
        assertEquals(PaymentState.FAIL, pay(whole, 0).getState());
        // A host error leaves every payment UNKNOWN, and each one carries hostErrorMessage.
        Result host = run(query, SALARY + SIGNED_LOGIN + body("SESS1|0000|ok", "<hostReturnCode>EBCBE014</hostReturnCode>"
                + "<hostErrorMessage>no batch</hostErrorMessage><turnPageTotalNum>0</turnPageTotalNum><list></list>"));
        assertEquals(List.of("no batch", "no batch"), host.items.stream().map(p -> ((PaymentInfo) p).getBankMsg()).collect(Collectors.toList()));
        assertEquals(PaymentState.UNKNOWN, pay(host, 0).getState());
        // Even without a page total or list, the host error gives no run error.
        Result bare = run(query, SALARY + SIGNED_LOGIN + body("SESS1|0000|ok", "<hostReturnCode>EBCBE014</hostReturnCode>"
                + "<hostErrorMessage>no batch</hostErrorMessage>"));
        assertNull(bare.error);
        assertEquals(PaymentState.UNKNOWN, pay(bare, 1).getState());
    }

    @Test
    void pretreatmentRoutesEachKindOfPayment() throws Exception {
        // Ordinary pays go inner or outer by sameBank, unless useCN carries the allocation value.
        // The allocation subtype with the other useCN value and sameBank goes inner, and salary
        // goes to the salary batch as a payment to individuals.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay\npayment.2.sameBank=false\npayment.3.subBizType=pay\npayment.3.useCN=下拨\n"
                + "payment.4.subBizType=pay_for_capital_allocation\npayment.4.useCN=上划\npayment.4.sameBank=true\n"
                + "payment.5.subBizType=pay_for_salary\n");
        assertEquals(List.of(SVC + "company.inner.PaymentImpl", SVC + "company.outer.PaymentImpl", SVC + "allocation.transdown.PaymentImpl",
                        SVC + "company.inner.PaymentImpl", SVC + "individual.salary.PaymentImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        assertTrue(pay(r, 4).is2Individual());
        // A subtype with no route fails the run, and the error names it.
        Result other = run("PretreatmentImpl", "payment.1.subBizType=pay_for_overseaPay\n");
        assertTrue(other.error.getMessage().contains("pay_for_overseaPay"));
    }
}

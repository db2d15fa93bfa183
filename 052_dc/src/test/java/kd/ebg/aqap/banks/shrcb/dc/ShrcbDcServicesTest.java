/*
 * JUnit tests that run each SHRCB_DC service through ServiceRunner with a text request, then check
 * both the results and every message the service sent. A request text holds key=value inputs. Each
 * block after a "--- reply" line answers the next message sent, in order. r.sent keeps those
 * messages, r.items the results and r.error any failure. The login session survives between runs
 * within one test and is cleared before each test. So the first run of a test logs in (0000), and
 * later runs reuse the session unless a reply such as SE50000 drops it.
 */
package kd.ebg.aqap.banks.shrcb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SHRCB_DC, run the platform's way against the front-end stand-in. */
class ShrcbDcServicesTest {
    /**
     * Login inputs plus a successful 0000 reply that hands out session S1, which the later
     * messages are expected to carry.
     */
    private static final String LOGIN = "bank.userID=E01\nbank.userPWD=pw1\n--- reply\n"
            + "<response><head><ret_code>000000</ret_code></head><body><session_id>S1</session_id></body></response>\n";
    /**
     * One payment with bankDetailSeqID P1 and amount 12.30, carrying no reply of its own. Each
     * test appends LOGIN and/or the replies it needs.
     */
    private static final String PAYMENT = "bank.userID=E01\nbank.userPWD=pw1\npayment.1.bankDetailSeqID=P1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeBankName=Other Bank\npayment.1.incomeCnaps=105001\npayment.1.currency=CNY\n"
            + "payment.1.amount=12.30\npayment.1.explanation=rent\n";

    /** The session of a bank login outlives a run; each test starts without one. */
    @BeforeEach
    void noSession() {
        // A context naming SHRCB_DC is in place only around clearToken and is removed again, so a
        // test starts with neither a session nor a context.
        EBContext context = new EBContext();
        context.setBankVersionID("SHRCB_DC");
        EBContext.setContext(context);
        new LoginImpl().clearToken();
        EBContext.setContext(null);
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SHRCB_DC", service, Request.parse(request));
    }

    /**
     * Every reply has err_msg "msg " plus its code. Assertions on that text show that the bank's
     * message was carried into the error or bankMsg.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<response><head><ret_code>" + code + "</ret_code><err_msg>msg " + code + "</err_msg></head>"
                + body + "</response>\n";
    }

    /**
     * A successful reply with a pay_status. Submits and queries read it differently: status 4
     * gives SUBMITED after a submit but SUCCESS after a 0014 query.
     */
    private static String payStatus(String status) {
        return reply("000000", "<body><pay_status>" + status + "</pay_status><bank_remark>remark " + status + "</bank_remark></body>");
    }

    /**
     * Fails the test if the run raised an error, so callers can read the state directly.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void todayBalanceLogsInAndAsksWithTheSession() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n" + LOGIN + reply("000000", "<body><acct_no>A1</acct_no>"
                + "<acct_curr>CNY</acct_curr><balance>100.50</balance><available_balance>90</available_balance></body>"));
        BalanceInfo balance = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("100.50"), balance.getCurrentBalance());
        assertEquals(new BigDecimal("90"), balance.getAvailableBalance());
        // LoginPWD carries the Base64 form that PasswordEncrypter gives for the request's
        // bank.userPWD.
        assertTrue(r.sent.get(0).contains("<tran_code>0000</tran_code>")
                && r.sent.get(0).contains("<name>LoginID</name><value>E01</value>")
                && r.sent.get(0).contains("<name>LoginPWD</name><value>cHcx</value>"));
        // The balance query puts the session_id from the login reply right after its tran_code.
        assertTrue(r.sent.get(1).contains("<tran_code>0002</tran_code><session_id>S1</session_id>")
                && r.sent.get(1).contains("<name>AcctNo</name><value>A1</value>"));
    }

    @Test
    void hisBalanceReadsNoMoreThanTheTotalCount() throws Exception {
        Result r = run("HisBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n" + LOGIN
                + reply("000000", "<body><accountNo>A1</accountNo><total_count>2</total_count><tran_record_list>"
                        + "<record><Date>20261201</Date><Balance>1</Balance></record><record><Date>20261202</Date><Balance>2</Balance></record>"
                        + "<record><Date>20261203</Date><Balance>3</Balance></record></tran_record_list></body>"));
        // The reply claims total_count 2 but lists three records. Only two balances come out, so
        // the third record is ignored.
        assertEquals(2, r.items.size());
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("2"), second.getCurrentBalance());
        // A record's Date becomes midnight of that day.
        assertEquals("2026-12-02T00:00", second.getBalanceDateTime().toString());
        // The request's dashed start and end dates go out as eight-digit StartDate and EndDate
        // values.
        assertTrue(r.sent.get(1).contains("<tran_code>0100</tran_code>")
                && r.sent.get(1).contains("<name>StartDate</name><value>20261201</value><")
                && r.sent.get(1).contains("<name>EndDate</name><value>20261203</value>"));
    }

    @Test
    void loginFailuresAndAnExpiredSession() throws Exception {
        // There is no LOGIN block here, so the single reply answers the login itself. Both its
        // code and its message end up in the error text.
        Result refused = run("TodayBalanceImpl", "account=A1 CNY\nbank.userID=E01\nbank.userPWD=x\n" + reply("SE10001", ""));
        assertTrue(refused.error.getMessage().contains("SE10001") && refused.error.getMessage().contains("msg SE10001"));
        // the bank's SE50000 drops the session, so the next request logs in again
        Result expired = run("TodayBalanceImpl", "account=A1 CNY\n" + LOGIN + reply("SE50000", ""));
        assertTrue(expired.error.getMessage().contains("msg SE50000"));
        // Only sent[0] matters here: a fresh 0000 shows the SE50000 reply dropped the session.
        Result again = run("TodayBalanceImpl", "account=A1 CNY\n" + LOGIN + reply("SE1", ""));
        assertTrue(again.sent.get(0).contains("<tran_code>0000</tran_code>"));
    }

    /**
     * One 0003 record with fixed date and time. The payee text fills both payee fields, uuid is U
     * plus the serial, and flag picks debit or credit.
     */
    private static String record(String flag, String amount, String payee, String no) {
        return "<record><tran_date>20261201</tran_date><tran_time>093015</tran_time><tran_amount>" + amount
                + "</tran_amount><cd_flag>" + flag + "</cd_flag><balance>50</balance><payee_account_no>" + payee
                + "</payee_account_no><payee_account_name>" + payee + "</payee_account_name><core_Serial_Num>" + no
                + "</core_Serial_Num><uuid>U" + no + "</uuid></record>";
    }

    /**
     * A 0003 reply page for account A1 with the given total_count.
     */
    private static String page(String total, String records) {
        return reply("000000", "<body><acct_no>A1</acct_no><total_count>" + total + "</total_count><tran_record_list>"
                + records + "</tran_record_list></body>");
    }

    @Test
    void detailPagesByTensAndAsksEachCreditsPayer() throws Exception {
        // The first page holds ten debits of 11 records, so a second page is needed. Its one
        // credit has an empty payee, which leads to a 0004 query whose reply supplies the
        // counterparty.
        String ten = String.join("", Collections.nCopies(10, record("0", "1.00", "P9", "C0")));
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + LOGIN
                + page("11", ten) + page("11", record("1", "5.00", "", "C11"))
                + reply("000000", "<body><account_no>B7</account_no><account_name>Client B</account_name></body>"));
        assertNull(r.error);
        assertEquals(11, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("1.00"), debit.getDebitAmount());
        assertEquals("P9", debit.getOppAccNo());
        // tran_date and tran_time combine into one timestamp.
        assertEquals("2026-12-01T09:30:15", debit.getTransTime().toString());
        DetailInfo credit = (DetailInfo) r.items.get(10);
        assertEquals(new BigDecimal("5.00"), credit.getCreditAmount());
        assertEquals("B7", credit.getOppAccNo());
        assertEquals("Client B", credit.getOppAccName());
        assertEquals("C11", credit.getBankDetailNo());
        // CurrentCount is the 1-based index of the first record wanted: 1 on the first page, then
        // 1 + 10 = 11 on the second.
        assertTrue(r.sent.get(1).contains("<tran_code>0003</tran_code>") && r.sent.get(1).contains("<name>CurrentCount</name><value>1</value>"));
        assertTrue(r.sent.get(2).contains("<name>CurrentCount</name><value>11</value>"));
        // The 0004 query names the credit by its uuid. Because sent[3] is this query, none of the
        // ten debits was queried before it.
        assertTrue(r.sent.get(3).contains("<tran_code>0004</tran_code>") && r.sent.get(3).contains("<name>uuid</name><value>UC11</value>"));
    }

    @Test
    void detailReadsNoDetailAsEmptyAndFailsOnErrorsOrAnotherAccount() throws Exception {
        // SE50031 stands for no detail and gives an empty result, not an error.
        Result none = run("DetailImpl", "account=A1 CNY\n" + LOGIN + reply("SE50031", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        // There is no LOGIN block: the session from the run above is reused, so this reply answers
        // the 0003 query directly.
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("SE9", ""));
        assertTrue(error.error.getMessage().contains("SE9") && error.error.getMessage().contains("msg SE9"));
        // The page names account B2 while A1 was asked for, and the error names the returned
        // account.
        Result other = run("DetailImpl", "account=A1 CNY\n" + page("1", record("0", "1", "P", "C1")).replace("<acct_no>A1", "<acct_no>B2"));
        assertTrue(other.error.getMessage().contains("B2"));
    }

    @Test
    void innerPaymentIsSubmittedUnderItsDetailSeqId() throws Exception {
        Result r = run("InnerPayImpl", PAYMENT.replace("bank.userPWD=pw1\n", "") + LOGIN + payStatus("4"));
        PaymentInfo p = payment(r);
        // pay_status 4 on a submit gives SUBMITED.
        assertEquals(PaymentState.SUBMITED, p.getState());
        // packet_id is the payment's bankDetailSeqID, sent ahead of tran_code and session_id.
        assertTrue(r.sent.get(1).contains("<packet_id>P1</packet_id><tran_code>0010</tran_code><session_id>S1</session_id>"));
        assertTrue(r.sent.get(1).contains("<name>PayeeAcctNo</name><value>R1</value>") && r.sent.get(1).contains("<name>PayAmount</name><value>12.30</value>"));
    }

    @Test
    void paymentRepliesFailOnlyOnTheirFailureCodes() throws Exception {
        // Only the first run logs in, and the rest reuse its session. SE50019 and pay_status 5
        // give FAIL, while SE1 and pay_status 2 leave the payment UNKNOWN.
        assertEquals(PaymentState.FAIL, payment(run("OutterPayImpl", PAYMENT + LOGIN + reply("SE50019", ""))).getState());
        PaymentInfo busy = payment(run("OutterPayImpl", PAYMENT + reply("SE1", "")));
        assertEquals(PaymentState.UNKNOWN, busy.getState());
        // bankMsg keeps the reply's err_msg text unchanged.
        assertEquals("msg SE1", busy.getBankMsg());
        assertEquals(PaymentState.FAIL, payment(run("OutterPayImpl", PAYMENT + payStatus("5"))).getState());
        assertEquals(PaymentState.UNKNOWN, payment(run("OutterPayImpl", PAYMENT + payStatus("2"))).getState());
    }

    @Test
    void outterPaymentNamesThePayeesBank() throws Exception {
        Result r = run("OutterPayImpl", PAYMENT + LOGIN + payStatus("4"));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        // The payee bank's name and CNAPS code come from incomeBankName and incomeCnaps and sit
        // next to each other in that order.
        assertTrue(r.sent.get(1).contains("<tran_code>0011</tran_code>")
                && r.sent.get(1).contains("<name>PayeeAcctBank</name><value>Other Bank</value></parameter><parameter><name>PayeeAcctBankCode</name><value>105001</value>"));
    }

    @Test
    void salaryPaymentIsSentAsACardPayment() throws Exception {
        Result r = run("SalaryPayImpl", PAYMENT + LOGIN + payStatus("4"));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        // The salary route sends the same payment input as 0012 and adds CardFlag 2.
        assertTrue(r.sent.get(1).contains("<tran_code>0012</tran_code>") && r.sent.get(1).contains("<name>CardFlag</name><value>2</value>"));
    }

    /**
     * Runs a query service on the PAYMENT input. It checks the state mapped from the given
     * pay_status and that the 0014 query names the payment by its bankDetailSeqID.
     */
    private static void assertQuery(String service, String status, PaymentState state) throws Exception {
        Result r = run(service, PAYMENT + LOGIN + payStatus(status));
        assertEquals(state, payment(r).getState());
        assertTrue(r.sent.get(1).contains("<tran_code>0014</tran_code>") && r.sent.get(1).contains("<name>EntReqSeqNo</name><value>P1</value>"));
    }

    @Test
    void innerQueryReadsStatusFourAsSuccess() throws Exception {
        assertQuery("InnerQueryPayImpl", "4", PaymentState.SUCCESS);
    }

    @Test
    void outterQueryReadsStatusFiveAsFailure() throws Exception {
        assertQuery("OutterQueryPayImpl", "5", PaymentState.FAIL);
    }

    @Test
    void salaryQueryLeavesOtherStatesUnknown() throws Exception {
        // Status 3 is neither success nor failure for the query, so the payment stays UNKNOWN.
        assertQuery("SalaryQueryPayImpl", "3", PaymentState.UNKNOWN);
    }

    @Test
    void pretreatmentRoutesByKindPayeeAndBank() throws Exception {
        // Payment 1 (same bank, not individual) routes to the inner service, payment 2 (other
        // bank, individual) to the outter one and payment 3 (salary) to the salary service.
        // Results keep the input order.
        Result r = run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=true\npayment.1.individual=false\n"
                + "payment.2.subBizType=pay\npayment.2.sameBank=false\npayment.2.individual=true\n"
                + "payment.3.subBizType=pay_for_salary\npayment.3.sameBank=false\n");
        List<String> classes = r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList());
        String base = "kd.ebg.aqap.banks.shrcb.dc.services.payment.";
        assertEquals(List.of(base + "company.inner.InnerPayImpl", base + "company.outter.OutterPayImpl", base + "salary.SalaryPayImpl"), classes);
        // An unsupported sub type fails the run with a message naming that type.
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_other"));
        assertTrue(other.error.getMessage().contains("pay_for_other"));
    }
}

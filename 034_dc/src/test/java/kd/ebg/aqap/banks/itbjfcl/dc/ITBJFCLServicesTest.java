/*
 * Runs each ITBJFCL_DC service through ServiceRunner. Each request is text whose lines set bank
 * parameters, accounts, dates or payment fields, followed by canned replies after a "--- reply"
 * marker. Each test then checks the parsed items, the raised error and the XML that was sent.
 * reply wraps rows in the Iss_Itreasury/QueryRen envelope with a ProcessCode and a ProcessDesc of
 * "desc " plus the code, so error tests can look for both. ROW, PAYMENT, query and state build the
 * detail rows, payment fields and query replies that several tests share. Together the tests tie
 * operation types 1 to 7 to the services and to the account kind.
 */
package kd.ebg.aqap.banks.itbjfcl.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of ITBJFCL_DC, run the platform's way against the front-end stand-in. */
class ITBJFCLServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("ITBJFCL_DC", service, Request.parse(request));
    }

    /**
     * The block opens with the "--- reply" marker line, and the rows go inside QueryRen after the
     * code and description. For example, reply("E102", "") gives ProcessCode E102 and ProcessDesc
     * "desc E102".
     */
    private static String reply(String code, String rows) {
        return "--- reply\n<Iss_Itreasury><QueryRen><ProcessCode>" + code + "</ProcessCode><ProcessDesc>desc " + code
                + "</ProcessDesc>" + rows + "</QueryRen></Iss_Itreasury>\n";
    }

    @Test
    void balanceMatchesRowsToAccountsAndDropsSeparators() throws Exception {
        // Rows come back in the reply's order, A2 before A1, not in the request's order. Amounts
        // with thousands separators still parse: ActualBalance 1,250.50 becomes a current balance
        // of 1250.50, and Balance 1,200.00 becomes an available balance of 1200.00.
        Result r = run("BalanceImpl", "account=A1 CNY\naccount=A2 CNY\n" + reply("0000",
                "<RenContent><AccountNo>A2</AccountNo><Balance>1,200.00</Balance><ActualBalance>1,250.50</ActualBalance></RenContent>"
                        + "<RenContent><AccountNo>A1</AccountNo><Balance>8</Balance><ActualBalance>9</ActualBalance></RenContent>"));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        assertEquals("A2", first.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("1250.50"), first.getCurrentBalance());
        assertEquals(new BigDecimal("1200.00"), first.getAvailableBalance());
        assertEquals("A1", ((BalanceInfo) r.items.get(1)).getBankAcnt().getAccNo());
        // Both accounts travel in one request with operation type 4, because acc_type_select is
        // unset and the accounts count as inner accounts.
        assertEquals(1, r.sent.size());
        assertTrue(r.sent.get(0).contains("<OperationType>4</OperationType>")
                && r.sent.get(0).contains("<AccountNo>A1</AccountNo>") && r.sent.get(0).contains("<AccountNo>A2</AccountNo>"));
    }

    @Test
    void hisBalanceReadsDatedBalancesAndMarksABadDate() throws Exception {
        // acc_type_select=outerAcnt picks operation type 7 for history. The second row's date,
        // 2026/03/02, is not in yyyy-MM-dd form, so that item alone carries an error while the
        // first row still parses.
        Result r = run("HisBalanceImpl", "bank.acc_type_select=outerAcnt\naccount=E1 CNY\nstartDate=2026-03-01\nendDate=2026-03-02\n"
                + reply("0000", "<RenContent><AccountNo>E1</AccountNo><BalanceDate>2026-03-01</BalanceDate><Balance>5,000.00</Balance></RenContent>"
                        + "<RenContent><AccountNo>E1</AccountNo><BalanceDate>2026/03/02</BalanceDate><Balance>4</Balance></RenContent>"));
        BalanceInfo good = (BalanceInfo) r.items.get(0);
        assertEquals(LocalDateTime.of(2026, 3, 1, 0, 0), good.getBalanceDateTime());
        assertEquals(new BigDecimal("5000.00"), good.getAvailableBalance());
        assertTrue(((BalanceInfo) r.items.get(1)).getError() != null);
        assertTrue(r.sent.get(0).contains("<OperationType>7</OperationType>")
                && r.sent.get(0).contains("<QueryDateStart>2026-03-01</QueryDateStart><QueryDateEnd>2026-03-02</QueryDateEnd>"));
    }

    @Test
    void accountKindOfTheConfigurationChoosesTheOperationType() throws Exception {
        // An empty but successful reply is enough here, since only the sent operation type is
        // checked: 6 for outer current balances and 5 for inner history.
        String ok = reply("0000", "");
        assertTrue(run("BalanceImpl", "bank.acc_type_select=outerAcnt\naccount=E1 CNY\n" + ok).sent.get(0)
                .contains("<OperationType>6</OperationType>"));
        assertTrue(run("HisBalanceImpl", "bank.acc_type_select=innerAcnt\naccount=A1 CNY\n" + ok).sent.get(0)
                .contains("<OperationType>5</OperationType>"));
    }

    @Test
    void aProcessCodeOtherThan0000IsTheBanksError() throws Exception {
        String payment = "payment.1.bankDetailSeqID=P1\n";
        // The same E102 reply makes the balance, detail and payment-query services all raise an
        // error whose message holds both the code and its description.
        for (Result r : new Result[]{run("BalanceImpl", "account=A1 CNY\n" + reply("E102", "")),
                run("DetailImpl", "account=A1 CNY\n" + reply("E102", "")),
                run("QueryPayImpl", payment + reply("E102", ""))}) {
            assertTrue(r.error.getMessage().contains("E102") && r.error.getMessage().contains("desc E102"));
        }
    }

    /**
     * A detail row template whose %s slots are, in order, ExcutDate, BanktransNo, TransDirection
     * and Amount. TransNo is fixed at P1 and OppAccountNo at O1.
     */
    private static final String ROW = "<RenContent><AccountNo>A1</AccountNo><ExcutDate>%s</ExcutDate><TransNo>P1</TransNo>"
            + "<BanktransNo>%s</BanktransNo><TransDirection>%s</TransDirection><Amount>%s</Amount><Balance>9</Balance>"
            + "<OppAccountNo>O1</OppAccountNo><Abstract>goods</Abstract></RenContent>";

    @Test
    void detailReadsDebitsAndCredits() throws Exception {
        // TransDirection 1 is read as a debit and 2 as a credit, and 1,000.00 becomes 1000.00. The
        // whole row is kept in the item's JSON map, as the TransNo check shows.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-03-01\nendDate=2026-03-02\n" + reply("0000",
                String.format(ROW, "2026-03-01", "B1", "1", "1,000.00") + String.format(ROW, "2026-03-02", "B2", "2", "5")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("1000.00"), debit.getDebitAmount());
        assertEquals("B1", debit.getBankDetailNo());
        assertEquals("O1", debit.getOppAccNo());
        assertTrue(debit.getJsonMap().contains("\"TransNo\":\"P1\""));
        assertEquals(new BigDecimal("5"), credit.getCreditAmount());
        assertEquals("2026-03-02", credit.getTransDate().toString());
        assertTrue(r.sent.get(0).contains("<OperationType>3</OperationType>")
                && r.sent.get(0).contains("<QueryDateStart>2026-03-01</QueryDateStart>"));
    }

    @Test
    void detailRejectsAnUnknownDirectionOrDate() throws Exception {
        // An unknown direction X, or a date 20260301 without dashes, makes the whole call fail,
        // with the bad value in the message.
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + reply("0000", String.format(ROW, "2026-03-01", "B1", "X", "1")))
                .error.getMessage().contains("X"));
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + reply("0000", String.format(ROW, "20260301", "B1", "1", "1")))
                .error.getMessage().contains("20260301"));
    }

    /**
     * bankDetailSeqID P1 is the value sent as TransNo by both the payment and the payment query.
     */
    private static final String PAYMENT = "payment.1.bankDetailSeqID=P1\npayment.1.subBizType=pay\npayment.1.accNo=A1\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.amount=12.30\n";

    @Test
    void paymentIsSubmittedOnlyWhenAccepted() throws Exception {
        // A "0000" reply leaves the payment SUBMITED. E200 leaves it UNKNOWN rather than FAIL,
        // with ProcessDesc as the bank message.
        Result r = run("PaymentImpl", PAYMENT + reply("0000", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertTrue(r.sent.get(0).contains("<OperationType>1</OperationType>") && r.sent.get(0).contains("<TransNo>P1</TransNo>")
                && r.sent.get(0).contains("<RecAccountNo>R1</RecAccountNo>") && r.sent.get(0).contains("<Amount>12.30</Amount>"));
        PaymentInfo refused = (PaymentInfo) run("PaymentImpl", PAYMENT + reply("E200", "")).items.get(0);
        assertEquals(PaymentState.UNKNOWN, refused.getState());
        assertEquals("desc E200", refused.getBankMsg());
    }

    /**
     * Runs QueryPayImpl for PAYMENT, whose TransNo is P1, against a successful reply that holds
     * the given rows.
     */
    private static PaymentInfo query(String rows) throws Exception {
        return (PaymentInfo) run("QueryPayImpl", PAYMENT + reply("0000", rows)).items.get(0);
    }

    /**
     * Builds one RenContent row whose StatusDesc is "s" plus the status; for example, state("P1",
     * "2") gives StatusDesc s2.
     */
    private static String state(String transNo, String status) {
        return "<RenContent><TransNo>" + transNo + "</TransNo><TransStatus>" + status + "</TransStatus><StatusDesc>s"
                + status + "</StatusDesc></RenContent>";
    }

    @Test
    void queryPayMapsTheStateOfTheRowWithItsTransNo() throws Exception {
        // The P0 row comes first but belongs to another payment, so P1's status 1 decides the
        // result: SUCCESS.
        Result r = run("QueryPayImpl", PAYMENT + reply("0000", state("P0", "2") + state("P1", "1")));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<OperationType>2</OperationType>") && r.sent.get(0).contains("<TransNo>P1</TransNo>"));
        PaymentInfo failed = query(state("P1", "2"));
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("s2", failed.getBankMsg());
        assertEquals(PaymentState.SUBMITED, query(state("P1", "3")).getState());
        // An unmapped status 9, and a reply that lists only P0, both leave the payment UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, query(state("P1", "9")).getState());
        assertEquals(PaymentState.UNKNOWN, query(state("P0", "1")).getState());
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        // A plain pay is routed to PaymentImpl, while pay_for_salary is refused with its type in
        // the message.
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals("kd.ebg.aqap.banks.itbjfcl.dc.services.payment.PaymentImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary"));
        assertTrue(other.error.getMessage().contains("pay_for_salary"));
    }
}

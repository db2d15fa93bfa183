/*
 * Drives each SCBB_DC service through ServiceRunner with a key=value script whose "--- reply"
 * sections are the bank's answers, then checks the parsed items, the error and what was sent. run
 * starts every script with bank.password=pw1, which appears as userPassword in the request path.
 * reply wraps a head and a body in the Message/Body envelope the services parse. The payment tests
 * share the one-payment script PAYMENT, so pretreatment and query see the same detail sequence id
 * D1 and the same submit time.
 */
package kd.ebg.aqap.banks.scbb.dc.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.scbb.dc.services.payment.single.PaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SCBB_DC, run the platform's way against the front-end stand-in. */
class ScbbDcServicesTest {
    /**
     * Success head with return code 000000; the error test swaps in another code to get a failure
     * instead of items.
     */
    private static final String OK = "<Head><IBSReturnCode>000000</IBSReturnCode><IBSReturnMsg>ok</IBSReturnMsg></Head>";

    /**
     * Service names are the simple class names registered for SCBB_DC. The password line comes
     * first, so a script can still add its own bank.* keys after it.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SCBB_DC", service, Request.parse("bank.password=pw1\n" + request));
    }

    /**
     * Each call adds one reply section, which matches the single request every service here sends.
     */
    private static String reply(String head, String body) {
        return "--- reply\n<Message>" + head + "<Body>" + body + "</Body></Message>\n";
    }

    /**
     * The balance query is B2EActBalQry keyed by account number only. The password and a SIGDATA
     * flag go on the URL, not in the XML.
     */
    @Test
    void todayBalanceReadsBalanceAndAvailable() throws Exception {
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply(OK, "<List><Map><Currency>CNY</Currency><Balance>10.50</Balance><AvailBal>9</AvailBal></Map></List>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        // r.paths holds the request path of each call in send order, so index 0 is the single
        // balance query.
        assertEquals("/web_eibs/B2EActBalQry.do?userPassword=pw1&SIGDATA=1", r.paths.get(0));
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EActBalQry</TrsCode>") && r.sent.get(0).contains("<Map><AcNo>A1</AcNo></Map>"));
    }

    /**
     * Two error shapes fail a service. A head whose IBSReturnCode is not 000000 is reported with
     * its code and message. An <error> element fails the run even when an OK head follows it.
     */
    @Test
    void bankErrorInHeadOrErrorElementIsRaised() throws Exception {
        Result head = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply("<Head><IBSReturnCode>E01</IBSReturnCode><IBSReturnMsg>not signed</IBSReturnMsg></Head>", ""));
        assertTrue(head.error.getMessage().contains("E01") && head.error.getMessage().contains("not signed"));
        Result error = run("DetailImpl", "account=A1 CNY\n--- reply\n<Message><error>session lost</error>" + OK + "</Message>\n");
        assertTrue(error.error.getMessage().contains("session lost"));
    }

    /**
     * Reply dates are yyyyMMdd and become midnight of that day. The request sends the script's ISO
     * dates unchanged.
     */
    @Test
    void historyBalanceGivesOneBalancePerDay() throws Exception {
        Result r = run("HistoryBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<List><Map><Date>20261201</Date><Balance>5</Balance><AvailBal>4</AvailBal></Map>"
                        + "<Map><Date>20261202</Date><Balance>6</Balance><AvailBal>6</AvailBal></Map></List>"));
        assertEquals(2, r.items.size());
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(LocalDateTime.of(2026, 12, 2, 0, 0), second.getBalanceDateTime());
        assertEquals(new BigDecimal("6"), second.getCurrentBalance());
        assertTrue(r.sent.get(0).contains("<AccountNo>A1</AccountNo><BegDate>2026-12-01</BegDate><EndDate>2026-12-02</EndDate>"));
    }

    /**
     * Type D puts Amount in debit and zero in credit, and C does the reverse. For example, the D
     * row of 5 gives debit 5 and credit 0. TransDate and TransTime join into one LocalDateTime.
     */
    @Test
    void detailSplitsDebitAndCredit() throws Exception {
        // The %s slots are Amount, then Type, filled per row by String.format.
        String row = "<Map><PartnerAcct>B9</PartnerAcct><TransDate>2026-12-01</TransDate><TransTime>10:11:12</TransTime>"
                + "<Amount>%s</Amount><Type>%s</Type><Balance>100</Balance><Remark>r</Remark></Map>";
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<List>" + String.format(row, "5", "D") + String.format(row, "8", "C") + "</List>"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5"), debit.getDebitAmount());
        assertEquals(BigDecimal.ZERO, debit.getCreditAmount());
        assertEquals(new BigDecimal("8"), credit.getCreditAmount());
        assertEquals("B9", credit.getOppAccNo());
        assertEquals(LocalDateTime.of(2026, 12, 1, 10, 11, 12), credit.getTransTime());
        assertTrue(r.sent.get(0).contains("<Body><AcNo>A1</AcNo><BeginDate>2026-12-01</BeginDate>"));
    }

    /**
     * One payment of 12.30 from A1 to R1. D1 becomes its ERPJnlNo, and the date of
     * submitSuccessTime becomes the OldTrsDate a query sends.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.currency=CNY\npayment.1.amount=12.30\npayment.1.submitSuccessTime=2026-12-10T09:30:00\n";

    /**
     * A ReturnCode of 0000 in the body only marks the payment submitted, with ReturnMsg as the
     * bank message. The final state is left to QueryPayImpl.
     */
    @Test
    void paymentIsSubmittedUnderItsDetailSeqId() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + reply(OK, "<ReturnCode>0000</ReturnCode><ReturnMsg>accepted</ReturnMsg>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("accepted", p.getBankMsg());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<ERPJnlNo>D1</ERPJnlNo>") && sent.contains("<Amount>12.30</Amount>")
                && sent.contains("<PayeeAcNo>R1</PayeeAcNo>"));
    }

    /**
     * A null state leaves the List empty, and the query must read that as unknown rather than
     * fail.
     */
    private static Result query(String extra, String state) throws Exception {
        return run("QueryPayImpl", PAYMENT + extra + reply(OK, "<List>" + (state == null ? ""
                : "<Map><TranStat>" + state + "</TranStat><TranStatMsg>m</TranStatMsg></Map>") + "</List>"));
    }

    /**
     * TranStat 000000 is success, 000001 is fail and 000002 is still submitted. Any other code, or
     * no row at all, gives unknown.
     */
    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        Result success = query("", "000000");
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) success.items.get(0)).getState());
        assertTrue(success.sent.get(0).contains("<OldERPJnlNo>D1</OldERPJnlNo><OldTrsDate>2026-12-10</OldTrsDate>"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) query("", "000001").items.get(0)).getState());
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) query("", "000002").items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("", "9").items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("", null).items.get(0)).getState());
    }

    /**
     * bank.testEnvTime replaces the submit date as OldTrsDate, here 2025-01-02 instead of
     * 2026-12-10.
     */
    @Test
    void queryPaymentAsksForTheTestSystemsDateWhenSet() throws Exception {
        Result r = query("bank.testEnvTime=2025-01-02\n", "000000");
        assertTrue(r.sent.get(0).contains("<OldTrsDate>2025-01-02</OldTrsDate>"));
    }

    /**
     * subBizType pay is routed to PaymentImpl by setting its class name. pay_for_salary is refused
     * with an error that names the type.
     */
    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals(PaymentImpl.class.getName(), ((PaymentInfo) r.items.get(0)).getImplClassName());
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary"));
        assertTrue(other.error.getMessage().contains("pay_for_salary"));
    }
}

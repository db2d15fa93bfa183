/*
 * Runs each SMBCN_DC service through ServiceRunner, with the LOGIN settings prepended to every
 * request, scripting the bank's h2h replies and checking items, errors and sent messages. A reply
 * has a respInfo part, whose acceptFlag says whether the message was taken, and a resp part, whose
 * statusFlag says whether the operation succeeded. The tests show how each service treats a
 * refusal at either level. They cover balances, history balances, paged statements, payments and
 * payment queries, along with checks that stop a request before it is sent.
 */
package kd.ebg.aqap.banks.smbcn.dc;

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

/** Each registered service of SMBCN_DC, run the platform's way against the front-end stand-in. */
class SmbcnDcServicesTest {
    /**
     * Per-account settings are keyed as NAME@account, so the branch code SHA and the GL sub code
     * SA apply only to account A1.
     */
    private static final String LOGIN = "bank.corpNo=C01\nbank.operater=OP\nbank.vOperater=VOP\n"
            + "property.SMBCN_DC_BRCHCODE@A1=SHA\nproperty.SMBCN_DC_GLSUBCD@A1=SA\naccount=A1 CNY\n";
    /**
     * acceptFlag 1 marks the message as accepted; tests swap in -1 to model a refusal.
     */
    private static final String ACCEPTED = "<respInfo><acceptFlag>1</acceptFlag></respInfo>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SMBCN_DC", service, Request.parse(LOGIN + request));
    }

    private static String reply(String respInfo, String resp) {
        return "--- reply\n<h2h>" + respInfo + "<resp>" + resp + "</resp></h2h>\n";
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("BalanceImpl", reply(ACCEPTED, "<statusFlag>1</statusFlag><accPro><accNo>A1</accNo></accPro>"
                + "<balance>10.50</balance><availablBalance>9</availablBalance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        // Balance requests go to this service path, and the message carries transCode h2h.001.001
        // and the corporate number from bank.corpNo.
        assertEquals("/corpfe/H2HService/SC_I", r.paths.get(0));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<transCode>h2h.001.001</transCode>") && sent.contains("<corpNo>C01</corpNo>"));
        // The account block places the branch code and GL sub code from the account's properties
        // around accNo and currency.
        assertTrue(sent.contains("<brchCode>SHA</brchCode><accNo>A1</accNo><currCode>CNY</currCode><glSubCode>SA</glSubCode>"));
    }

    @Test
    void aRejectedMessageOrAFailedStatusRaisesTheBanksCode() throws Exception {
        Result rejected = run("BalanceImpl", reply("<respInfo><acceptFlag>-1</acceptFlag><respCode>E01</respCode>"
                + "<respMsg>bad corpNo</respMsg></respInfo>", ""));
        // An acceptFlag of -1 raises an error carrying respCode and respMsg from respInfo.
        assertTrue(rejected.error.getMessage().contains("E01") && rejected.error.getMessage().contains("bad corpNo"));
        Result failed = run("HisBalanceImpl", reply(ACCEPTED, "<statusFlag>0</statusFlag><respCode>B02</respCode><respMsg>closed</respMsg>"));
        // A statusFlag of 0 in resp also raises an error, with the codes taken from resp.
        assertTrue(failed.error.getMessage().contains("B02") && failed.error.getMessage().contains("closed"));
    }

    @Test
    void anAccountWithoutItsBranchCodeIsNotSent() throws Exception {
        // Without LOGIN, account A9 has no branch code property, so the service fails naming it
        // before any message is sent.
        Result r = ServiceRunner.run("SMBCN_DC", "BalanceImpl", Request.parse("account=A9 CNY\n"));
        assertTrue(r.error.getMessage().contains("分行代码"));
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void historyBalanceGivesEachDaysBalanceAtTheEndOfTheDay() throws Exception {
        Result r = run("HisBalanceImpl", "startDate=2026-12-01\nendDate=2026-12-02\n" + reply(ACCEPTED,
                "<statusFlag>1</statusFlag><accPro><accNo>A1</accNo></accPro>"
                + "<row><balanceDate>2026-12-01</balanceDate><balance>5</balance><availablBalance>4</availablBalance></row>"
                + "<row><balanceDate>2026-12-02</balanceDate><balance>6</balance><availablBalance>6</availablBalance></row>"));
        assertEquals(2, r.items.size());
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("6"), second.getCurrentBalance());
        // Each history row is timed at 23:59:59 of its balanceDate.
        assertEquals(LocalDateTime.of(2026, 12, 2, 23, 59, 59), second.getBalanceDateTime());
        // Dates go out in the dashed year-month-day form, unlike the compact form SJB_CMS sends.
        assertTrue(r.sent.get(0).contains("<beginDate>2026-12-01</beginDate><endDate>2026-12-02</endDate>"));
    }

    private static String page(String pageFlag, String amount, String dc, String serial) {
        // One page holding a single statement row; pageFlag tells the service whether another page
        // follows and with what key.
        return reply(ACCEPTED, "<statusFlag>1</statusFlag><accPro><accNo>A1</accNo></accPro><pageFlag>" + pageFlag + "</pageFlag>"
                + "<row><date>2026-12-01</date><opAccNo>B9</opAccNo><amount>" + amount + "</amount><dcFlag>" + dc
                + "</dcFlag><remarks>r</remarks><corpSerial>" + serial + "</corpSerial><balance>100</balance></row>");
    }

    @Test
    void detailFollowsThePageFlag() throws Exception {
        // The first page returns pageFlag P2, so a second request is made carrying P2. The second
        // page's empty pageFlag ends the paging.
        Result r = run("DetailImpl", "startDate=2026-12-01\nendDate=2026-12-02\n" + page("P2", "5", "D", "S1") + page("", "8", "C", "S2"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // dcFlag D fills the debit amount and C the credit amount, and corpSerial becomes the bank
        // detail number.
        assertEquals(new BigDecimal("5"), debit.getDebitAmount());
        assertEquals(new BigDecimal("8"), credit.getCreditAmount());
        assertEquals("S2", credit.getBankDetailNo());
        // The first request sends an empty pageFlag after sortFlag 0.
        assertTrue(r.sent.get(0).contains("<sortFlag>0</sortFlag><pageFlag />"));
        assertTrue(r.sent.get(1).contains("<pageFlag>P2</pageFlag>"));
    }

    @Test
    void detailRefusesAnotherAccountsReplyAndRangesOfMonths() throws Exception {
        Result other = run("DetailImpl", "startDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(ACCEPTED, "<statusFlag>1</statusFlag><accPro><accNo>B1</accNo></accPro>"));
        // A reply for account B1 when A1 was asked for is refused with an error naming B1.
        assertTrue(other.error.getMessage().contains("B1"));
        Result months = run("DetailImpl", "startDate=2026-09-01\nendDate=2026-12-02\n");
        // A date range longer than one month is refused before anything is sent.
        assertTrue(months.error.getMessage().contains("一个月"));
        assertTrue(months.sent.isEmpty());
    }

    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.amount=12.30\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.explanation=fee\n";

    @Test
    void paymentIsSentUnderANewBankReference() throws Exception {
        // tranStatus 1 on submit leaves the payment SUBMITED.
        Result r = run("PaymentImpl", PAYMENT + reply(ACCEPTED, "<statusFlag>1</statusFlag><respCode>0</respCode><respMsg>ok</respMsg><tranStatus>1</tranStatus>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        // The bank reference is generated with a PAY prefix and sent as corpSerial. custRef
        // carries bankDetailSeqID D1, and CNY goes out as currency code 001.
        assertTrue(p.getBankRefID().startsWith("PAY"));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<corpSerial>" + p.getBankRefID() + "</corpSerial><custRef>D1</custRef><currCode>001</currCode><amount>12.30</amount>"));
        assertTrue(sent.contains("<opAccPro><accNo>R1</accNo><accName>Receiver</accName>") && sent.contains("<localFlag>1</localFlag>"));
        // localFlag stays 1 even when a payee city is given.
        Result toCity = run("PaymentImpl", PAYMENT + "payment.1.incomeCity=Shanghai\n"
                + reply(ACCEPTED, "<statusFlag>1</statusFlag><respCode>0</respCode><respMsg>ok</respMsg><tranStatus>1</tranStatus>"));
        assertNull(toCity.error);
        assertTrue(toCity.sent.get(0).contains("<localFlag>1</localFlag>"));
    }

    @Test
    void aPaymentWhoseMessageIsRejectedIsLeftUnknown() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + reply("<respInfo><acceptFlag>-1</acceptFlag><respCode>E9</respCode></respInfo>", ""));
        // A rejected payment message leaves the state UNKNOWN and keeps respCode E9 as the bank
        // status.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals("E9", ((PaymentInfo) r.items.get(0)).getBankStatus());
    }

    /**
     * Runs a query for a payment that already holds bankRefID PAY0000001 and returns its resulting
     * state.
     */
    private static PaymentState query(String respInfo, String resp) throws Exception {
        return ((PaymentInfo) run("QueryPaymentImpl", PAYMENT + "payment.1.bankRefID=PAY0000001\n"
                + reply(respInfo, resp)).items.get(0)).getState();
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        Result r = run("QueryPaymentImpl", PAYMENT + "payment.1.bankRefID=PAY0000001\n"
                + reply(ACCEPTED, "<statusFlag>1</statusFlag><tranStatus>5</tranStatus>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        // The query sends transCode h2h.002.002 with only the stored reference as corpSerial.
        assertTrue(r.sent.get(0).contains("<transCode>h2h.002.002</transCode>") && r.sent.get(0).contains("<req><corpSerial>PAY0000001</corpSerial></req>"));
        // tranStatus 5 maps to SUCCESS, 6 and 8 to FAIL, 7 to SUBMITED and an unlisted 19 to
        // UNKNOWN. A statusFlag of 0 or an acceptFlag of -1 also gives UNKNOWN.
        assertEquals(PaymentState.FAIL, query(ACCEPTED, "<statusFlag>1</statusFlag><tranStatus>6</tranStatus>"));
        assertEquals(PaymentState.FAIL, query(ACCEPTED, "<statusFlag>1</statusFlag><tranStatus>8</tranStatus>"));
        assertEquals(PaymentState.SUBMITED, query(ACCEPTED, "<statusFlag>1</statusFlag><tranStatus>7</tranStatus>"));
        assertEquals(PaymentState.UNKNOWN, query(ACCEPTED, "<statusFlag>1</statusFlag><tranStatus>19</tranStatus>"));
        assertEquals(PaymentState.UNKNOWN, query(ACCEPTED, "<statusFlag>0</statusFlag><tranStatus>5</tranStatus>"));
        assertEquals(PaymentState.UNKNOWN, query("<respInfo><acceptFlag>-1</acceptFlag></respInfo>", ""));
    }

    @Test
    void queryPaymentWithoutABankReferenceSendsNothing() throws Exception {
        Result r = run("QueryPaymentImpl", PAYMENT);
        // A payment without bankRefID cannot be queried: the error names the field and no message
        // goes out.
        assertTrue(r.error.getMessage().contains("bankRefID"));
        assertTrue(r.sent.isEmpty());
    }
}

/*
 * Runs the TFYH_DC balance, detail, payment, payment-query and pretreatment services through
 * ServiceRunner. The bank's XML answers are queued as "--- reply" sections, and the tests inspect
 * both the returned items and the requests recorded in Result.sent. Replies are consumed in order,
 * one per request, so multi-account and multi-page tests queue several. Errors surface either from
 * the header's retCode or from a retCode inside the body's list or entity. A payment's generated
 * billCode is kept in its system fields and checked again by the query.
 */
package kd.ebg.aqap.banks.tfyh.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of TFYH_DC, run the platform's way against the front-end stand-in. */
class TFYHDCServicesTest {
    /**
     * Reply header with an empty retCode and retMsg, which every test here uses as the success
     * case.
     */
    private static final String OK_HEAD = "<header><retCode></retCode><retMsg></retMsg></header>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("TFYH_DC", service, Request.parse(request));
    }

    /**
     * Wraps a header and a body into one queued reply.
     */
    private static String reply(String head, String body) {
        return "--- reply\n<response>" + head + "<body>" + body + "</body></response>\n";
    }

    @Test
    void balanceReadsEachAccountsBalances() throws Exception {
        // Two accounts and two replies: the first reply answers A1 and the second A2, with one
        // QueryCurBal request each.
        Result r = run("BalanceImpl", "bank.corpCode=C01\naccount=A1 CNY\naccount=A2 CNY\n"
                + reply(OK_HEAD, "<list><currencyCode>CNY</currencyCode><remainMoney>10.50</remainMoney><usableMoney>9</usableMoney></list>")
                + reply(OK_HEAD, "<list><currencyCode>CNY</currencyCode><remainMoney>7</remainMoney><usableMoney>6</usableMoney></list>"));
        assertNull(r.error);
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals("A2", second.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("7"), second.getCurrentBalance());
        // remainMoney becomes the current balance and usableMoney the available one.
        assertEquals(new BigDecimal("9"), ((BalanceInfo) r.items.get(0)).getAvailableBalance());
        assertTrue(r.sent.get(0).contains("<tradeCode>QueryCurBal</tradeCode><corpCode>C01</corpCode>"));
        assertTrue(r.sent.get(1).contains("<accountCode>A2</accountCode>"));
    }

    @Test
    void balanceRaisesTheBanksErrorFromHeaderOrRecord() throws Exception {
        // A non-empty header retCode fails the run, and the error holds both the code and the
        // message.
        Result head = run("BalanceImpl", "account=A1 CNY\n"
                + reply("<header><retCode>E101</retCode><retMsg>no such account</retMsg></header>", ""));
        assertTrue(head.error.getMessage().contains("E101") && head.error.getMessage().contains("no such account"));
        // An OK header with retCode 1 inside the list record also fails, with that record's
        // retMsg.
        Result record = run("BalanceImpl", "account=A1 CNY\n"
                + reply(OK_HEAD, "<list><retCode>1</retCode><retMsg>frozen</retMsg></list>"));
        assertTrue(record.error.getMessage().contains("frozen"));
    }

    @Test
    void detailFollowsPagesAndKeepsOnlyTheAccountsRows() throws Exception {
        // Detail row in which the account, amount, sign and detail code vary. The assertions show
        // tradeSign 1 is read as a debit and 0 as a credit.
        String row = "<list><accountCode>%s</accountCode><tradeTime>2026-12-01 10:11:12.0</tradeTime><tradeMoney>%s</tradeMoney>"
                + "<tradeSign>%s</tradeSign><remainMoney>100</remainMoney><detailCode>%s</detailCode></list>";
        // Page one has nextFlag 0 and includes a row for another account, B9; page two has
        // nextFlag 1. Only A1's rows are kept, and a second page is fetched after nextFlag 0, so 0
        // continues paging and 1 stops it.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK_HEAD, "<entity><nextFlag>0</nextFlag></entity>" + String.format(row, "A1", "5", "1", "D1")
                        + String.format(row, "B9", "6", "1", "X"))
                + reply(OK_HEAD, "<entity><nextFlag>1</nextFlag></entity>" + String.format(row, "A1", "8", "0", "D2")));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5"), debit.getDebitAmount());
        assertEquals(new BigDecimal("8"), credit.getCreditAmount());
        assertEquals("D2", credit.getBankDetailNo());
        // The first request asks with curSign 1 for page 1; the second asks for page 2.
        assertTrue(r.sent.get(0).contains("<curSign>1</curSign>") && r.sent.get(0).contains("<pageNo>1</pageNo>"));
        assertTrue(r.sent.get(1).contains("<pageNo>2</pageNo>"));
    }

    @Test
    void detailFailsOnEntityRetCodeOne() throws Exception {
        // An entity retCode of 1 fails the query with the entity's retMsg.
        Result r = run("DetailImpl", "account=A1 CNY\n"
                + reply(OK_HEAD, "<entity><retCode>1</retCode><retMsg>date out of range</retMsg></entity>"));
        assertTrue(r.error.getMessage().contains("date out of range"));
    }

    /**
     * One "pay" payment of 12.30 from A1 in batch B1, with bank-level unit code U-BANK. Tests
     * append properties and replies to it.
     */
    private static final String PAYMENT = "bank.corpCode=C01\nbank.unitCode=U-BANK\nbank.userCode=op1\n"
            + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.amount=12.30\npayment.1.bookingTime=2026-12-01 09:00:00\n";

    @Test
    void paymentIsSubmittedWithTheAccountsUnitCodeAndItsOwnBillCode() throws Exception {
        // The per-account unit_code overrides the bank's, and an entity retCode of 0 marks the
        // payment SUBMITED.
        Result r = run("PaymentImpl", PAYMENT + "property.unit_code@A1=U-ACC\n"
                + reply(OK_HEAD, "<entity><retCode>0</retCode><retMsg>accepted</retMsg></entity>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        // The billCode is B followed by ten digits and is stored in the payment's system fields.
        assertTrue(p.getSysFields().get("billCode").matches("B\\d{10}"));
        // A second submission of identical fields gets a different billCode, so the code is not
        // derived from the payment fields alone.
        Result next = run("PaymentImpl", PAYMENT + reply(OK_HEAD, "<entity><retCode>0</retCode></entity>"));
        assertNotEquals(p.getSysFields().get("billCode"), ((PaymentInfo) next.items.get(0)).getSysFields().get("billCode"));
        String sent = r.sent.get(0);
        // approvalFlag defaults to 1, and serialId carries the batch id.
        assertTrue(sent.contains("<unitCode>U-ACC</unitCode>") && sent.contains("<approvalFlag>1</approvalFlag>"));
        assertTrue(sent.contains("<serialId>B1</serialId>") && sent.contains("<tradeMoney>12.30</tradeMoney>"));
    }

    @Test
    void paymentWithoutAcceptanceIsUnknownAndFallsBackToTheBankUnitCode() throws Exception {
        // myccb_dc_isCheck=false sends approvalFlag 0. A retCode of 9 is not acceptance, so the
        // state is UNKNOWN rather than FAIL. With no per-account unit code, U-BANK is sent.
        Result r = run("PaymentImpl", PAYMENT + "property.myccb_dc_isCheck=false\n"
                + reply(OK_HEAD, "<entity><retCode>9</retCode><retMsg>busy</retMsg></entity>"));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<unitCode>U-BANK</unitCode>") && r.sent.get(0).contains("<approvalFlag>0</approvalFlag>"));
    }

    /**
     * Queries a payment whose stored billCode is B2612010000. The reply echoes a billCode and
     * gives the state in bankRetCode.
     */
    private static Result query(String state, String billCode) throws Exception {
        return run("QryPaymentImpl", PAYMENT + "payment.1.sys.billCode=B2612010000\n"
                + reply(OK_HEAD, "<entity><billCode>" + billCode + "</billCode></entity><list><retMsg>ok</retMsg><bankRetCode>"
                + state + "</bankRetCode><bankRetMsg>m</bankRetMsg></list>"));
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        // bankRetCode 0 gives SUCCESS, 2 FAIL, 4 SUBMITED, and an unlisted 7 UNKNOWN. The query
        // sends the detail id as serialId.
        Result success = query("0", "B2612010000");
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) success.items.get(0)).getState());
        assertTrue(success.sent.get(0).contains("<tradeCode>QueryTransfer</tradeCode>") && success.sent.get(0).contains("<serialId>D1</serialId>"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) query("2", "B2612010000").items.get(0)).getState());
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) query("4", "B2612010000").items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("7", "B2612010000").items.get(0)).getState());
    }

    @Test
    void queryPaymentRejectsAnotherBillAndAMissingBillCode() throws Exception {
        // A reply for another billCode is rejected. With no stored billCode the query errors
        // before any request is sent.
        assertTrue(query("0", "B9999").error.getMessage().contains("billCode"));
        Result missing = run("QryPaymentImpl", PAYMENT);
        assertTrue(missing.error.getMessage().contains("billCode"));
        assertTrue(missing.sent.isEmpty());
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        // A "pay" payment is routed to PaymentImpl, while pay_for_salary is refused with its type
        // named in the error.
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals(List.of("kd.ebg.aqap.banks.tfyh.dc.services.payment.PaymentImpl"),
                List.of(((PaymentInfo) r.items.get(0)).getImplClassName()));
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary"));
        assertTrue(other.error.getMessage().contains("pay_for_salary"));
    }
}

/*
 * Runs the CITIC_AMH services through the platform's service runner. The bank's replies are stream
 * documents with a status code, and the tests feed one reply per expected request in order.
 * Balance and detail queries page through the bank's records, and history balance is also split by
 * day. A payment is sent once, and its query works in two phases, linked by system fields that the
 * payment leaves on PaymentInfo.
 */
package kd.ebg.aqap.banks.citic.amh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of CITIC_AMH, run the platform's way against the front-end stand-in. */
class CiticAmhServicesTest {
    /**
     * Login fields shared by every request: user name, the prefix placed in front of transaction
     * numbers, the user's BIC, and one account with its currency.
     */
    private static final String LOGIN = "bank.username=U001\nbank.userprex=KDABC\nbank.userbic=CITIHKHX\naccount=7311000001 USD\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CITIC_AMH", service, Request.parse(request));
    }

    /**
     * Wraps a status and a matching statusText, "text " plus the status, around an optional body.
     */
    private static String reply(String status, String body) {
        return "--- reply\n<stream><status>" + status + "</status><statusText>text " + status + "</statusText>" + body + "</stream>\n";
    }

    /**
     * Fails the test when the service raised an error before the payment is read.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void historyBalanceKeepsEachDaysLastRowAndTheAccount() throws Exception {
        String row = "<row><islastPage>%s</islastPage><finalBalance>%s</finalBalance><finalBalanceDate>20260302</finalBalanceDate><cryType>USD</cryType></row>";
        // A two-day range leads to two requests, one per day, each with the same start and end
        // date. The first day's reply has two rows: the balance comes from the row whose
        // islastPage is Y, 1234.56, and not from the earlier row of 1.
        Result r = run("HistoryBalanceImpl", LOGIN + "startDate=2026-03-02\nendDate=2026-03-03\n"
                + reply("AAAAAAA", "<totalNum>2</totalNum><list>" + String.format(row, "N", "1") + String.format(row, "Y", "1234.56") + "</list>")
                + reply("ED12345", ""));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1234.56"), first.getCurrentBalance());
        assertEquals("7311000001", first.getBankAcnt().getAccNo());
        // a failed day is kept as a balance carrying the bank's error
        BalanceInfo failed = (BalanceInfo) r.items.get(1);
        // The second day's status ED12345 does not stop the run. That day is still returned as a
        // balance, with the code in its error and its time set to the start of the day.
        assertTrue(failed.getError().contains("ED12345"));
        assertEquals("2026-03-03T00:00", failed.getBalanceDateTime().toString());
        assertTrue(r.sent.get(0).contains("<startDate>20260302</startDate><endDate>20260302</endDate>")
                && r.sent.get(0).contains("<cryType>USD</cryType><msgType>AMH940</msgType>"));
        assertTrue(r.sent.get(1).contains("<startDate>20260303</startDate><endDate>20260303</endDate>"));
    }

    @Test
    void historyBalanceJumpsToTheLastPageAndRejectsMoreThanSevenDays() throws Exception {
        String total = "<totalNum>23</totalNum>";
        // With a totalNum of 23 and an empty first page, the second request starts at record 21.
        // That is the first record of the third page, given pages of ten as the detail test shows,
        // so only one more request is needed to reach the final balance of 99.10.
        Result r = run("HistoryBalanceImpl", LOGIN + "startDate=2026-03-02\nendDate=2026-03-02\n"
                + reply("AAAAAAA", total + "<list/>")
                + reply("AAAAAAA", total + "<list><row><islastPage>Y</islastPage><finalBalance>99.10</finalBalance><finalBalanceDate>20260302</finalBalanceDate></row></list>"));
        assertEquals(new BigDecimal("99.10"), ((BalanceInfo) r.items.get(0)).getCurrentBalance());
        assertTrue(r.sent.get(1).contains("<startRecord>21</startRecord>"));
        // A range of eight calendar days is refused with an error naming the seven-day limit, and
        // nothing is sent.
        Result week = run("HistoryBalanceImpl", LOGIN + "startDate=2026-03-01\nendDate=2026-03-08\n");
        assertTrue(week.error.getMessage().contains("7天"));
        assertTrue(week.sent.isEmpty());
    }

    @Test
    void detailPagesByRecordAndSkipsRowsWithoutDebitOrCredit() throws Exception {
        String row = "<row><refNum>%s</refNum><cryType>USD</cryType><foreignDCFlag>%s</foreignDCFlag><tranAmt>%s</tranAmt>"
                + "<valueDate>20260302</valueDate><intorTranSenum>S%1$s</intorTranSenum></row>";
        // A totalNum of 12 needs two pages, which start at records 1 and 11. The row with flag X
        // is dropped, so of three rows only two details remain: the D row becomes a debit of
        // 100.50 and the C row a credit of 20. refNum becomes the detail's payBankDetailSeqID.
        Result r = run("DetailImpl", LOGIN + "startDate=2026-03-02\nendDate=2026-03-04\n"
                + reply("AAAAAAA", "<totalNum>12</totalNum><list>" + String.format(row, "R1", "D", "100.50") + String.format(row, "R2", "X", "1") + "</list>")
                + reply("AAAAAAA", "<totalNum>12</totalNum><list>" + String.format(row, "R3", "C", "20") + "</list>"));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("100.50"), debit.getDebitAmount());
        assertEquals("R1", debit.getPayBankDetailSeqID());
        assertEquals(new BigDecimal("20"), ((DetailInfo) r.items.get(1)).getCreditAmount());
        assertTrue(r.sent.get(0).contains("<startRecord>1</startRecord>") && r.sent.get(0).contains("<msgType>AMH940</msgType>"));
        assertTrue(r.sent.get(1).contains("<startRecord>11</startRecord>"));
    }

    @Test
    void detailEndsOnNoDataAndRaisesOtherCodes() throws Exception {
        // PBRA001 ends the query with no items and no error, while ED00001 is raised with the code
        // in the message.
        Result none = run("DetailImpl", LOGIN + "startDate=2026-03-02\nendDate=2026-03-02\n" + reply("PBRA001", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result bad = run("DetailImpl", LOGIN + "startDate=2026-03-02\nendDate=2026-03-02\n" + reply("ED00001", ""));
        assertTrue(bad.error.getMessage().contains("ED00001"));
    }

    /**
     * The bank_swift_code property is keyed by the paying account and becomes repBank. The useCN
     * value is what pretreatment looks for when it routes to CompanyImpl. The fee type 03 is
     * expected to be sent as declareNo SHA.
     */
    private static final String PAYMENT = LOGIN + "property.bank_swift_code@7311000001=CKWBHKHH\n"
            + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=overseaPay\npayment.1.useCN=中信AMH\n"
            + "payment.1.accNo=7311000001\npayment.1.currency=USD\npayment.1.amount=1500.70\npayment.1.payerFeeType=03\n"
            + "payment.1.incomeAccNo=GB29NWBK60161331926819\npayment.1.incomeAccName=ACME Ltd\npayment.1.incomeSwiftCode=NWBKGB2L\n";

    @Test
    void paymentIsSubmittedAsMt101AndKeepsItsReferences() throws Exception {
        Result r = run("CompanyImpl", PAYMENT + reply("AAAAAAA", ""));
        PaymentInfo p = payment(r);
        assertEquals(PaymentState.SUBMITED, p.getState());
        // tranNo is the login prefix followed by bankRefID, and it is saved in the pay_tranNo
        // system field so the query can send it again. ebkNo carries bankRefID alone.
        assertEquals("KDABC" + p.getBankRefID(), p.getSysFields().get("pay_tranNo"));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tranNo>KDABC" + p.getBankRefID() + "</tranNo>") && sent.contains("<ebkNo>" + p.getBankRefID() + "</ebkNo>"));
        assertTrue(sent.contains("<action>DLXPYSUB</action>") && sent.contains("<repBank>CKWBHKHH</repBank><messBank>CITIHKHX</messBank>"));
        assertTrue(sent.contains("<tranAmt>1500.70</tranAmt>") && sent.contains("<declareNo>SHA</declareNo>"));
    }

    @Test
    void paymentFailsOnTheBanksRejectionCodesAndIsUnknownOtherwise() throws Exception {
        // PC5R002 fails the payment. An unrecognized status such as ZZ99999 leaves it UNKNOWN,
        // with the status kept as bankStatus.
        assertEquals(PaymentState.FAIL, payment(run("CompanyImpl", PAYMENT + reply("PC5R002", ""))).getState());
        PaymentInfo unknown = payment(run("CompanyImpl", PAYMENT + reply("ZZ99999", "")));
        assertEquals(PaymentState.UNKNOWN, unknown.getState());
        assertEquals("ZZ99999", unknown.getBankStatus());
    }

    /**
     * The state a payment leaves behind: its bankRefID and the pay_tranNo built from the prefix.
     */
    private static final String QUERY = LOGIN + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.accNo=7311000001\n"
            + "payment.1.currency=USD\npayment.1.amount=1500.70\npayment.1.bankRefID=202612120000001\n"
            + "payment.1.sys.pay_tranNo=KDABC202612120000001\n";

    @Test
    void queryPayAsksForTheInstructionThenConfirmsOnTheStatement() throws Exception {
        // Without pay_submit, the query asks for the instruction by qryTranNo and qryEbkNo. The
        // status P keeps the payment SUBMITED and sets pay_submit to "true", which switches the
        // next query to the statement check.
        Result r = run("CompanyQueryPayImpl", QUERY + reply("AAAAAAA", "<stt>P</stt><sttDesc>processed</sttDesc>"));
        PaymentInfo p = payment(r);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("true", p.getSysFields().get("pay_submit"));
        assertTrue(r.sent.get(0).contains("<qryTranNo>KDABC202612120000001</qryTranNo><qryEbkNo>202612120000001</qryEbkNo>"));
        String submitted = QUERY + "payment.1.sys.pay_submit=true\npayment.1.submitSuccessTime=2026-01-05 10:00:00\n";
        // With pay_submit set, the query uses action DLMTCQRY and searches the statement for
        // refNum over seven days, from the submit date to six days after it. A totalNum of 1 means
        // the entry was found, and the payment becomes SUCCESS.
        Result found = run("CompanyQueryPayImpl", submitted + reply("AAAAAAA", "<totalNum>1</totalNum>"));
        assertEquals(PaymentState.SUCCESS, payment(found).getState());
        String sent = found.sent.get(0);
        assertTrue(sent.contains("<action>DLMTCQRY</action><userName>U001</userName><accNo>7311000001</accNo>"));
        assertTrue(sent.contains("<startDate>20260105</startDate><endDate>20260111</endDate>") && sent.contains("<refNum>202612120000001</refNum>"));
    }

    @Test
    void queryPayFailsOnAReturnedInstructionAndTimesOutToUnknown() throws Exception {
        // The status F fails the instruction, with sttDesc as the bank message.
        PaymentInfo returned = payment(run("CompanyQueryPayImpl", QUERY + reply("AAAAAAA", "<stt>F</stt><sttDesc>returned</sttDesc>")));
        assertEquals(PaymentState.FAIL, returned.getState());
        assertEquals("returned", returned.getBankMsg());
        String submitted = QUERY + "payment.1.sys.pay_submit=true\npayment.1.submitSuccessTime=2026-01-05 10:00:00\n";
        // When the statement finds nothing, the state is left null so the query runs again. With
        // the CITIC_AMH_PAY_STATE_TIMEOUT property set to 2, the long-past submit time has run
        // out, and the payment becomes UNKNOWN.
        assertNull(payment(run("CompanyQueryPayImpl", submitted + reply("AAAAAAA", "<totalNum>0</totalNum>"))).getState());
        PaymentInfo late = payment(run("CompanyQueryPayImpl", submitted + "property.CITIC_AMH_PAY_STATE_TIMEOUT=2\n"
                + reply("AAAAAAA", "<totalNum>0</totalNum>")));
        assertEquals(PaymentState.UNKNOWN, late.getState());
    }

    @Test
    void pretreatmentRoutesOnlyAmhOverseasPayments() throws Exception {
        // Only a payment whose useCN marks it as AMH goes to the oversea CompanyImpl. Any other
        // value is refused with an error naming overseaPay.
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals("kd.ebg.aqap.banks.citic.amh.services.payment.oversea.CompanyImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        Result other = run("PretreatmentImpl", PAYMENT.replace("useCN=中信AMH", "useCN=other"));
        assertTrue(other.error.getMessage().contains("overseaPay"));
    }
}

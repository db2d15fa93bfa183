/*
 * Drives the GHB_DC services through ServiceRunner with a scripted request and canned replies, and
 * checks parsed results and sent messages. Replies are flat ROOT elements, since this bank's
 * parser reads result fields directly under the root. OK supplies RETCODE 000000 with RETMSG ok
 * and goes before the fields each test adds.
 */
package kd.ebg.aqap.banks.ghb.dc.services;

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

/** Each registered service of GHB_DC, run the platform's way against the front-end stand-in. */
class GHBDCServicesTest {
    private static final String OK = "<RETCODE>000000</RETCODE><RETMSG>ok</RETMSG>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("GHB_DC", service, Request.parse(request));
    }

    private static String reply(String fields) {
        return "--- reply\n<ROOT>" + fields + "</ROOT>\n";
    }

    private static PaymentInfo payment(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    private static String balanceRow(String ccy, String bal, String avail) {
        // A null avail leaves AVAILABLEBAL out of the row.
        return "<ROW><CCY>" + ccy + "</CCY><ACCTBAL>" + bal + "</ACCTBAL>" + (avail == null ? "" : "<AVAILABLEBAL>" + avail + "</AVAILABLEBAL>") + "</ROW>";
    }

    @Test
    void todayBalanceAddsUpTheRowsOfTheRequestedCurrency() throws Exception {
        // Two CNY rows and one USD row: the current balance is 1000.50 + 20.00 = 1020.50 with USD
        // skipped. The available balance is 900.00, from the only CNY row that has AVAILABLEBAL.
        Result r = run("TodayBalanceImpl", "bank.CUSTNO=C01\naccount=A1 CNY\n" + reply(OK
                + balanceRow("CNY", "1000.50", "900.00") + balanceRow("USD", "5", "5") + balanceRow("CNY", "20.00", null)));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1020.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("900.00"), b.getAvailableBalance());
        // CUSTNO in the head comes from the bank.CUSTNO parameter.
        assertTrue(r.sent.get(0).contains("<TRANSCODE>ZTSA63Q02</TRANSCODE><CUSTNO>C01</CUSTNO>"));
        assertTrue(r.sent.get(0).contains("<ACCTNO>A1</ACCTNO><CCY>CNY</CCY>"));
    }

    @Test
    void todayBalanceFailsOnTheBanksCodeOrWithoutARowInTheCurrency() throws Exception {
        Result error = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("<RETCODE>E10023</RETCODE><RETMSG>no account</RETMSG>"));
        assertTrue(error.error.getMessage().contains("E10023") && error.error.getMessage().contains("no account"));
        // A reply with no row in the account's currency is an error.
        Result other = run("TodayBalanceImpl", "account=A1 CNY\n" + reply(OK + balanceRow("USD", "5", "5")));
        assertTrue(other.error.getMessage().contains("币别一致"));
    }

    private static String row(String dc, String amount, String opp, String seq) {
        return "<ROW><CCY>CNY</CCY><DRCRFLAG>" + dc + "</DRCRFLAG><TRNAMT>" + amount + "</TRNAMT>" + opp
                + "<MEMO>m</MEMO><TRNDT>20261201</TRNDT><HOSTSEQNO>" + seq + "</HOSTSEQNO></ROW>";
    }

    @Test
    void detailReadsRowsAndNumbersRepeatedReceipts() throws Exception {
        // Rows 2 and 3 are identical, HOSTSEQNO H2 included, so the third gets the second's
        // receipt number with -0001 appended. The credit row has no OPPOACCTNO and reads back as
        // "", not null.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply(OK
                + "<TOTALROWNUM>3</TOTALROWNUM><RSROWNUM>3</RSROWNUM>"
                + row("D", "100.00", "<OPPOACCTNO>R1</OPPOACCTNO><OPPOACCTNAME>Supplier</OPPOACCTNAME>", "H1")
                + row("C", "50.50", "", "H2") + row("C", "50.50", "", "H2")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("100.00"), debit.getDebitAmount());
        assertEquals("R1", debit.getOppAccNo());
        assertEquals(new BigDecimal("50.50"), credit.getCreditAmount());
        assertEquals("", credit.getOppAccNo());
        assertEquals(credit.getReceiptNo() + "-0001", ((DetailInfo) r.items.get(2)).getReceiptNo());
        // The first request starts at BGNROWNO 1, with both dates as yyyyMMdd.
        assertTrue(r.sent.get(0).contains("<BGNDT>20261201</BGNDT><ENDDT>20261202</ENDDT><BGNROWNO>1</BGNROWNO>"));
    }

    @Test
    void detailRejectsAnUnknownDebitCreditFlagAndAnswersNothingForNoRows() throws Exception {
        // An unknown DRCRFLAG such as X fails the whole query.
        Result flag = run("DetailImpl", "account=A1 CNY\n" + reply(OK + "<TOTALROWNUM>1</TOTALROWNUM><RSROWNUM>1</RSROWNUM>" + row("X", "1", "", "H1")));
        assertTrue(flag.error.getMessage().contains("借贷标识"));
        Result none = run("DetailImpl", "account=A1 CNY\n" + reply(OK + "<TOTALROWNUM>0</TOTALROWNUM><RSROWNUM>0</RSROWNUM>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
    }

    /**
     * One same-bank payment D1 of 1234.50 under customer C01, with no explanation or payee bank
     * name.
     */
    private static final String PAY = "bank.CUSTNO=C01\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Our Co\npayment.1.currency=CNY\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Supplier\npayment.1.incomeCnaps=303588000001\n"
            + "payment.1.amount=1234.50\npayment.1.sameBank=true\n";

    @Test
    void paymentIsSubmittedUnderItsDetailSerialAndAnErrorLeavesItUnknown() throws Exception {
        Result r = run("PaymentImpl", PAY + reply(OK));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        String sent = r.sent.get(0);
        // SEQNO is the detail serial D1 rather than a generated one, and sameBank=true gives
        // SAMEBANKFLAG 1.
        assertTrue(sent.contains("<TRANSCODE>ZTSA63P01</TRANSCODE><CUSTNO>C01</CUSTNO><SEQNO>D1</SEQNO>"));
        assertTrue(sent.contains("<PAYACCTNO>A1</PAYACCTNO>") && sent.contains("<RCVACCTNO>R1</RCVACCTNO>")
                && sent.contains("<SAMEBANKFLAG>1</SAMEBANKFLAG>") && sent.contains("<TRNAMT>1234.50</TRNAMT>"));
        // A failing RETCODE leaves the payment UNKNOWN, not failed, and RETMSG becomes its bank
        // message.
        Result error = run("PaymentImpl", PAY + reply("<RETCODE>E20001</RETCODE><RETMSG>balance too low</RETMSG>"));
        assertEquals(PaymentState.UNKNOWN, payment(error).getState());
        assertEquals("balance too low", payment(error).getBankMsg());
    }

    private static Result query(String state) throws Exception {
        // Wraps a success reply around the given TRNSTATE and an ERRMSG of "why".
        return run("QueryPayImpl", PAY + reply(OK + "<TRNSTATE>" + state + "</TRNSTATE><ERRMSG>why</ERRMSG>"));
    }

    @Test
    void queryMapsTheTransactionState() throws Exception {
        Result success = query("S");
        assertEquals(PaymentState.SUCCESS, payment(success).getState());
        // The query is sent under ZTSA63Q04 and names the payment by ORIGSEQNO D1.
        assertTrue(success.sent.get(0).contains("<TRANSCODE>ZTSA63Q04</TRANSCODE>") && success.sent.get(0).contains("<ORIGSEQNO>D1</ORIGSEQNO>"));
        assertEquals(PaymentState.FAIL, payment(query("F")).getState());
        assertEquals(PaymentState.SUBMITED, payment(query("P")).getState());
        // Z stands for any state outside S, F and P.
        assertEquals(PaymentState.UNKNOWN, payment(query("Z")).getState());
        Result error = run("QueryPayImpl", PAY + reply("<RETCODE>E3</RETCODE><RETMSG>busy</RETMSG>"));
        // On the query a failing RETCODE is raised as an error, unlike on the payment reply.
        assertTrue(error.error.getMessage().contains("E3"));
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        Result r = run("PretreatmentImpl", PAY);
        // The full class name is compared, so renaming or moving company.PaymentImpl changes this
        // expectation.
        assertEquals("kd.ebg.aqap.banks.ghb.dc.services.payment.company.PaymentImpl", payment(r).getImplClassName());
        Result other = run("PretreatmentImpl", PAY.replace("subBizType=pay", "subBizType=pay_for_salary"));
        assertTrue(other.error.getMessage().contains("pay_for_salary"));
    }
}

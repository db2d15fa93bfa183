/*
 * Runs each HRB_DC service through ServiceRunner with a text script of bank parameters, account or
 * payment fields and queued bank replies. It then checks the returned items, the error and the
 * messages that were sent. Helpers build replies in the bank's pipe-separated format with an XML
 * body, and decode sent messages, which are deflated GBK text in Base64. The tests cover balance,
 * detail paging and errors, payment routing in pretreatment, signed same-bank and other-bank
 * payments, and how payment queries map order states.
 */
package kd.ebg.aqap.banks.hrb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.zip.InflaterOutputStream;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of HRB_DC, run the platform's way against the front-end stand-in. */
class HRBDCServicesTest {
    /**
     * Package prefix of the payment services. Pretreatment is expected to return these full class
     * names as implementation class names.
     */
    private static final String PKG = "kd.ebg.aqap.banks.hrb.dc.service.payment.";

    private static Result run(String service, String request) throws Exception {
        // The service name is looked up under the HRB_DC bank code. The script is parsed into
        // parameters, inputs and replies, which are used in the order given.
        return ServiceRunner.run("HRB_DC", service, Request.parse(request));
    }

    private static String reply(String opRep) {
        // Builds a success reply block: code 0000000 and text ok, then '#' and the BankData XML
        // around opRep. The trailing newline separates it from any following block.
        return "--- reply\n0000000|ok|#<BankData><opRep>" + opRep + "</opRep></BankData>\n";
    }

    /** A sent message: deflated GBK text in Base64. */
    private static String sent(Result r, int i) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the inflater at the end of the try block finishes inflation, so out is complete
        // before it is decoded as GBK.
        try (InflaterOutputStream inflater = new InflaterOutputStream(out)) {
            inflater.write(Base64.getDecoder().decode(r.sent.get(i).trim()));
        }
        return out.toString(Charset.forName("GBK"));
    }

    private static PaymentInfo pay(Result r) {
        // Payment services return one PaymentInfo per payment, and each script here holds a single
        // payment, so the first item is that payment.
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        // Balance request for customer C1 and account A1 in CNY. The one reply lists a balance of
        // 10.50 and an available balance of 9.
        Result r = run("TodayBalanceImpl", "bank.CUST_NO=C1\naccount=A1 CNY\n" + reply(
                "<opResult><list><row><accountNo>A1</accountNo><balance>10.50</balance><balanceAvailable>9</balanceAvailable></row></list></opResult>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        // A sent message starts with the transaction code, the customer number, the field 1106 and
        // '#', followed by its XML.
        assertTrue(sent(r, 0).startsWith("CBE001|C1|1106|#") && sent(r, 0).contains("<accountNo>A1</accountNo>"));
        // A reply holding only a code and a text, with no '#' body, is an error. Both the code and
        // the text must appear in the exception message.
        Result error = run("TodayBalanceImpl", "account=A1 CNY\n--- reply\nE000001|no such account\n");
        assertTrue(error.error.getMessage().contains("E000001") && error.error.getMessage().contains("no such account"));
    }

    /**
     * Template for one detail row. String.format fills in the debit/credit flag, the amount and
     * the balance; every other field is fixed.
     */
    private static final String ROW = "<row><DCFlag>%s</DCFlag><partnerAccNo>O1</partnerAccNo><partnerAccName>Other</partnerAccName>"
            + "<partnerAccOpenBank>Bank</partnerAccOpenBank><transferDate>2026-12-01</transferDate><transferTime>09:30:15</transferTime>"
            + "<tranAmt>%s</tranAmt><balance>%s</balance><purpose>rent</purpose><erpFlowNo>F1</erpFlowNo></row>";

    /**
     * Wraps the rows in a reply that also echoes the account number and the page's total row
     * count.
     */
    private static String page(String accNo, int total, String rows) {
        return reply("<accountNo>" + accNo + "</accountNo><opResult><turnPageTotalNum>" + total
                + "</turnPageTotalNum><list>" + rows + "</list></opResult>");
    }

    @Test
    void detailPutsTheAmountOnTheFlaggedSide() throws Exception {
        // Two rows: a debit of 12.30 leaving 87.70, and a credit of 5 with an empty balance.
        Result r = run("DetailImpl", "bank.CUST_NO=C1\naccount=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + page("A1", 2, String.format(ROW, "D", "12.30", "87.70") + String.format(ROW, "C", "5", "")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("12.30"), debit.getDebitAmount());
        assertEquals(new BigDecimal("87.70"), debit.getBalance());
        assertEquals(LocalDateTime.of(2026, 12, 1, 9, 30, 15), debit.getTransTime());
        assertEquals("F1", debit.getBankDetailNo());
        assertEquals(new BigDecimal("5"), credit.getCreditAmount());
        // An empty balance field gives no balance at all, not zero.
        assertNull(credit.getBalance());
        // Dates are sent as yyyyMMdd, and paging starts at position 1 with 50 rows per page.
        assertTrue(sent(r, 0).contains("<beginDate>20261201</beginDate><endDate>20261202</endDate><currencyType>CNY</currencyType>"
                + "<turnPageBeginPos>1</turnPageBeginPos><turnPageShowNum>50</turnPageShowNum>"));
    }

    @Test
    void detailAsksForTheNextPageAfterAFullOneAndStopsOnAnEmptyOne() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Fifty rows exactly fill one page, which makes the service ask for the next page.
        for (int i = 0; i < 50; i++) {
            rows.append(String.format(ROW, "C", "1", "1"));
        }
        // The second page has a total of 0 and no rows, which ends paging. Two requests go out and
        // the 50 rows come back once.
        Result r = run("DetailImpl", "account=A1 CNY\n" + page("A1", 50, rows.toString()) + page("A1", 0, ""));
        assertEquals(50, r.items.size());
        assertEquals(2, r.sent.size());
        // The begin position counts pages, not rows: the second request starts at 2, not at 51.
        assertTrue(sent(r, 1).contains("<turnPageBeginPos>2</turnPageBeginPos>"));
    }

    @Test
    void detailRaisesTheBanksErrorAnotherAccountAndAnUnknownFlag() throws Exception {
        // Three failures: an error reply; a page echoing account B9 for a query on A1; and a row
        // whose flag is X instead of D or C.
        assertTrue(run("DetailImpl", "account=A1 CNY\n--- reply\nE000002|date out of range\n")
                .error.getMessage().contains("date out of range"));
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + page("B9", 1, String.format(ROW, "C", "1", "1")))
                .error.getMessage().contains("银行返回账号与查询账号不符"));
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + page("A1", 1, String.format(ROW, "X", "1", "1")))
                .error.getMessage().contains("借贷标志"));
    }

    /**
     * One payment of 12.30 from A1 to R1 with batch B1 and detail D1. Tests append sameBank or
     * replace the sub-business type.
     */
    private static final String PAYMENT = "bank.CUST_NO=C1\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313100000013\npayment.1.amount=12.30\npayment.1.explanation=rent\n";

    @Test
    void pretreatmentRoutesBySameBankAndRejectsOtherTypes() throws Exception {
        // Same-bank payments route to inner.PayImpl and others to outer.PayImpl. Salary payments
        // follow the same rule, and an unknown sub-business type fails with its name in the
        // message.
        assertEquals(PKG + "inner.PayImpl", pay(run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=true\n")).getImplClassName());
        assertEquals(PKG + "outer.PayImpl", pay(run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=false\n")).getImplClassName());
        assertEquals(PKG + "inner.PayImpl", pay(run("PretreatmentImpl",
                PAYMENT.replace("=pay\n", "=pay_for_salary\n") + "payment.1.sameBank=true\n")).getImplClassName());
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=pay_for_x\n")).error.getMessage().contains("pay_for_x"));
    }

    private static String payReply(String state, String result) {
        // Builds a payment reply carrying the bank's order state and its response text.
        return reply("<opResult><orderState>" + state + "</orderState><responseResult>" + result + "</responseResult></opResult>");
    }

    @Test
    void sameBankPaymentSignsWhatItSends() throws Exception {
        // The first reply answers the signing call with SIGNED== and the second answers the
        // payment itself. So sent holds the signing source first and the payment message second.
        Result r = run(PKG + "inner.PayImpl", PAYMENT + "--- reply\nSIGNED==\n" + payReply("90", "accepted"));
        assertEquals(PaymentState.SUBMITED, pay(r).getState());
        String signed = r.sent.get(0);
        String message = sent(r, 1);
        // The request time is generated at run time and also goes into the signed text, so it is
        // read back out of the sent message.
        String reqTime = message.replaceAll("(?s).*<reqTime>(\\d+)</reqTime>.*", "$1");
        // The signed source joins label#value pairs with '|': transaction code, request time,
        // payer account, payee account, payee name and amount.
        assertEquals("交易码#CBE003|请求时间#" + reqTime + "|付款账号#A1|收款账号#R1|收款户名#Receiver|交易金额#12.30", signed);
        assertTrue(message.startsWith("CBE003|C1|1106|#") && message.contains("<serialNo>B1</serialNo>"));
        assertTrue(message.contains("<recAccountName>Receiver</recAccountName><payAmount>12.30</payAmount><currencyType>01</currencyType>"));
        // The message carries the signature together with the exact source text that was signed.
        assertTrue(message.contains("<signData>SIGNED==</signData><signDataField>" + signed + "</signDataField>"));
    }

    @Test
    void paymentRefusedFailsAndABankErrorIsRaised() throws Exception {
        // At submission, order state 99 fails the payment and uses the bank's text as its message,
        // and state 10 leaves it unknown. An error reply that comes after signing raises the
        // bank's text.
        Result refused = run(PKG + "inner.PayImpl", PAYMENT + "--- reply\nS\n" + payReply("99", "account frozen"));
        assertEquals(PaymentState.FAIL, pay(refused).getState());
        assertEquals("account frozen", pay(refused).getBankMsg());
        assertEquals(PaymentState.UNKNOWN, pay(run(PKG + "inner.PayImpl", PAYMENT + "--- reply\nS\n" + payReply("10", "x"))).getState());
        assertTrue(run(PKG + "inner.PayImpl", PAYMENT + "--- reply\nS\n--- reply\nE000003|bad sign\n").error.getMessage().contains("bad sign"));
    }

    @Test
    void otherBankPaymentSignsWithTheClearingNumber() throws Exception {
        Result r = run(PKG + "outer.PayImpl", PAYMENT + "--- reply\nSIGNED==\n" + payReply("90", "accepted"));
        assertEquals(PaymentState.SUBMITED, pay(r).getState());
        // Other-bank signing adds the payer name and ends with the payee's clearing number.
        assertTrue(r.sent.get(0).endsWith("|付款账号#A1|付款户名#Payer|收款账号#R1|收款户名#Receiver|交易金额#12.30|联行号#313100000013"));
        String message = sent(r, 1);
        // The other-bank message uses code CBE004 and sends the clearing number as unionBankNo
        // with rmtType 0.
        assertTrue(message.startsWith("CBE004|C1|1106|#") && message.contains("<unionBankNo>313100000013</unionBankNo><rmtType>0</rmtType>"));
        assertTrue(message.contains("<signData>SIGNED==</signData>"));
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        // In a query, state 90 means success, 99 means failure, and another value such as 20 means
        // unknown. The request sends the batch number as orderFlowNo and the original transaction
        // code CBE003.
        Result r = run(PKG + "inner.QueryPayImpl", PAYMENT + payReply("90", "done"));
        assertEquals(PaymentState.SUCCESS, pay(r).getState());
        assertTrue(sent(r, 0).startsWith("CBE010|C1|1106|#") && sent(r, 0).contains("<orderFlowNo>B1</orderFlowNo><queryBsnCode>CBE003</queryBsnCode>"));
        assertEquals(PaymentState.FAIL, pay(run(PKG + "inner.QueryPayImpl", PAYMENT + payReply("99", "closed"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run(PKG + "inner.QueryPayImpl", PAYMENT + payReply("20", "wait"))).getState());
    }

    @Test
    void otherBankQueryNamesItsPaymentAndRaisesABankError() throws Exception {
        // The other-bank query names CBE004 as the original transaction. An error reply is raised
        // with the bank's text.
        Result r = run(PKG + "outer.QueryPayImpl", PAYMENT + payReply("99", "closed"));
        assertEquals(PaymentState.FAIL, pay(r).getState());
        assertTrue(sent(r, 0).contains("<orderFlowNo>B1</orderFlowNo><queryBsnCode>CBE004</queryBsnCode>"));
        Result error = run(PKG + "outer.QueryPayImpl", PAYMENT + "--- reply\nE000004|no such order\n");
        assertTrue(error.error.getMessage().contains("no such order"));
    }
}

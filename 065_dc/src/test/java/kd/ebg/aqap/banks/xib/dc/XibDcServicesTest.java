/*
 * Runs the XIB_DC services through ServiceRunner, where each bank call is preceded by a signing
 * call and run() queues a successful signing reply before every bank reply. Result.sent therefore
 * alternates: even indexes hold the JSON request bodies and odd indexes the signed text, with
 * paths giving each call's target. Bank replies are JSON whose respCode 00000 marks success. The
 * tests cover balances, balance history, per-day and paged details, same-bank, cross-bank,
 * allocation and salary payments, their queries, and pretreatment routing.
 */
package kd.ebg.aqap.banks.xib.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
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

/** Each registered service of XIB_DC, run the platform's way: every message is signed first, then sent. */
class XibDcServicesTest {
    /**
     * Prefix of the payment service packages, followed by pay., allocation. or salary. and the
     * class.
     */
    private static final String PAY = "kd.ebg.aqap.banks.xib.dc.service.payment.";
    /**
     * Customer id C100 and account A1, shared by every request.
     */
    private static final String HEAD = "bank.Cust_Id=C100\nbank.signPort={port}\naccount=A1 CNY\n";
    /**
     * Signing reply with result 0. Its sign text is what the tests expect to be sent to the bank
     * next.
     */
    private static final String SIGNED = "--- reply\n<msg><head><result>0</result></head><body><sign>SIGNED</sign></body></msg>\n";
    /**
     * One payment of 60000.00 with detail id D01, record id P01, a payee bank code and the
     * explanation "rent".
     */
    private static final String PAYMENT = HEAD + "payment.1.bankBatchSeqID=B01\npayment.1.bankDetailSeqID=D01\npayment.1.id=P01\n"
            + "payment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeCnaps=313100000013\npayment.1.amount=60000.00\n"
            + "payment.1.explanation=rent\n";

    /**
     * Queues SIGNED before each bank reply, so n replies become 2n queued answers and the calls
     * alternate between signing and sending.
     */
    private static Result run(String service, String request, String... replies) throws Exception {
        StringBuilder text = new StringBuilder(request);
        for (String reply : replies) {
            text.append(SIGNED).append("--- reply\n").append(reply).append('\n');
        }
        return ServiceRunner.run("XIB_DC", service, Request.parse(text.toString()));
    }

    /**
     * Wraps a body in a successful bank reply with respCode 00000 and respMsg "ok".
     */
    private static String ok(String body) {
        return "{\"respCode\":\"00000\",\"respMsg\":\"ok\",\"body\":" + body + "}";
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceSignsTheQueryAndReadsBothBalances() throws Exception {
        // acctBal becomes the current balance and onlineActualBal the available one.
        Result r = run("BalanceImpl", HEAD, ok("{\"acctBal\":\"1500.25\",\"onlineActualBal\":\"1400\"}"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1500.25"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1400"), b.getAvailableBalance());
        // sent[0] is the JSON to be signed, carrying custId and txnCode. sent[1] is the signed
        // text, posted to the bank's API path.
        assertTrue(r.sent.get(0).contains("\"custId\":\"C100\"") && r.sent.get(0).contains("\"txnCode\":\"IESI109001\""));
        assertEquals("SIGNED", r.sent.get(1));
        assertEquals("/ifspesi/dbe/api", r.paths.get(1));
    }

    @Test
    void balanceRaisesTheBanksCodeAndASigningFailure() throws Exception {
        // A respCode other than 00000 fails the run with both the code and the message.
        Result refused = run("BalanceImpl", HEAD, "{\"respCode\":\"E404\",\"respMsg\":\"no account\"}");
        assertTrue(refused.error.getMessage().contains("E404") && refused.error.getMessage().contains("no account"));
        // Called without run() so no SIGNED reply is queued. A signing result of 1 ends the run
        // with the signing error after one call, so nothing reaches the bank.
        Result unsigned = ServiceRunner.run("XIB_DC", "BalanceImpl",
                Request.parse(HEAD + "--- reply\n<msg><head><result>1</result></head></msg>\n"));
        assertTrue(unsigned.error.getMessage().contains("签名失败"));
        assertEquals(1, unsigned.sent.size());
    }

    @Test
    void hisBalanceGivesOneBalancePerDay() throws Exception {
        // Two rows for two days give two balances in row order, and the request carries the range
        // as yyyyMMdd.
        Result r = run("HisBalanceImpl", HEAD + "startDate=2026-12-01\nendDate=2026-12-02\n", ok("{\"balanceInfoList\":["
                + "{\"accountNo\":\"A1\",\"acctBal\":\"9\",\"balDate\":\"20261201\",\"currency\":\"CNY\"},"
                + "{\"accountNo\":\"A1\",\"acctBal\":\"8\",\"balDate\":\"20261202\",\"currency\":\"CNY\"}]}"));
        assertEquals(2, r.items.size());
        assertEquals(new BigDecimal("8"), ((BalanceInfo) r.items.get(1)).getCurrentBalance());
        assertEquals(2, ((BalanceInfo) r.items.get(1)).getBalanceDateTime().getDayOfMonth());
        assertTrue(r.sent.get(0).contains("\"startDate\":\"20261201\",\"endDate\":\"20261202\""));
    }

    /**
     * Detail row JSON. addtl is inserted raw, so callers pass null or a quoted string.
     */
    private static String row(String serial, String debit, String credit, String addtl) {
        return "{\"tranDate\":\"20261201\",\"tranTime\":\"101112\",\"currency\":\"CNY\",\"debitAmt\":\"" + debit
                + "\",\"creditAmt\":\"" + credit + "\",\"closingBal\":\"800\",\"remarks\":\"r\",\"addtlInf\":" + addtl
                + ",\"cbsToAcctNo\":\"O1\",\"cbsToAcctName\":\"n\",\"cbsToAcctBranchNm\":\"b\",\"bankSerialNo\":\"" + serial + "\"}";
    }

    /**
     * One detail page reporting the overall record count and holding the given rows.
     */
    private static String page(int total, String... rows) {
        return ok("{\"totalRecord\":" + total + ",\"acctTranDetailList\":[" + String.join(",", rows) + "]}");
    }

    @Test
    void detailAsksDayByDayAndTurnsThePageWhenFull() throws Exception {
        // Day one returns a full page of 10 rows with a total of 11, so page 2 is fetched for the
        // 11th row; day two returns one row, giving 12 items. The bank's creditAmt lands in the
        // debit amount and debitAmt in the credit amount. "payKD@X1" splits into the explanation
        // "pay" and the KDRetFlag "X1".
        String[] full = Collections.nCopies(10, row("S", "0", "1", "null")).toArray(new String[0]);
        Result r = run("DetailImpl", HEAD + "startDate=2026-12-01\nendDate=2026-12-02\n", page(11, full),
                page(11, row("S1", "0", "200", "\"payKD@X1\"")), page(1, row("S2", "50", "0", "null")));
        assertEquals(12, r.items.size());
        DetailInfo flagged = (DetailInfo) r.items.get(10);
        assertEquals(new BigDecimal("200"), flagged.getDebitAmount());
        assertEquals("pay", flagged.getExplanation());
        assertEquals("X1", flagged.getSysFields().get("KDRetFlag"));
        assertEquals(new BigDecimal("50"), ((DetailInfo) r.items.get(11)).getCreditAmount());
        // sent[2] is the second bank request (day one, page 2) and sent[4] the third (day two,
        // page 1).
        assertTrue(r.sent.get(2).contains("\"queryDate\":\"20261201\",\"pageNo\":2"));
        assertTrue(r.sent.get(4).contains("\"queryDate\":\"20261202\",\"pageNo\":1"));
    }

    @Test
    void detailPageFetchesEveryPageOfTheRange() throws Exception {
        String[] full = Collections.nCopies(10, row("S", "0", "1", "null")).toArray(new String[0]);
        // The whole range is asked for at once under IESI109013. A total of 12 against 10 rows on
        // page 1 triggers a second page, which holds the last two rows.
        Result r = run("DetailPageImpl", HEAD + "startDate=2026-12-01\nendDate=2026-12-02\n", page(12, full),
                page(12, row("S1", "0", "2", "null"), row("S2", "3", "0", "null")));
        assertEquals(12, r.items.size());
        assertEquals(new BigDecimal("3"), ((DetailInfo) r.items.get(11)).getCreditAmount());
        assertTrue(r.sent.get(2).contains("\"txnCode\":\"IESI109013\"") && r.sent.get(2).contains("\"pageNo\":2"));
        assertEquals("/ifspesi/dbe/api", r.paths.get(3));
    }

    @Test
    void crossBankPaymentIsSubmittedWithTheKdMarkAndInstantAboveFiftyThousand() throws Exception {
        // isAddKDFlagToPay appends KD@ and the detail id to the explanation in addtlInf. An amount
        // of 60000.00 gives transType 2 and 50000.00 gives 1, so type 2 starts above 50000.
        // transStatus 2 leaves the payment SUBMITED.
        Result r = run("OtherPaymentImpl", PAYMENT + "property.XIB_DC_isAddKDFlagToPay=true\n", ok("{\"transStatus\":\"2\"}"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("\"txnCode\":\"IESI109009\"") && sent.contains("\"receiveBankNo\":\"313100000013\""));
        assertTrue(sent.contains("\"paymentUsage\":\"rent\"") && sent.contains("\"addtlInf\":\"rentKD@D01\""));
        assertTrue(sent.contains("\"transType\":2"));
        // Without the flag, addtlInf carries only the explanation.
        Result small = run("OtherPaymentImpl", PAYMENT.replace("60000.00", "50000.00"), ok("{\"transStatus\":\"0\"}"));
        assertTrue(small.sent.get(0).contains("\"transType\":1") && small.sent.get(0).contains("\"addtlInf\":\"rent\""));
    }

    @Test
    void sameBankPaymentRefusedByTheBankIsUnknown() throws Exception {
        // A same-bank payment the bank refuses is UNKNOWN, not FAIL, and the respCode is kept as
        // the bank status.
        Result r = run("SamePaymentImpl", PAYMENT, "{\"respCode\":\"E1001\",\"respMsg\":\"balance too low\"}");
        assertEquals(PaymentState.UNKNOWN, payment(r, 0).getState());
        assertEquals("E1001", payment(r, 0).getBankStatus());
        assertTrue(r.sent.get(0).contains("\"txnCode\":\"IESI109005\""));
    }

    @Test
    void allocationSendsParentAndSubsidiaryByPurposeAndReadsFailure() throws Exception {
        // With this useCN the payer A1 is sent as parent and the payee R1 as subsidiary with
        // transType 5. Without a useCN the roles swap and transType is 4. transStatus 1 fails the
        // payment and 0 submits it.
        Result down = run(PAY + "allocation.PaymentImpl", PAYMENT + "payment.1.useCN=资金下拨\n", ok("{\"transStatus\":\"1\"}"));
        assertEquals(PaymentState.FAIL, payment(down, 0).getState());
        assertTrue(down.sent.get(0).contains("\"parCorpAcctNo\":\"A1\",\"subCorpAcctNo\":\"R1\",\"transType\":5"));
        Result up = run(PAY + "allocation.PaymentImpl", PAYMENT, ok("{\"transStatus\":\"0\"}"));
        assertEquals(PaymentState.SUBMITED, payment(up, 0).getState());
        assertTrue(up.sent.get(0).contains("\"parCorpAcctNo\":\"R1\",\"subCorpAcctNo\":\"A1\",\"transType\":4"));
    }

    @Test
    void transferQueryMapsTheBanksStates() throws Exception {
        // transStatus 1 is FAIL, and the bank message joins respMsg and errMsg with "||", giving
        // "ok||name differs". The detail id D01 is sent as transId.
        Result r = run(PAY + "QueryImpl", PAYMENT, ok("{\"transStatus\":\"1\",\"errCode\":\"E7\",\"errMsg\":\"name differs\"}"));
        assertEquals(PaymentState.FAIL, payment(r, 0).getState());
        assertEquals("ok||name differs", payment(r, 0).getBankMsg());
        assertTrue(r.sent.get(0).contains("\"txnCode\":\"IESI109008\"") && r.sent.get(0).contains("\"transId\":\"D01\""));
        // transStatus 0 gives SUCCESS, 2 SUBMITED and 9 UNKNOWN. The lambda rethrows run's checked
        // exception unchecked.
        List<PaymentState> states = List.of("0", "2", "9").stream().map(s -> {
            try {
                return payment(run(PAY + "QueryImpl", PAYMENT, ok("{\"transStatus\":\"" + s + "\"}")), 0).getState();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.SUBMITED, PaymentState.UNKNOWN), states);
        // A refused query (respCode E9) also leaves the payment UNKNOWN.
        assertEquals(PaymentState.UNKNOWN, payment(run(PAY + "QueryImpl", PAYMENT, "{\"respCode\":\"E9\",\"respMsg\":\"busy\"}"), 0).getState());
    }

    /**
     * Adds a second payment of 40.50 to the same batch B01.
     */
    private static final String SALARY = PAYMENT + "payment.2.bankBatchSeqID=B01\npayment.2.bankDetailSeqID=D02\npayment.2.id=P02\n"
            + "payment.2.accNo=A1\npayment.2.incomeAccNo=R2\npayment.2.amount=40.50\n";

    @Test
    void salaryBatchIsSentWholeWithItsTotal() throws Exception {
        // The whole batch goes in one request: totalNumber 2 and totalAmount 60000.00 + 40.50 =
        // 60040.50. Each item is keyed by its record id (P02), not its detail id.
        Result r = run(PAY + "salary.PaymentImpl", SALARY, ok("{}"));
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("\"batchNo\":\"B01\"") && sent.contains("\"totalNumber\":2,\"totalAmount\":60040.50"));
        assertTrue(sent.contains("{\"transId\":\"P02\",\"creditAcctNo\":\"R2\"") && sent.contains("\"amount\":\"40.50\""));
    }

    @Test
    void salaryQueryAsksForTheBanksBatchAndSetsEachItem() throws Exception {
        // batchSeqID PLATFORM differs from the bank batch B01, yet B01 is what gets sent. Statuses
        // reach items by transId, P01 and P02.
        Result r = run(PAY + "salary.QueryImpl", SALARY + "payment.1.batchSeqID=PLATFORM\n", ok("{\"transStatusList\":["
                + "{\"transId\":\"P01\",\"transStatus\":\"0\"},{\"transId\":\"P02\",\"transStatus\":\"1\"}]}"));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertTrue(r.sent.get(0).contains("\"txnCode\":\"IESI109011\"") && r.sent.get(0).contains("\"batchNo\":\"B01\""));
    }

    @Test
    void pretreatmentRoutesEachKindAndRejectsOthers() throws Exception {
        // "pay" with sameBank true goes to SamePaymentImpl and other "pay" payments to
        // OtherPaymentImpl, while allocation and salary go to their own packages, in item order.
        // pay_for_other is refused with its type named in the error.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\npayment.2.subBizType=pay\n"
                + "payment.3.subBizType=pay_for_capital_allocation\npayment.4.subBizType=pay_for_salary\n");
        assertNull(r.error);
        assertEquals(List.of(PAY + "pay.SamePaymentImpl", PAY + "pay.OtherPaymentImpl", PAY + "allocation.PaymentImpl",
                PAY + "salary.PaymentImpl"), r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_other\n").error.getMessage().contains("pay_for_other"));
    }
}

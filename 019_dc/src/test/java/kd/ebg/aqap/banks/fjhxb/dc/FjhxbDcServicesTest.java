package kd.ebg.aqap.banks.fjhxb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

/** Each registered service of FJHXB_DC, run the platform's way against the front-end stand-in. */
class FjhxbDcServicesTest {
    private static final String SERVICES = "kd.ebg.aqap.banks.fjhxb.dc.services.payment.";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("FJHXB_DC", service, Request.parse(request));
    }

    /**
     * The return message is "msg <code>", so tests can find the code in any error or bank message.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<Message><Head><IBSReturnCode>" + code + "</IBSReturnCode><IBSReturnMsg>msg " + code
                + "</IBSReturnMsg></Head><Body>" + body + "</Body></Message>\n";
    }

    private static List<PaymentState> states(Result r) {
        assertNull(r.error);
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    @Test
    void balanceReadsEachAccountAndRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", "bank.userPassword=pw\naccount=A1 CNY\naccount=A2 CNY\n"
                + reply("000000", "<List><Map><Currency>CNY</Currency><Balance>52300.75</Balance><AvailBal>50300.75</AvailBal></Map></List>")
                + reply("E00010", ""));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("52300.75"), b.getCurrentBalance());
        assertEquals(new BigDecimal("50300.75"), b.getAvailableBalance());
        // The reply has no account field, so the account comes from the request.
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertTrue(r.error.getMessage().contains("E00010"));
        // The password goes into the query string. Balance requests use SIGDATA=2, inner transfers
        // SIGDATA=1.
        assertEquals("/eweb/B2EActBalQry.do?userPassword=pw&SIGDATA=2", r.paths.get(0));
        assertTrue(r.sent.get(1).contains("<AcNo>A2</AcNo><Currency>CNY</Currency>"));
    }

    private static String row(String jnl, String cd, String amount, String time, String attach) {
        return "<Map><CurrencyCode>CNY</CurrencyCode><PartnerAcct>O1</PartnerAcct><PartnerAcName>Opp</PartnerAcName><TransDate>20261201</TransDate>"
                + "<JnlNo>" + jnl + "</JnlNo><DtlSeqNum>01</DtlSeqNum><TransTime>" + time + "</TransTime><Amount>" + amount + "</Amount><DCFlag>"
                + cd + "</DCFlag><Balance>1000.00</Balance><AttachInfo>" + attach + "</AttachInfo><Remark>rent</Remark></Map>";
    }

    private static String details(String rows) {
        return reply("000000", "<List><Map><List>" + rows + "</List></Map></List>");
    }

    @Test
    void historyDetailReadsRowsAndThePaymentsSerialFromTheKdFlag() throws Exception {
        Result r = run("HisDetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n"
                + details(row("J1", "D", "300.00", "093005", "D17KD@pay") + row("J2", "C", "50.5", "2026-12-01 10:00:00", "")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("300.00"), debit.getDebitAmount());
        // The detail number is JnlNo plus DtlSeqNum: J1 + 01 gives J101.
        assertEquals("J101", debit.getBankDetailNo());
        // The payment serial is the text before "KD@" in AttachInfo. Without the marker it stays
        // null.
        assertEquals("D17", debit.getPayBankDetailSeqID());
        // The explanation is AttachInfo, a space, then Remark.
        assertEquals("D17KD@pay rent", debit.getExplanation());
        assertEquals("2026-12-01T09:30:05", debit.getTransTime().toString());
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("50.5"), credit.getCreditAmount());
        // A full "yyyy-MM-dd HH:mm:ss" time is accepted too.
        assertEquals("2026-12-01T10:00", credit.getTransTime().toString());
        assertNull(credit.getPayBankDetailSeqID());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EOneActTrsQry</TrsCode>")
                && r.sent.get(0).contains("<AcNo>A1</AcNo><BeginDate>20261201</BeginDate><EndDate>20261203</EndDate>"));
    }

    @Test
    void todayDetailNumbersRepeatedReceiptsAndFailsOnAnUnknownFlag() throws Exception {
        String same = row("J9", "C", "10", "093005", "");
        Result r = run("TodayDetailImpl", "account=A1 CNY\n" + details(same + same));
        String first = ((DetailInfo) r.items.get(0)).getReceiptNo();
        // An identical repeated row gets its receipt number suffixed "-0001".
        assertEquals(first + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EOneActOneDayTrsQry</TrsCode>") && r.sent.get(0).contains("<TrsDate>"));
        // The error for an unknown DCFlag names the flag.
        assertTrue(run("TodayDetailImpl", "account=A1 CNY\n" + details(row("J9", "X", "10", "093005", ""))).error.getMessage().contains("X"));
        assertTrue(run("TodayDetailImpl", "account=A1 CNY\n" + reply("E1", "")).error.getMessage().contains("E1"));
    }

    /**
     * submitSuccessTime supplies the date the queries ask for.
     */
    private static final String PAYMENT = "bank.userPassword=pw\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.amount=1800.00\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.incomeBankName=Bank\npayment.1.incomeCnaps=313391080007\n"
            + "payment.1.explanation=fee\npayment.1.submitSuccessTime=2026-12-11 10:00:00\n";

    @Test
    void sameBankPaymentMarksTheRemarkWhenConfigured() throws Exception {
        Result r = run(SERVICES + "samebank.PaymentImpl", PAYMENT + "payment.1.sameBank=true\nproperty.fjhxb_dc_isAddKDFlagToPay=true\n"
                + reply("000000", ""));
        assertEquals(List.of(PaymentState.SUBMITED), states(r));
        assertEquals("D1", ((PaymentInfo) r.items.get(0)).getKdFlagID());
        // With the flag on, Remark becomes "<detail seq>KD@<explanation>" and kdFlagID holds the
        // detail seq. ERPJnlNo carries the batch seq.
        assertTrue(r.sent.get(0).contains("<ERPJnlNo>B1</ERPJnlNo>") && r.sent.get(0).contains("<Remark>D1KD@fee</Remark>"));
        assertEquals("/eweb/B2EBankInnerTransfer.do?userPassword=pw&SIGDATA=1", r.paths.get(0));
    }

    @Test
    void otherBankPaymentIsSubmittedAndUnknownOnAnErrorReply() throws Exception {
        Result r = run(SERVICES + "otherbank.PaymentImpl", PAYMENT + reply("000000", ""));
        assertEquals(List.of(PaymentState.SUBMITED), states(r));
        assertTrue(r.sent.get(0).contains("<UnionDeptId>313391080007</UnionDeptId><DrecCode>313391080007</DrecCode>")
                && r.sent.get(0).contains("<Remark>fee</Remark><AttachInfo>fee</AttachInfo>"));
        // A reply without Head raises no error but leaves the payment UNKNOWN with bank status
        // "error".
        Result error = run(SERVICES + "otherbank.PaymentImpl", PAYMENT + "--- reply\n<Message><error>wrong password</error></Message>\n");
        assertEquals(List.of(PaymentState.UNKNOWN), states(error));
        assertEquals("error", ((PaymentInfo) error.items.get(0)).getBankStatus());
    }

    private static Result query(String service, String extra, String code, String result) throws Exception {
        // A null result sends an empty Body.
        return run(SERVICES + service, PAYMENT + extra + reply(code, result == null ? ""
                : "<List><Map><TrsResultCode>" + result + "</TrsResultCode><TrsResult>r</TrsResult></Map></List>"));
    }

    @Test
    void sameBankQueryAsksForTheSubmitDayOrTheTestDate() throws Exception {
        Result r = query("samebank.QueryPayImpl", "", "000000", "0000");
        assertEquals(List.of(PaymentState.SUCCESS), states(r));
        assertTrue(r.sent.get(0).contains("<HisERPJnlNo>B1</HisERPJnlNo><TrsDate>20261211</TrsDate>"));
        // signDate4Test overrides the submit date.
        assertTrue(query("samebank.QueryPayImpl", "bank.signDate4Test=20260105\n", "000000", "0000").sent.get(0).contains("<TrsDate>20260105</TrsDate>"));
    }

    @Test
    void otherBankQueryMapsTheBanksResults() throws Exception {
        // 000000 gives SUCCESS, EB0001 SUBMITED, B2E0031 FAIL, and anything else UNKNOWN.
        assertEquals(List.of(PaymentState.SUCCESS), states(query("otherbank.QueryPayImpl", "", "000000", "000000")));
        assertEquals(List.of(PaymentState.SUBMITED), states(query("otherbank.QueryPayImpl", "", "000000", "EB0001")));
        assertEquals(List.of(PaymentState.FAIL), states(query("otherbank.QueryPayImpl", "", "000000", "B2E0031")));
        assertEquals(List.of(PaymentState.UNKNOWN), states(query("otherbank.QueryPayImpl", "", "000000", "ZZ")));
        Result failedQuery = query("otherbank.QueryPayImpl", "", "E99", null);
        // A failed query code leaves UNKNOWN and keeps the bank's message.
        assertEquals(List.of(PaymentState.UNKNOWN), states(failedQuery));
        assertTrue(((PaymentInfo) failedQuery.items.get(0)).getBankMsg().contains("msg E99"));
    }

    private static String salary(String amount2, String acc2, String sameBank2) {
        // The protocol number is keyed by the payer account. Both payments share bankRefID SB1,
        // used as the batch id.
        return "bank.userPassword=pw\nproperty.fjhxb_dc_ProtocolNum@A1=SAL08\n"
                + "payment.1.bankBatchSeqID=B2\npayment.1.bankDetailSeqID=D21\npayment.1.subBizType=pay_for_salary\npayment.1.sameBank=true\n"
                + "payment.1.accNo=A1\npayment.1.amount=5000.00\npayment.1.incomeAccNo=E1\npayment.1.incomeAccName=Emp\npayment.1.explanation=Dec\n"
                + "payment.1.bankRefID=SB1\npayment.1.submitSuccessTime=2026-12-12 09:00:00\n"
                + "payment.2.bankBatchSeqID=B2\npayment.2.bankDetailSeqID=D22\npayment.2.subBizType=pay_for_salary\npayment.2.sameBank=" + sameBank2 + "\n"
                + "payment.2.accNo=A1\npayment.2.amount=" + amount2 + "\npayment.2.incomeAccNo=" + acc2 + "\npayment.2.incomeAccName=Emp\n"
                + "payment.2.bankRefID=SB1\npayment.2.submitSuccessTime=2026-12-12 09:00:00\n";
    }

    @Test
    void salaryIsSentAsOneSameBankBatchAndKeepsTheBanksBatchId() throws Exception {
        Result r = run("SalaryPayImpl", salary("4200.50", "E2", "true") + reply("000000", "<BatchId>SB9</BatchId>"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        // The bank's BatchId SB9 replaces bankRefID on every payment.
        assertEquals("SB9", ((PaymentInfo) r.items.get(1)).getBankRefID());
        String sent = r.sent.get(0);
        // TotalAmount 5000.00 + 4200.50 = 9200.50.
        assertTrue(sent.contains("<PayerAcNo>A1</PayerAcNo><SalEntNo>SAL08</SalEntNo><TotalEmp>2</TotalEmp><TotalAmount>9200.50</TotalAmount>"));
        // EmpId is the payment's 1-based position.
        assertTrue(sent.contains("<EmpId>2</EmpId><EmpAcName>Emp</EmpAcName><EmpAcNo>E2</EmpAcNo><EmpAmount>4200.50</EmpAmount>"));
        Result otherBank = run("SalaryPayImpl", salary("4200.50", "E2", "false"));
        // An other-bank salary item is refused before anything is sent.
        assertTrue(otherBank.error.getMessage().contains("同行") && otherBank.sent.isEmpty());
    }

    private static String salaryRow(String acc, String amount, String res) {
        return "<Map><EmpAcNo>" + acc + "</EmpAcNo><EmpAcName>Emp</EmpAcName><EmpAmount>" + amount + "</EmpAmount><DisposalRes>" + res
                + "</DisposalRes><FailedReason>why " + res + "</FailedReason></Map>";
    }

    private static String salaryReply(String state, String rows) {
        return reply("000000", "<List><Map><AgentState>" + state + "</AgentState><FailMsg>protocol expired</FailMsg><List>" + rows + "</List></Map></List>");
    }

    @Test
    void salaryQueryGivesEachEmployeesResult() throws Exception {
        Result r = run("SalaryQueryImpl", salary("4200.50", "E2", "true")
                + salaryReply("20", salaryRow("E2", "4200.5", "03") + salaryRow("E1", "5000", "02")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), states(r));
        assertEquals("why 03", ((PaymentInfo) r.items.get(1)).getBankMsg());
        // BeginDate and EndDate are both the submit date. BatchId comes from bankRefID.
        assertTrue(r.sent.get(0).contains("<BatchId>SB1</BatchId><PayerAcNo>A1</PayerAcNo><BeginDate>20261212</BeginDate><EndDate>20261212</EndDate><SalEntNo>SAL08</SalEntNo>"));
    }

    @Test
    void salaryQueryHandsOutStatesOfLookAlikeItemsAndFailsAWholeBatch() throws Exception {
        Result same = run("SalaryQueryImpl", salary("5000.00", "E1", "true")
                + salaryReply("20", salaryRow("E1", "5000", "02") + salaryRow("E1", "5000.00", "00")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), states(same));
        // AgentState 00 fails every payment with FailMsg, even without rows.
        Result batch = run("SalaryQueryImpl", salary("4200.50", "E2", "true") + salaryReply("00", ""));
        assertEquals(List.of(PaymentState.FAIL, PaymentState.FAIL), states(batch));
        assertEquals("protocol expired", ((PaymentInfo) batch.items.get(0)).getBankMsg());
        // Without a batch id the query fails before sending.
        Result noBatchId = run("SalaryQueryImpl", salary("4200.50", "E2", "true").replace("payment.1.bankRefID=SB1\n", ""));
        assertTrue(noBatchId.error.getMessage().contains("流水号为空") && noBatchId.sent.isEmpty());
    }
}

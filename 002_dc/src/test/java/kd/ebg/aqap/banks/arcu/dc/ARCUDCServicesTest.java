/*
 * Runs each ARCU_DC service through ServiceRunner on a request text whose "--- reply" blocks are
 * the bank's answers, queued in the order the service sends. reply wraps a Head and a Body in a
 * Message root, ReturnCode 000000 in OK_HEAD counts as success, and status builds the
 * single-Status body that a payment submit returns. PAY holds one cross-bank payment and PAY2 adds
 * a second, urgent one under the same batch, so batch and per-payment services can share them.
 * Each test checks the states, messages or errors that come back and the XML that went out.
 */
package kd.ebg.aqap.banks.arcu.dc;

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

/** Each registered service of ARCU_DC, run the platform's way against the front-end stand-in. */
class ARCUDCServicesTest {
    private static final String OK_HEAD = "<Head><ReturnCode>000000</ReturnCode><ReturnMsg>ok</ReturnMsg></Head>";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("ARCU_DC", service, Request.parse(request));
    }

    private static String reply(String head, String body) {
        return "--- reply\n<Message>" + head + "<Body>" + body + "</Body></Message>\n";
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    private static List<PaymentState> states(Result r) {
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    /**
     * The first payment's totalAmount of 20.00 equals 12.30 plus the second payment's 7.70, and
     * the batch services send that figure as the total.
     */
    private static final String PAY = "bank.password=pw1\nbank.BusiNo=AG01\n"
            + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Our Co\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Payee\npayment.1.incomeBankName=RBank\npayment.1.incomeCnaps=402361018886\n"
            + "payment.1.amount=12.30\npayment.1.totalAmount=20.00\npayment.1.requestTime=2026-12-01 09:00:00\n";
    /**
     * The second payment has no sameBank flag or bank name and is urgent, which gives Priority 1
     * in batch rows.
     */
    private static final String PAY2 = PAY + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\n"
            + "payment.2.accNo=A1\npayment.2.incomeAccNo=R2\npayment.2.incomeAccName=Second\npayment.2.amount=7.70\n"
            + "payment.2.urgent=true\npayment.2.requestTime=2026-12-01 09:00:00\n";

    private static String status(String status) {
        return reply(OK_HEAD, "<Status>" + status + "</Status>");
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("BalanceImpl", "bank.password=pw1\naccount=A1 CNY\n" + reply(OK_HEAD,
                "<Map><AcNo>A1</AcNo><Currency>CNY</Currency><Balance>1520.35</Balance><AvabBalance>1500.00</AvabBalance></Map>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1520.35"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1500.00"), b.getAvailableBalance());
        // The balance query sends only AcNo under trade code B2EACInfoQry.
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EACInfoQry</TrsCode></Head><Body><AcNo>A1</AcNo></Body>"));
        Result reserved = run("BalanceImpl", "bank.password=p&w+1\naccount=A1 CNY\n" + reply(OK_HEAD,
                "<Map><AcNo>A1</AcNo><Currency>CNY</Currency><Balance>1520.35</Balance><AvabBalance>1500.00</AvabBalance></Map>"));
        // The password travels in the request path URL-encoded, so & becomes %26 and + becomes
        // %2B.
        assertTrue(reserved.paths.get(0).contains("?userPassword=p%26w%2B1&SIGDATA=0"), reserved.paths.toString());
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n"
                + reply("<Head><ReturnCode>E0012</ReturnCode><ReturnMsg>no such account</ReturnMsg></Head>", ""));
        // A non-success ReturnCode is raised with both its code and its message.
        assertTrue(r.error.getMessage().contains("E0012") && r.error.getMessage().contains("no such account"));
    }

    /**
     * A statement row with the given DCFlag; the payer is P1 and the payee R1, so the counterparty
     * depends on the direction.
     */
    private static String row(String dc, String amount, String jnl) {
        return "<Map><TrsDate>20261201</TrsDate><TrsTime>101112</TrsTime><Currency>CNY</Currency><DCFlag>" + dc
                + "</DCFlag><Amount>" + amount + "</Amount><Balance>900</Balance><Remark>rent</Remark><PayerAcNo>P1</PayerAcNo>"
                + "<PayeeAcNo>R1</PayeeAcNo><HostJnlNo>" + jnl + "</HostJnlNo></Map>";
    }

    @Test
    void detailPagesByRecordOffsetAndSkipsRowsWithoutDebitOrCredit() throws Exception {
        // TotalNum 21 needs two pages; the first asks from index 0 and the second from 20, so each
        // page holds 20 records.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK_HEAD, "<AcNo>A1</AcNo><TotalNum>21</TotalNum><List>" + row("D", "100.00", "J1") + row("X", "1", "J9") + "</List>")
                + reply(OK_HEAD, "<AcNo>A1</AcNo><TotalNum>21</TotalNum><List>" + row("C", "7.00", "J2") + "</List>"));
        assertNull(r.error);
        // The row flagged X is neither debit nor credit and is dropped, leaving two items.
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("100.00"), debit.getDebitAmount());
        // A debit's counterparty is the payee R1, and a credit's is the payer P1.
        assertEquals("R1", debit.getOppAccNo());
        assertEquals(new BigDecimal("7.00"), credit.getCreditAmount());
        assertEquals("P1", credit.getOppAccNo());
        assertEquals("J2", credit.getBankDetailNo());
        // Dates are sent compacted to yyyyMMdd.
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate><CurrentIndex>0</CurrentIndex>"));
        assertTrue(r.sent.get(1).contains("<CurrentIndex>20</CurrentIndex>"));
    }

    @Test
    void detailRejectsAnotherAccountsStatement() throws Exception {
        Result r = run("DetailImpl", "account=A1 CNY\n" + reply(OK_HEAD, "<AcNo>B9</AcNo><TotalNum>0</TotalNum>"));
        // A statement for B9 instead of A1 raises the account-mismatch error.
        assertTrue(r.error.getMessage().contains("账号不匹配"));
    }

    @Test
    void sameBankPaymentIsSubmittedUnderItsBatchSerial() throws Exception {
        // Status 0 means submitted; the batch id B1 is the message's SerialNo, and the request
        // time goes into ReqTime as yyyyMMddHHmmss.
        Result r = run("SbankPaymentImpl", PAY + status("0"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<SerialNo>B1</SerialNo><ReqTime>20261201090000</ReqTime><TrsCode>B2EBankInnerTransfer</TrsCode>"));
        // SysFlag 0 marks the same-bank transfer.
        assertTrue(sent.contains("<PayerAcNo>A1</PayerAcNo>") && sent.contains("<PayeeAcNo>R1</PayeeAcNo>")
                && sent.contains("<Amount>12.30</Amount>") && sent.contains("<SysFlag>0</SysFlag>"));
    }

    @Test
    void crossBankPaymentSendsPriorityAndClearingNumberAndLeavesAFailedStatusUnknown() throws Exception {
        Result r = run("ForeignPaymentImpl", PAY + "payment.1.urgent=true\n" + status("2"));
        // Status 2 keeps the payment unknown rather than failed, and the bank message is set to
        // the transaction-failed text.
        assertEquals(PaymentState.UNKNOWN, payment(r, 0).getState());
        assertEquals("交易失败", payment(r, 0).getBankMsg());
        // An urgent payment sends Priority 1, SysFlag 1 marks cross-bank, and UnionDeptId carries
        // the payee's CNAPS number.
        assertTrue(r.sent.get(0).contains("<Priority>1</Priority><SysFlag>1</SysFlag><UnionDeptId>402361018886</UnionDeptId>"));
    }

    @Test
    void allocationSendsEachPaymentOnItsOwnAndKeepsTheHeadersError() throws Exception {
        // Each allocation goes in its own request, so two replies are queued; the second reply's
        // header error E1001 leaves that payment unknown with E1001 as its bank status, without
        // failing the first payment.
        Result r = run("AllocPaymentImpl", PAY2 + status("0")
                + reply("<Head><ReturnCode>E1001</ReturnCode><ReturnMsg>balance too low</ReturnMsg></Head>", ""));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.UNKNOWN), states(r));
        assertEquals("E1001", payment(r, 1).getBankStatus());
        assertEquals(2, r.sent.size());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EGroupSingleDown</TrsCode>") && r.sent.get(1).contains("<PayeeAcNo>R2</PayeeAcNo>"));
    }

    @Test
    void collectionTakesFundsFromTheOtherAccount() throws Exception {
        Result r = run("CollectPaymentImpl", PAY + status("0"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        // Collection swaps the roles: our account A1 is the payee and the income account R1 is the
        // payer.
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EGroupSingleUp</TrsCode></Head><Body><PayeeAcNo>A1</PayeeAcNo>"
                + "<PayeeAcName>Our Co</PayeeAcName><PayerAcNo>R1</PayerAcNo><PayerAcName>Payee</PayerAcName>"));
    }

    @Test
    void batchTransferListsEveryPaymentAndMarksThemAll() throws Exception {
        Result r = run("BtcPaymentImpl", PAY2 + status("0"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        String sent = r.sent.get(0);
        // One request carries the whole batch, with the count and the first payment's totalAmount.
        assertTrue(sent.contains("<TotalCount>2</TotalCount><Amount>20.00</Amount>"));
        assertTrue(sent.contains("<Map><SysFlag>1</SysFlag><Priority>0</Priority><UnionDeptId>402361018886</UnionDeptId>"
                + "<PayeeBankName>RBank</PayeeBankName><PayeeAcNo>R1</PayeeAcNo>"));
        // Priority follows each payment's urgent flag: 0 for the first, 1 for the second.
        assertTrue(sent.contains("<Map><SysFlag>1</SysFlag><Priority>1</Priority>"));
    }

    @Test
    void batchCollectionSendsItsCountTotalAndAmountsAndMarksThemAll() throws Exception {
        Result r = run("BtcCollectPaymentImpl", PAY2 + status("0"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        String sent = r.sent.get(0);
        // Batch collection also names our account as the payee, and each row names a payer.
        assertTrue(sent.contains("<TrsCode>B2EGroupBatchUp</TrsCode></Head><Body><PayeeAcNo>A1</PayeeAcNo>"));
        assertTrue(sent.contains("<TotalCount>2</TotalCount><Amount>20.00</Amount>") && sent.contains("<PayerAcNo>R2</PayerAcNo>"));
        // Each row still carries its own amount.
        assertTrue(sent.contains("<Amount>12.30</Amount>") && sent.contains("<Amount>7.70</Amount>"));
    }

    @Test
    void salaryNeedsTheAgreementNumberAndKeepsItForTheQuery() throws Exception {
        Result r = run("SalPaymentImpl", PAY2 + status("0"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        // The agreement number comes from the bank setting BusiNo and is stored on each payment so
        // the salary query can send it.
        assertEquals("AG01", payment(r, 1).getBiz("BusiNo"));
        // The second payee, R2, is sent as EmployeeNo 1.
        assertTrue(r.sent.get(0).contains("<BusiNo>AG01</BusiNo>") && r.sent.get(0).contains("<EmployeeNo>1</EmployeeNo><PayeeAcNo>R2</PayeeAcNo>"));
        Result missing = run("SalPaymentImpl", PAY2.replace("bank.BusiNo=AG01\n", ""));
        // Without the BusiNo setting the service fails with the required-agreement-number message
        // before sending anything.
        assertTrue(missing.error.getMessage().contains("代发协议号必填"));
        assertTrue(missing.sent.isEmpty());
    }

    /**
     * A salary result row whose Explain text decides the payment's outcome.
     */
    private static String salRow(String acc, String name, String amount, String explain) {
        return "<Map><PayeeAcNo>" + acc + "</PayeeAcNo><PayeeAcName>" + name + "</PayeeAcName><Amount>" + amount
                + "</Amount><Explain>" + explain + "</Explain></Map>";
    }

    @Test
    void salaryQueryMatchesRowsByAccountNameAndAmount() throws Exception {
        // The query reads BusiNo AG07 from the payment's sys field, not from the bank setting
        // AG01; the first row's 12.3 still matches payment 1's 12.30, so amounts match by value.
        Result r = run("QrySalPaymentImpl", PAY2 + "payment.1.sys.BusiNo=AG07\n" + reply(OK_HEAD, "<List>"
                + salRow("R1", "Payee", "12.3", "交易成功") + salRow("R2", "Second", "7.70", "交易失败:户名不符") + "</List>"));
        assertNull(r.error);
        // Payments are looked up by detail id, so the check does not depend on the order of the
        // items.
        PaymentInfo first = r.items.stream().map(p -> (PaymentInfo) p).filter(p -> "D1".equals(p.getBankDetailSeqID())).findFirst().get();
        PaymentInfo second = r.items.stream().map(p -> (PaymentInfo) p).filter(p -> "D2".equals(p.getBankDetailSeqID())).findFirst().get();
        assertEquals(PaymentState.SUCCESS, first.getState());
        assertEquals(PaymentState.FAIL, second.getState());
        // A failed row's full Explain text becomes the bank message.
        assertEquals("交易失败:户名不符", second.getBankMsg());
        assertTrue(r.sent.get(0).contains("<BusiNo>AG07</BusiNo><OrgSerialNo>B1</OrgSerialNo><OrgReqTime>20261201090000</OrgReqTime>"));
    }

    /**
     * A transfer-result row; Status carries the bank's state code for that payee.
     */
    private static String qryRow(String acc, String name, String amount, String status) {
        return "<Map><PayerAcNo>A1</PayerAcNo><PayeeAcNo>" + acc + "</PayeeAcNo><PayeeAcName>" + name + "</PayeeAcName><Amount>"
                + amount + "</Amount><Status>" + status + "</Status></Map>";
    }

    @Test
    void transferResultQueryMapsTheBanksStates() throws Exception {
        // Status 0 maps to success and 7 to failure.
        Result r = run("MainQryPaymentImpl", PAY2 + reply(OK_HEAD, "<List>" + qryRow("R1", "Payee", "12.30", "0")
                + qryRow("R2", "Second", "7.70", "7") + "</List>"));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL), states(r));
        // The query identifies the batch by its original serial B1 and its request time.
        assertTrue(r.sent.get(0).contains("<TrsCode>B2ETransResultQry</TrsCode></Head><Body><OrgSerialNo>B1</OrgSerialNo><OrgReqTime>20261201090000</OrgReqTime>"));
        Result pending = run("MainQryPaymentImpl", PAY + reply(OK_HEAD, "<List>" + qryRow("R1", "Payee", "12.30", "5") + "</List>"));
        // Status 5 leaves the payment unknown.
        assertEquals(PaymentState.UNKNOWN, payment(pending, 0).getState());
    }

    @Test
    void transferResultQueryRaisesHeaderErrorsAndEmptyLists() throws Exception {
        Result error = run("MainQryPaymentImpl", PAY + reply("<Head><ReturnCode>E9</ReturnCode></Head>", ""));
        assertTrue(error.error.getMessage().contains("E9"));
        // An empty List is raised as an error too.
        Result empty = run("MainQryPaymentImpl", PAY + reply(OK_HEAD, "<List></List>"));
        assertTrue(empty.error.getMessage().contains("明细为空"));
    }

    @Test
    void pretreatmentRoutesBySubTypePurposeAndBank() throws Exception {
        String base = "payment.1.accNo=A1\npayment.1.subBizType=%s\npayment.1.useCN=%s\npayment.1.sameBank=%s\n";
        // The columns are subtype, useCN, sameBank and the expected implementation under the
        // payment package. Capital allocation splits on the purpose 归集 (collect) versus 下拨
        // (allocate), and for pay a 工资 (salary) purpose picks batch pay ahead of the same-bank
        // check.
        String[][] cases = {
                {"pay_for_salary", "x", "false", "salary.SalPaymentImpl"},
                {"pay_for_capital_allocation", "归集", "false", "collection.CollectPaymentImpl"},
                {"pay_for_capital_allocation", "下拨", "false", "allocate.AllocPaymentImpl"},
                {"pay", "工资", "true", "batchpay.BtcPaymentImpl"},
                {"pay", "goods", "true", "sbank.SbankPaymentImpl"},
                {"pay", "goods", "false", "foreign.ForeignPaymentImpl"}};
        for (String[] c : cases) {
            Result r = run("PretreatmentImpl", String.format(base, c[0], c[1], c[2]));
            assertEquals("kd.ebg.aqap.banks.arcu.dc.services.payment." + c[3], payment(r, 0).getImplClassName());
        }
        // Any other subtype, such as pay_for_bill, is rejected with its name in the message.
        Result other = run("PretreatmentImpl", String.format(base, "pay_for_bill", "x", "false"));
        assertTrue(other.error.getMessage().contains("pay_for_bill"));
    }
}

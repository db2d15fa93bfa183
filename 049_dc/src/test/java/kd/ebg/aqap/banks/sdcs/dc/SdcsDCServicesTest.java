/*
 * Runs each SDCS_DC service through ServiceRunner. Each script's first reply is the sign server's
 * signed_data and its second is the bank's answer, so r.sent.get(0) is the sign request and
 * r.sent.get(1) the bank request. LOGIN supplies the customer, user and key ids, PAY one payment
 * of 88.80, and SALARY a two-row salary batch. The tests check the header before the XML, the
 * parsed balances and details, how each payment and query maps bank codes to states, and that a
 * missing signature or pay serial stops the run before the bank is called.
 */
package kd.ebg.aqap.banks.sdcs.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.sdcs.dc.services.payment.interbank.InterBankPayImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.samebank.SameBankPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * Each registered service of SDCS_DC, run the platform's way against the front-end stand-in. Every
 * request is first signed by the front-end's sign server, so each run's replies are the signature,
 * then the bank's answer.
 */
class SdcsDCServicesTest {
    /**
     * constid K1 and userId U7 appear in the header of each bank request, and cstNo C100 inside
     * its XML.
     */
    private static final String LOGIN = "bank.cstNo=C100\nbank.userId=U7\nbank.userNo=op01\nbank.constid=K1\n";
    /**
     * The sign server's answer; its signed_data text becomes the SignedData element of the bank
     * request.
     */
    private static final String SIGNED = "--- reply\n<msg><signed_data>SIG</signed_data></msg>\n";
    /**
     * Base for the plain payments. Each test adds its subBizType and routing fields, and the
     * interbank test replaces 88.80 to reach another route.
     */
    private static final String PAY = LOGIN + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.accNo=6230001\npayment.1.accName=Payer\npayment.1.incomeAccNo=6230999\n"
            + "payment.1.incomeAccName=Payee\npayment.1.amount=88.80\npayment.1.currency=CNY\npayment.1.explanation=goods\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SDCS_DC", service, Request.parse(request));
    }

    /** The bank's answer: a 56-character header, then the opRep with its code, message and body. */
    private static String reply(String code, String msg, String body) {
        // The 56 zeros fill the header that the parsers must step over before reading BankData.
        // hostReturnCode and hostErrorMessage carry the bank's verdict; body is placed inside
        // opRep.
        return SIGNED + "--- reply\n" + "0".repeat(56) + "<?xml version=\"1.0\" encoding=\"GBK\"?><BankData><opRep>"
                + "<serialNo>1</serialNo><hostReturnCode>" + code + "</hostReturnCode><hostErrorMessage>" + msg
                + "</hostErrorMessage>" + body + "</opRep></BankData>\n";
    }

    /**
     * Asserts that the run succeeded before casting, so a failing service shows its own error here
     * rather than a cast or index failure.
     */
    private static PaymentInfo payment(Result r, int i) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceSignsAndReadsTheAccountsBalance() throws Exception {
        Result r = run("TodayBalanceImpl", LOGIN + "account=6230001 CNY\n" + reply("0000", "",
                "<RepParam><balance>1234.56</balance><balanceAvailable>1200.00</balanceAvailable><currencyType>CNY</currencyType></RepParam>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1234.56"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1200.00"), b.getAvailableBalance());
        // The sign request is a msg document carrying the account number; the bank request follows
        // as sent.get(1).
        assertTrue(r.sent.get(0).startsWith("<msg><msg_head>") && r.sent.get(0).contains("<accountNo>6230001</accountNo>"));
        String sent = r.sent.get(1);
        // Header shape: 14 digits, constid K1, userId U7, 4 digits, zero padding, the transaction
        // code enterpriseQry and 8 digits, then the XML declaration.
        assertTrue(sent.matches("\\d{14}K1U7\\d{4}0+enterpriseQry\\d{8}<\\?xml.*"), sent);
        assertTrue(sent.contains("<SignedData>SIG</SignedData>") && sent.contains("<cstNo>C100</cstNo><serialNo>"));
    }

    @Test
    void balanceWithoutRepParamFailsAndAnUnsignedRequestIsNotSent() throws Exception {
        // A reply without RepParam fails with the balance-query message, here under host code
        // E001.
        Result empty = run("TodayBalanceImpl", LOGIN + "account=6230001 CNY\n" + reply("E001", "no account", ""));
        assertTrue(empty.error.getMessage().contains("余额查询失败"));
        // A sign reply with <error> instead of signed_data fails before the bank request, so only
        // the sign request was sent.
        Result unsigned = run("TodayBalanceImpl", LOGIN + "account=6230001 CNY\n--- reply\n<msg><error>key</error></msg>\n");
        assertTrue(unsigned.error.getMessage().contains("signed_data"));
        assertEquals(1, unsigned.sent.size());
    }

    /**
     * The %s slots are rem, payAmount, recAmount and transferFlowNo. An empty payAmount with a
     * recAmount makes a credit line.
     */
    private static final String ROW = "<row><currencyType>CNY</currencyType><rem>%s</rem><payAmount>%s</payAmount><recAmount>%s</recAmount>"
            + "<balance>900.00</balance><transferDate>20261202</transferDate><transferTime>101112</transferTime>"
            + "<accountName>Other</accountName><account>6230888</account><transferFlowNo>%s</transferFlowNo></row>";

    /**
     * transferDate 20261202 and transferTime 101112 become 2026-12-02T10:11:12. transferFlowNo
     * becomes the bank detail number.
     */
    @Test
    void detailReadsRowsAndNumbersRepeatedReceipts() throws Exception {
        String row = String.format(ROW, "goods", "100.00", "", "F1");
        Result r = run("DetailImpl", LOGIN + "account=6230001 CNY\nstartDate=2026-12-01\nendDate=2026-12-05\n"
                + reply("0000", "", "<turnPageTotalNum>3</turnPageTotalNum><RepParam><tranDetail>" + row + row
                        + String.format(ROW, "back", "", "50.5", "F2") + "</tranDetail></RepParam>"));
        assertNull(r.error);
        assertEquals(3, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(2);
        assertEquals(new BigDecimal("100.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("50.5"), credit.getCreditAmount());
        assertEquals("6230888", debit.getOppAccNo());
        assertEquals("2026-12-02T10:11:12", debit.getTransTime().toString());
        assertEquals("F2", credit.getBankDetailNo());
        // Two identical rows share one receipt number, so the second gets the suffix -0001.
        assertEquals(debit.getReceiptNo() + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        // Request dates are sent as yyyyMMdd, converted from the script's ISO dates.
        assertTrue(r.sent.get(1).contains("<ReqParam><beginDate>20261201</beginDate><endDate>20261205</endDate>"));
        // An empty body and a turnPageTotalNum of 0 both give no lines and no error.
        Result none = run("DetailImpl", LOGIN + "account=6230001 CNY\n" + reply("0000", "", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result zero = run("DetailImpl", LOGIN + "account=6230001 CNY\n" + reply("0000", "", "<turnPageTotalNum>0</turnPageTotalNum>"));
        assertNull(zero.error);
        assertTrue(zero.items.isEmpty());
    }

    @Test
    void allocationSendsTheSummaryCodeOfItsUse() throws Exception {
        // Capital allocation goes out as enterpriseAcctranPay with dscrpcode 8202 for the use
        // 直接下拨. The orderFlowNo sent is kept as the pay_serial system field for the later query.
        Result r = run("AllocationPayImpl", PAY + "payment.1.subBizType=pay_for_capital_allocation\npayment.1.useCN=直接下拨\n"
                + reply("0000", "", ""));
        PaymentInfo p = payment(r, 0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        String sent = r.sent.get(1);
        assertTrue(sent.contains("enterpriseAcctranPay") && sent.contains("<dscrpcode>8202</dscrpcode>"));
        assertTrue(sent.contains("<orderFlowNo>" + p.getSysFields().get("pay_serial") + "</orderFlowNo>"));
    }

    @Test
    void sameBankPaymentIsSubmitted() throws Exception {
        // Same-bank payment goes out as enterpriseAccPay with the amount as given, 88.80, and the
        // payee account as recAccount.
        Result r = run("SameBankPayImpl", PAY + "payment.1.subBizType=pay\npayment.1.sameBank=true\n" + reply("0000", "", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        String sent = r.sent.get(1);
        assertTrue(sent.contains("enterpriseAccPay") && sent.contains("<payAmount>88.80</payAmount>")
                && sent.contains("<recAccount>6230999</recAccount>"));
    }

    @Test
    void interBankPaymentChoosesTheRouteByAmountAndATimeoutIsUnknown() throws Exception {
        // 50000 is sent with remRoute 5 and 88.80 with remRoute 7, so the route follows the
        // amount. The CNAPS code goes as recAccountOpenBank. Host codes 9999 and E12 both leave
        // the payment unknown, not failed, and the host message becomes the bank message.
        Result r = run("InterBankPayImpl", PAY.replace("88.80", "50000") + "payment.1.subBizType=pay\n"
                + "payment.1.incomeCnaps=313100000013\n" + reply("9999", "timeout", ""));
        PaymentInfo p = payment(r, 0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("timeout", p.getBankMsg());
        assertTrue(r.sent.get(1).contains("<recAccountOpenBank>313100000013</recAccountOpenBank>")
                && r.sent.get(1).contains("<remRoute>5</remRoute>"));
        Result small = run("InterBankPayImpl", PAY + "payment.1.subBizType=pay\n" + reply("E12", "rejected", ""));
        assertEquals(PaymentState.UNKNOWN, payment(small, 0).getState());
        assertTrue(small.sent.get(1).contains("<remRoute>7</remRoute>"));
    }

    @Test
    void sameAndInterBankPaymentsSplitPlainPaymentsByBank() {
        // With subBizType pay, the sameBank flag makes exactly one of the two classes match.
        PaymentInfo p = new PaymentInfo();
        p.setSubBizType("pay");
        p.setSameBank(true);
        assertTrue(new SameBankPayImpl().match(p));
        assertFalse(new InterBankPayImpl().match(p));
        p.setSameBank(false);
        assertFalse(new SameBankPayImpl().match(p));
        assertTrue(new InterBankPayImpl().match(p));
    }

    /**
     * pay_serial SER1 is the orderFlowNo the query sends. errorMessage is m plus the state, so the
     * bank message shows which state produced it.
     */
    private static Result query(String code, String state) throws Exception {
        return run("PaymentQuery", PAY + "payment.1.subBizType=pay\npayment.1.sys.pay_serial=SER1\n"
                + reply(code, "", "<RepParam><state>" + state + "</state><errorMessage>m" + state + "</errorMessage></RepParam>"));
    }

    @Test
    void paymentQueryMapsTheBanksStates() throws Exception {
        // Under host code 0000, state 1 is success, 2 is fail and 3 is submitted. Host codes 999
        // and E01 make the payment unknown even with state 1.
        Result fail = query("0000", "2");
        assertEquals(PaymentState.FAIL, payment(fail, 0).getState());
        assertEquals("m2", payment(fail, 0).getBankMsg());
        assertTrue(fail.sent.get(1).contains("otherAccQry") && fail.sent.get(1).contains("<orderFlowNo>SER1</orderFlowNo>"));
        assertEquals(PaymentState.SUCCESS, payment(query("0000", "1"), 0).getState());
        assertEquals(PaymentState.SUBMITED, payment(query("0000", "3"), 0).getState());
        assertEquals(PaymentState.UNKNOWN, payment(query("999", "1"), 0).getState());
        assertEquals(PaymentState.UNKNOWN, payment(query("E01", "1"), 0).getState());
    }

    @Test
    void paymentQueryWithoutThePaySerialSendsNothing() throws Exception {
        // Without the pay_serial system field the query fails naming orderFlowNo before even
        // signing, so nothing is sent.
        Result r = run("PaymentQuery", PAY + "payment.1.subBizType=pay\n");
        assertTrue(r.error.getMessage().contains("orderFlowNo"));
        assertTrue(r.sent.isEmpty());
    }

    /**
     * Two salary rows of batch B9, 3000 and 2500.5, totalling 5500.50. Each bankSerialNo becomes
     * that row's SalaryId, and payment 2 has no payer name.
     */
    private static final String SALARY = LOGIN + "payment.1.subBizType=pay_for_salary\npayment.1.bankBatchSeqID=B9\n"
            + "payment.1.bankDetailSeqID=S1\npayment.1.bankSerialNo=1\npayment.1.accNo=6230001\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=6230101\npayment.1.incomeAccName=Zhang\npayment.1.amount=3000\npayment.1.currency=CNY\n"
            + "payment.2.subBizType=pay_for_salary\npayment.2.bankBatchSeqID=B9\npayment.2.bankDetailSeqID=S2\n"
            + "payment.2.bankSerialNo=2\npayment.2.accNo=6230001\npayment.2.incomeAccNo=6230102\npayment.2.incomeAccName=Li\n"
            + "payment.2.amount=2500.5\npayment.2.currency=CNY\n";

    @Test
    void salaryBatchSendsEveryRowAndTheTotalUnderOneSerial() throws Exception {
        // Both rows share one pay_serial, which the header carries left-padded with zeros to 23
        // characters and followed by 16 zeros, then agencyPay. For example, a 20-character serial
        // gets 3 leading zeros. employeeId is sent empty. A batch refused with E9 is unknown, not
        // failed.
        Result r = run("PaymentImpl", SALARY + reply("0000", "", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        String serial = payment(r, 0).getSysFields().get("pay_serial");
        assertEquals(serial, payment(r, 1).getSysFields().get("pay_serial"));
        String sent = r.sent.get(1);
        assertTrue(sent.startsWith("0".repeat(23 - serial.length()) + serial + "0".repeat(16) + "agencyPay"), sent);
        assertTrue(sent.contains("<totalNumber>2</totalNumber><totalAmount>5500.50</totalAmount>"));
        assertTrue(sent.contains("<row><SalaryId>2</SalaryId><employeeId /><employeeName>Li</employeeName><cardNo>6230102</cardNo>"));
        Result refused = run("PaymentImpl", SALARY + reply("E9", "busy", ""));
        assertEquals(PaymentState.UNKNOWN, payment(refused, 0).getState());
    }

    private static Result salaryQuery(String code, String repParam) throws Exception {
        // Both payments carry pay_serial SER9, sent as the orderFlowNo of agencyPayQry. Every
        // reply's host message is "down".
        return run("QueryPaymentImpl", SALARY + "payment.1.sys.pay_serial=SER9\npayment.2.sys.pay_serial=SER9\n"
                + reply(code, "down", repParam));
    }

    @Test
    void salaryQueryReadsEachRowOfAPartlyPaidBatch() throws Exception {
        // With batch state 2 the rows decide. SalaryId 1 COMPLETE succeeds, and SalaryId 2 FAIL
        // fails with its DetailErrMsg as the bank message.
        Result r = salaryQuery("0000", "<RepParam><state>2</state><tranDetail><row><SalaryId>1</SalaryId><DetailState>COMPLETE</DetailState></row>"
                + "<row><SalaryId>2</SalaryId><DetailState>FAIL</DetailState><DetailErrMsg>name differs</DetailErrMsg></row></tranDetail></RepParam>");
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("name differs", payment(r, 1).getBankMsg());
        assertTrue(r.sent.get(1).contains("agencyPayQry") && r.sent.get(1).contains("<orderFlowNo>SER9</orderFlowNo>"));
    }

    @Test
    void salaryQueryAppliesAWholeBatchStateToEveryPayment() throws Exception {
        // Without rows, the batch state applies to both payments: 1 is success, 0 is fail and 3 is
        // submitted. A host code other than 0000 makes both unknown.
        for (String[] c : List.of(new String[] {"0000", "1", "SUCCESS"}, new String[] {"0000", "0", "FAIL"},
                new String[] {"0000", "3", "SUBMITED"}, new String[] {"E1", "1", "UNKNOWN"})) {
            Result r = salaryQuery(c[0], "<RepParam><state>" + c[1] + "</state></RepParam>");
            assertEquals(PaymentState.valueOf(c[2]), payment(r, 0).getState(), c[0] + "/" + c[1]);
            assertEquals(PaymentState.valueOf(c[2]), payment(r, 1).getState());
        }
    }
}

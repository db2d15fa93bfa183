/*
 * Runs each GXNX_CMP service on a text request. Its key=value lines set bank settings, payments
 * and properties, and the '--- reply' blocks after them are handed back in order as answers to the
 * messages the service sends. Every bank call is preceded by a sign call, so sent alternates sign
 * strings and bank messages. The tests check both kinds of message, together with the balances,
 * records or states parsed from the replies.
 */
package kd.ebg.aqap.banks.gxnx.cmp;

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

/** Each registered service of GXNX_CMP, run the platform's way: the sign server answers first, then the bank. */
class GxnxCmpServicesTest {
    /**
     * Payment services are named by full class name under this prefix. The balance, detail, salary
     * and pretreatment services are named by simple name.
     */
    private static final String PKG = "kd.ebg.aqap.banks.gxnx.cmp.services.payment.";
    /**
     * A sign reply with result 0 and signature SIG1, which bank messages are expected to carry as
     * signData.
     */
    private static final String SIGNED = "--- reply\n<msg><head><result>0</result><title>ok</title></head><body><sign>SIG1</sign></body></msg>\n";
    /**
     * One payment of 12.30 in batch B1 with detail D1, with customer and group numbers as bank
     * settings. Other tests append lines to it or replace its fields.
     */
    private static final String PAYMENT = "bank.custom_no=C001\nbank.group_no=G01\n"
            + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313100000013\npayment.1.incomeBankName=Other\n"
            + "payment.1.amount=12.30\npayment.1.urgent=false\npayment.1.explanation=rent\n"
            + "payment.1.submitSuccessTime=2026-12-01 09:00:00\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("GXNX_CMP", service, Request.parse(request));
    }

    /**
     * A sign reply followed by a bank reply of the form code|message#XML, so one call here answers
     * one sign call and one bank call.
     */
    private static String bank(String head, String opRep) {
        return SIGNED + "--- reply\n" + head + "#<QLBankData><opRep>" + opRep + "</opRep></QLBankData>\n";
    }

    /**
     * Takes serial numbers and state codes in pairs and builds one opResult per pair, with sttInfo
     * set to m plus the code. For example, states("D2", "2", "D1", "0") gives D2 in state 2 and D1
     * in state 0. An odd number of arguments throws on the missing code.
     */
    private static String states(String... rows) {
        StringBuilder set = new StringBuilder("<opResultSet>");
        for (int i = 0; i < rows.length; i += 2) {
            set.append("<opResult><serialNo>").append(rows[i]).append("</serialNo><stt>").append(rows[i + 1])
                    .append("</stt><sttInfo>m").append(rows[i + 1]).append("</sttInfo></opResult>");
        }
        return set.append("</opResultSet>").toString();
    }

    private static PaymentState state(Result r, int i) {
        return ((PaymentInfo) r.items.get(i)).getState();
    }

    @Test
    void balanceSignsAndReadsTheBalances() throws Exception {
        Result r = run("BalanceImpl", "bank.custom_no=C001\naccount=A1 CNY\n" + bank("0000|ok",
                "<opResult><balance>1200.50</balance><balanceAvailable>1100</balanceAvailable><currencyTyp>CNY</currencyTyp></opResult>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1200.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1100"), b.getAvailableBalance());
        // The sign server gets customer number, account and 6100 joined by bars. The bank message
        // starts with CBE002|# and carries SIG1 from the sign reply.
        assertEquals("C001|A1|6100", r.sent.get(0));
        assertTrue(r.sent.get(1).startsWith("CBE002|#") && r.sent.get(1).contains("<signData>SIG1</signData>"));
    }

    @Test
    void balanceRaisesTheBanksErrorAndTheSignServersRefusal() throws Exception {
        // A bank head other than 0000, with no XML after it, becomes an error carrying both the
        // code and the text.
        Result bankError = run("BalanceImpl", "account=A1 CNY\n" + SIGNED + "--- reply\nE101|no such account#\n");
        assertTrue(bankError.error.getMessage().contains("E101") && bankError.error.getMessage().contains("no such account"));
        // A sign reply with a non-zero result fails with its title, and the bank is never called,
        // so only the sign string was sent.
        Result signError = run("BalanceImpl", "account=A1 CNY\n--- reply\n<msg><head><result>9</result><title>key locked</title></head></msg>\n");
        assertTrue(signError.error.getMessage().contains("key locked"));
        assertEquals(1, signError.sent.size());
    }

    @Test
    void detailReadsLinesAndTurnsPagesUntilTheTotal() throws Exception {
        String row = "<opResult><transferDate>20261201</transferDate><transferTime>101112</transferTime><hostSeqNb>H%d</hostSeqNb>"
                + "<oppositeAccount>O1</oppositeAccount><cdFlag>%s</cdFlag><payAmount>%d</payAmount><balance>9</balance></opResult>";
        // The first page holds 20 debit rows whose payAmount equals the row number, but the
        // reported total is 21. A second page is therefore asked, and it holds one credit row of
        // 7.
        StringBuilder first = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            first.append(String.format(row, i, "D", i));
        }
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + bank("0000|ok", "<opResult><turnPageTotalNum>21</turnPageTotalNum></opResult><opResultSet>" + first + "</opResultSet>")
                + bank("0000|ok", "<opResult><turnPageTotalNum>21</turnPageTotalNum></opResult><opResultSet>" + String.format(row, 21, "C", 7) + "</opResultSet>"));
        assertNull(r.error);
        assertEquals(21, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(20);
        assertEquals(new BigDecimal("1"), debit.getDebitAmount());
        assertEquals(new BigDecimal("7"), credit.getCreditAmount());
        assertEquals("H21", credit.getBankDetailNo());
        assertTrue(credit.getJsonMap().contains("\"hostSeqNb\":\"H21\""));
        // Bank messages sit at indexes 1 and 3 because each page is signed first. The second page
        // starts at position 21, one past the 20 rows already read.
        assertTrue(r.sent.get(1).contains("<turnPageBgnPos>1</turnPageBgnPos>"));
        assertTrue(r.sent.get(3).contains("<turnPageBgnPos>21</turnPageBgnPos>"));
    }

    @Test
    void samebankPayIsSubmitted() throws Exception {
        Result r = run(PKG + "samebank.PayImpl", PAYMENT + bank("0000|accepted", ""));
        assertEquals(PaymentState.SUBMITED, state(r, 0));
        // The sign string joins payer account, payer name, payee account, payee name and amount;
        // the amount keeps its scale as 12.30.
        assertEquals("A1|Payer|R1|Receiver|12.30", r.sent.get(0));
        assertTrue(r.sent.get(1).startsWith("CBE003|#") && r.sent.get(1).contains("<serialNo>D1</serialNo>"));
    }

    @Test
    void diffbankPayRejectedByTheBankIsLeftUnknown() throws Exception {
        // A refusal in the head leaves the payment UNKNOWN, not FAIL, with the head's text as bank
        // message. The cross-bank message names the payee's bank by incomeCnaps.
        Result r = run(PKG + "diffbank.PayImpl", PAYMENT + SIGNED + "--- reply\nE101|account frozen#\n");
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("account frozen", p.getBankMsg());
        assertTrue(r.sent.get(1).startsWith("CBE004|#") && r.sent.get(1).contains("<recBankCode>313100000013</recBankCode>"));
    }

    @Test
    void queryPayMapsTheBanksStates() throws Exception {
        // State 0 maps to SUCCESS, 1 to FAIL, 2 to SUBMITED, and 7 to UNKNOWN. The query's end
        // date is the day after the submit time, in yyyyMMdd form.
        Result r = run(PKG + "querypay.QueryPayImpl", PAYMENT + bank("0000|ok", states("D1", "0")));
        assertEquals(PaymentState.SUCCESS, state(r, 0));
        assertTrue(r.sent.get(1).startsWith("CBE005|#") && r.sent.get(1).contains("<endDate>20261202</endDate>"));
        assertEquals(PaymentState.FAIL, state(run(PKG + "querypay.QueryPayImpl", PAYMENT + bank("0000|ok", states("D1", "1"))), 0));
        assertEquals(PaymentState.SUBMITED, state(run(PKG + "querypay.QueryPayImpl", PAYMENT + bank("0000|ok", states("D1", "2"))), 0));
        assertEquals(PaymentState.UNKNOWN, state(run(PKG + "querypay.QueryPayImpl", PAYMENT + bank("0000|ok", states("D1", "7"))), 0));
    }

    @Test
    void queryPayLeavesUnknownWhatTheBankDoesNotName() throws Exception {
        // A result for another serial number leaves D1 UNKNOWN. A bank head error does the same
        // and raises no exception.
        assertEquals(PaymentState.UNKNOWN, state(run(PKG + "querypay.QueryPayImpl", PAYMENT + bank("0000|ok", states("OTHER", "0"))), 0));
        assertEquals(PaymentState.UNKNOWN, state(run(PKG + "querypay.QueryPayImpl", PAYMENT + SIGNED + "--- reply\nE900|busy#\n"), 0));
    }

    @Test
    void subAccountPayCarriesTheGroup() throws Exception {
        // The sub-account payment uses CBE013 and carries bank.group_no as groupId.
        Result r = run(PKG + "sub.PayImpl", PAYMENT + bank("0000|ok", ""));
        assertEquals(PaymentState.SUBMITED, state(r, 0));
        assertTrue(r.sent.get(1).startsWith("CBE013|#") && r.sent.get(1).contains("<groupId>G01</groupId>")
                && r.sent.get(1).contains("<recBankType>1</recBankType>"));
    }

    @Test
    void subAccountQueryReadsTheState() throws Exception {
        Result r = run(PKG + "sub.QueryPayImpl", PAYMENT + bank("0000|ok", states("D1", "1")));
        assertEquals(PaymentState.FAIL, state(r, 0));
        assertEquals("A1|CNY|G01", r.sent.get(0));
        assertTrue(r.sent.get(1).startsWith("CBE016|#"));
    }

    /**
     * Payment 1 is retyped as salary, and payment 2 of 0.20 is added to the same batch B1.
     */
    private static final String SALARY = PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")
            + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\npayment.2.accNo=A1\npayment.2.incomeAccNo=R2\n"
            + "payment.2.incomeAccName=Worker\npayment.2.amount=0.20\npayment.2.explanation=wage\n"
            + "payment.2.submitSuccessTime=2026-12-01 09:00:00\n";

    @Test
    void salaryIsSentAsOneBatchWithTheAgreement() throws Exception {
        Result r = run("SalaryPayImpl", SALARY + "property.GXNX_CMP_SALARY_BUS_CODE@A1=P001\nproperty.GXNX_CMP_SALARY_BUS_NAME@A1=Payroll\n"
                + bank("0000|ok", ""));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), List.of(state(r, 0), state(r, 1)));
        // The sign string is account, batch total and count: 12.30 plus 0.20 gives 12.50, across
        // two payments.
        assertEquals("A1|12.50|2", r.sent.get(0));
        assertTrue(r.sent.get(1).contains("<proNo>P001</proNo>") && r.sent.get(1).contains("<totalAmt>12.50</totalAmt>"));
    }

    @Test
    void salaryWithoutAnAgreementIsNotSent() throws Exception {
        // Without the agreement properties the service fails on the agreement number before
        // anything is sent.
        Result r = run("SalaryPayImpl", SALARY);
        assertTrue(r.error.getMessage().contains("代发协议编号"));
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void salaryQuerySetsEachPaymentsState() throws Exception {
        // Results are matched by serial number, not by position. The reply lists D2 first, yet D1
        // gets SUCCESS from code 0 and D2 stays SUBMITED from code 2.
        Result r = run("QuerySalaryPayImpl", SALARY + bank("0000|ok", states("D2", "2", "D1", "0")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.SUBMITED), List.of(state(r, 0), state(r, 1)));
        assertEquals("B1|6100", r.sent.get(0));
    }

    @Test
    void pretreatmentRoutesSubAccountsSalaryAndPayments() throws Exception {
        // Payments are routed as follows: sameBank=true goes to the same-bank class and a payment
        // without it goes to the cross-bank class. A salary payment goes to the salary class, and
        // a payment from an account flagged GXNX_CMP_IS_SUB_ACNT goes to the sub-account class,
        // all in payment order.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay\npayment.2.accNo=A1\npayment.3.subBizType=pay_for_salary\npayment.3.accNo=A1\n"
                + "payment.4.subBizType=pay\npayment.4.accNo=A2\nproperty.GXNX_CMP_IS_SUB_ACNT@A2=true\n");
        assertEquals(List.of(PKG + "samebank.PayImpl", PKG + "diffbank.PayImpl", PKG + "salary.SalaryPayImpl", PKG + "sub.PayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName()).collect(Collectors.toList()));
        // A capital-allocation payment is refused with a message naming its business type.
        Result other = run("PretreatmentImpl", "payment.1.subBizType=pay_for_capital_allocation\npayment.1.accNo=A1\n");
        assertTrue(other.error.getMessage().contains("pay_for_capital_allocation"));
    }
}

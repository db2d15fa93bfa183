/*
 * Runs each JSB_CMP service through ServiceRunner against canned replies and checks the items,
 * errors and sent messages. reply puts twelve zeros before the ap XML, and Parser.parseRecvMsg
 * drops them by position without reading the length. OK is a success head, LOGIN the login
 * parameters, and PAYMENT the one payment shared by the pay and query tests. Bank errors surface
 * as succ_flag, "_" and ret_code, for example "1_E102", together with ret_info and any ext_info.
 * The detail tests use row to build pages and check paging, numbering and how paging ends.
 */
package kd.ebg.aqap.banks.jsb.cmp.service;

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

/** Each registered service of JSB_CMP, run the platform's way against the front-end stand-in. */
class JsbCmpServicesTest {
    /**
     * Parser.parser joins these into the success code "0_0000".
     */
    private static final String OK = "<succ_flag>0</succ_flag><ret_code>0000</ret_code><ret_info>ok</ret_info>";
    /**
     * Login parameters that each request's head repeats as cms_corp_no, user_no and org_code.
     */
    private static final String LOGIN = "bank.cms_corp_no=C01\nbank.user_no=U01\nbank.org_code=O01\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("JSB_CMP", service, Request.parse(request));
    }

    /** A reply in the bank's frame: ten length digits, "00", then the XML. */
    private static String reply(String head, String body) {
        // Parser.parseRecvMsg never checks the zeros; it cuts the first 12 characters by position.
        return "--- reply\n000000000000<ap><head>" + head + "</head><body>" + body + "</body></ap>\n";
    }

    /**
     * Asserting no error first makes a failed run show its error here, rather than an index or
     * cast failure.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceReadsBookAndAvailableBalance() throws Exception {
        Result r = run("TodayBalanceImpl", LOGIN + "account=A1 CNY\n"
                + reply(OK, "<dto><bookBal>1000.50</bookBal><avaliableBal>900.25</avaliableBal><frzBal>1</frzBal></dto>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1000.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("900.25"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // The first ten digits of the sent frame must equal its length minus those ten; for
        // example, a 300-character frame starts with 0000000290.
        assertTrue(sent.matches("\\d{10}00<ap>.*") && Integer.parseInt(sent.substring(0, 10)) == sent.length() - 10);
        assertTrue(sent.contains("<tr_code>00003020101A0008</tr_code><cms_corp_no>C01</cms_corp_no><user_no>U01</user_no><org_code>O01</org_code>"));
        assertTrue(sent.contains("<acctNo>A1</acctNo><currency>CNY</currency>"));
    }

    @Test
    void balanceOfAnAggregatorAccountTakesTheAvailableBalanceFromItsOwnQuery() throws Exception {
        // acc_no_type aggregators on G1 triggers a second query, code 00003040204A3002, with Start
        // 1 and Size 1. Its upDepositBal 4321.09 replaces the zero avaliableBal, while bookBal
        // 5000 stays the current balance.
        Result r = run("TodayBalanceImpl", "account=G1 CNY\nproperty.acc_no_type@G1=aggregators\n"
                + reply(OK, "<dto><bookBal>5000</bookBal><avaliableBal>0</avaliableBal></dto>")
                + reply(OK, "<array><dto><upDepositBal>4321.09</upDepositBal></dto></array>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("5000"), b.getCurrentBalance());
        assertEquals(new BigDecimal("4321.09"), b.getAvailableBalance());
        assertTrue(r.sent.get(1).contains("<tr_code>00003040204A3002</tr_code>") && r.sent.get(1).contains("<Start>1</Start><Size>1</Size>"));
    }

    @Test
    void balanceRaisesTheBanksCodeAndMessages() throws Exception {
        // When ext_info is present, the message carries both ret_info and ext_info, and the code
        // is "1_E102".
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n"
                + reply("<succ_flag>1</succ_flag><ret_code>E102</ret_code><ret_info>no account</ret_info><ext_info>check it</ext_info>", ""));
        String message = r.error.getMessage();
        assertTrue(message.contains("1_E102") && message.contains("no account") && message.contains("check it"), message);
    }

    /**
     * Builds detail record n with amount n.00, host serial Hn, balance 100 plus n and opposite
     * account On; flag D marks a debit and C a credit.
     */
    private static String row(int n, String flag) {
        return "<dto><currency>CNY</currency><oppAcctNo>O" + n + "</oppAcctNo><trDate>20261201</trDate><trTime>091500</trTime>"
                + "<hostSerialNo>H" + n + "</hostSerialNo><amt>" + n + ".00</amt><drcrFlag>" + flag + "</drcrFlag><balance>" + (100 + n) + "</balance></dto>";
    }

    @Test
    void detailPagesByTenFromRecordOneUntilTheTotalIsReached() throws Exception {
        // Ten records alternating D and C fill the first page of size 10. TotRcrdCnt 11 calls for
        // one more, so the second request starts at record 11.
        StringBuilder page1 = new StringBuilder();
        for (int n = 1; n <= 10; n++) {
            page1.append(row(n, n % 2 == 0 ? "C" : "D"));
        }
        Result r = run("DetailImpl", LOGIN + "account=A1 CNY\nacnt.accName=Alpha\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<TotRcrdCnt>11</TotRcrdCnt><array>" + page1 + "</array>")
                + reply(OK, "<TotRcrdCnt>11</TotRcrdCnt><array>" + row(11, "C") + "</array>"));
        assertNull(r.error);
        assertEquals(11, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo last = (DetailInfo) r.items.get(10);
        assertEquals(new BigDecimal("1.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("11.00"), last.getCreditAmount());
        assertEquals("H11", last.getBankDetailNo());
        // trDate 20261201 with trTime 091500 gives 2026-12-01T09:15; the seconds are zero, so
        // toString drops them.
        assertEquals("2026-12-01T09:15", last.getTransTime().toString());
        assertEquals(2, r.sent.size());
        assertTrue(r.sent.get(0).contains("<startDate>20261201</startDate><endDate>20261202</endDate><start>1</start><size>10</size>"));
        assertTrue(r.sent.get(1).contains("<start>11</start>"));
    }

    @Test
    void detailNumbersRepeatedReceiptsAndEndsOnAnEmptyPageOrTheBanksError() throws Exception {
        // Two identical rows get receipt numbers told apart by a "-0001" suffix on the second. The
        // empty second page ends paging before TotRcrdCnt 12 is reached, so exactly two requests
        // are sent.
        Result r = run("DetailImpl", "account=A1 CNY\nacnt.accName=Alpha\n"
                + reply(OK, "<TotRcrdCnt>12</TotRcrdCnt><array>" + row(1, "C") + row(1, "C") + "</array>")
                + reply(OK, "<TotRcrdCnt>12</TotRcrdCnt><array></array>"));
        String first = ((DetailInfo) r.items.get(0)).getReceiptNo();
        assertEquals(first + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        assertEquals(2, r.sent.size());
        // A failing head stops after the first request and raises "1_E200" with the ret_info text.
        Result error = run("DetailImpl", "account=A1 CNY\nacnt.accName=Alpha\n"
                + reply("<succ_flag>1</succ_flag><ret_code>E200</ret_code><ret_info>bad date</ret_info>", ""));
        assertTrue(error.error.getMessage().contains("1_E200") && error.error.getMessage().contains("bad date"));
        assertEquals(1, error.sent.size());
    }

    /**
     * bankBatchSeqID B1 is sent as req_no and as the query's reqSerialNo, and bankDetailSeqID D1
     * as voucherNo. The date part of submitSuccessTime gives the query's reqDate, 20261201.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.currency=CNY\npayment.1.accNo=A1\npayment.1.accName=Alpha\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.amount=1234.56\npayment.1.explanation=goods\n"
            + "payment.1.submitSuccessTime=2026-12-01 10:20:30\n";

    @Test
    void sameBankPaymentIsSubmittedUnderItsBatchSerial() throws Exception {
        Result r = run("SameBankPayImpl", PAYMENT + "payment.1.sameBank=true\n" + reply(OK, ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>00003020104B0210</tr_code>") && sent.contains("<req_no>B1</req_no>"));
        assertTrue(sent.contains("<payAcctNo>A1</payAcctNo><payAcctName>Alpha</payAcctName><amt>1234.56</amt><voucherType /><voucherNo>D1</voucherNo>"));
    }

    @Test
    void otherBankPaymentTheBankRefusesIsLeftUnknown() throws Exception {
        // An urgent other-bank payment sends bankFlag 2, urgentFlag 1 and the payee's clearing
        // number as rcvBankNo. A refusing head leaves it UNKNOWN with bank status "1_E300".
        Result r = run("OtherBankPayImpl", PAYMENT + "payment.1.sameBank=false\npayment.1.urgent=true\npayment.1.incomeCnaps=102100099996\n"
                + reply("<succ_flag>1</succ_flag><ret_code>E300</ret_code><ret_info>busy</ret_info>", ""));
        PaymentInfo p = payment(r);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("1_E300", p.getBankStatus());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>00003020104B0211</tr_code>") && sent.contains("<req_no>B1</req_no>"));
        assertTrue(sent.contains("<bankFlag>2</bankFlag><urgentFlag>1</urgentFlag><rcvBankNo>102100099996</rcvBankNo>"));
    }

    /**
     * The body always holds busiStat 2; only jnlStat varies between calls.
     */
    private static Result query(String service, String head, String jnlStat) throws Exception {
        return run(service, PAYMENT + reply(head, "<busiStat>2</busiStat><jnlStat>" + jnlStat + "</jnlStat><jnlMsg>m</jnlMsg>"));
    }

    @Test
    void sameBankQueryMapsTheJournalState() throws Exception {
        // jnlStat S maps to SUCCESS, F to FAIL and W to SUBMITED; anything else, such as X, gives
        // UNKNOWN.
        Result success = query("SameBankQueryPayImpl", OK, "S");
        assertEquals(PaymentState.SUCCESS, payment(success).getState());
        assertTrue(success.sent.get(0).contains("<tr_code>00003020104A0239</tr_code>")
                && success.sent.get(0).contains("<reqDate>20261201</reqDate><reqSerialNo>B1</reqSerialNo>"));
        assertEquals(PaymentState.FAIL, payment(query("SameBankQueryPayImpl", OK, "F")).getState());
        assertEquals(PaymentState.SUBMITED, payment(query("SameBankQueryPayImpl", OK, "W")).getState());
        assertEquals(PaymentState.UNKNOWN, payment(query("SameBankQueryPayImpl", OK, "X")).getState());
    }

    @Test
    void otherBankQueryFailsPaymentsOnlyOnTheJournalNotOnAFailedQuery() throws Exception {
        assertEquals(PaymentState.FAIL, payment(query("OtherBankQueryPayImpl", OK, "F")).getState());
        // A refusing head keeps the payment UNKNOWN even though the body says jnlStat F, so only a
        // successful query can fail a payment.
        Result refused = query("OtherBankQueryPayImpl", "<succ_flag>1</succ_flag><ret_code>E9</ret_code><ret_info>x</ret_info>", "F");
        assertEquals(PaymentState.UNKNOWN, payment(refused).getState());
        assertEquals("1_E9", payment(refused).getBankStatus());
    }

    @Test
    void pretreatmentRoutesByPayeeBankAndRejectsSalary() throws Exception {
        // sameBank picks the implementation, true for SameBankPayImpl and false for
        // OtherBankPayImpl, for both pay and pay_for_capital_allocation.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay_for_capital_allocation\npayment.2.sameBank=false\n");
        assertTrue(((PaymentInfo) r.items.get(0)).getImplClassName().endsWith("samebank.SameBankPayImpl"));
        assertTrue(((PaymentInfo) r.items.get(1)).getImplClassName().endsWith("otherbank.OtherBankPayImpl"));
        Result salary = run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\n");
        assertTrue(salary.error.getMessage().contains("pay_for_salary"));
    }
}

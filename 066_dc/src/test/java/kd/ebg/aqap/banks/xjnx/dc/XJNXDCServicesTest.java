/*
 * Drives each XJNX_DC service through ServiceRunner: balance, paged detail, cross-bank and
 * same-bank payment, payment query and pretreatment. Each "--- reply" block answers one outgoing
 * request, in order, so the count of scripted replies fixes how many exchanges a test expects.
 * Payments take two exchanges each: the pipe-joined text is signed first, then the form request
 * carrying that signature is sent. The tests check form-encoded request bodies, the PaymentState
 * mapping of each bank state code, and the bank message text.
 */
package kd.ebg.aqap.banks.xjnx.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of XJNX_DC, run the platform's way against the front-end stand-in. */
class XJNXDCServicesTest {
    /**
     * Login settings shared by every service. The user id opens each form body and leads each text
     * that is signed.
     */
    private static final String LOGIN = "bank.userId=XJ001\nbank.certificateSN=SN1\nbank.xjnx_uri=/linkbank\n";
    /**
     * The first payment of batch XB01. Its bankDetailSeqID XD01 becomes cbTransferNo in the
     * payment and tranFlowNo in the query.
     */
    private static final String PAY = LOGIN + "payment.1.bankBatchSeqID=XB01\npayment.1.bankDetailSeqID=XD01\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=2900001\npayment.1.incomeAccNo=6228000011\n"
            + "payment.1.incomeAccName=Payee\npayment.1.amount=1200.00\npayment.1.explanation=goods\n";
    /**
     * A second payment in the same batch. It is not urgent and has its own detail sequence XD02.
     */
    private static final String SECOND = "payment.2.bankBatchSeqID=XB01\npayment.2.bankDetailSeqID=XD02\npayment.2.subBizType=pay\n"
            + "payment.2.accNo=2900001\npayment.2.incomeAccNo=6228000022\npayment.2.incomeAccName=Other\npayment.2.amount=300.00\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("XJNX_DC", service, Request.parse(request));
    }

    /**
     * Wraps reply fields in the GBK ebank XML envelope that every XJNX service reads.
     */
    private static String reply(String fields) {
        return "--- reply\n<?xml version=\"1.0\" encoding=\"GBK\"?><ebank>" + fields + "</ebank>\n";
    }

    @Test
    void balanceReadsCurrentAvailableAndFrozenBalances() throws Exception {
        Result r = run("BalanceImpl", LOGIN + "account=2900001 CNY\n" + reply("<retCode>000000</retCode><currencyType>CNY</currencyType>"
                + "<balance>88000.50</balance><balanceAvailable>87000.50</balanceAvailable><balanceFreeze>1000</balanceFreeze>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("88000.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("87000.50"), b.getAvailableBalance());
        assertEquals(new BigDecimal("1000"), b.getFreezeBalance());
        // The balance request is a form body of userId, a 14-digit reqTime timestamp and
        // accountNo.
        assertTrue(r.sent.get(0).matches("userId=XJ001&reqTime=\\d{14}&accountNo=2900001"), r.sent.get(0));
    }

    @Test
    void balanceFailsOnTheBanksCodeAndOnAMissingBalance() throws Exception {
        // A non-success retCode must put both the code and the message in the error. A success
        // code with an empty balance element is refused too.
        Result code = run("BalanceImpl", LOGIN + "account=2900001 CNY\n" + reply("<retCode>E001</retCode><retMessage>no account</retMessage>"));
        assertTrue(code.error.getMessage().contains("E001") && code.error.getMessage().contains("no account"));
        Result empty = run("BalanceImpl", LOGIN + "account=2900001 CNY\n" + reply("<retCode>000000</retCode><balance></balance>"));
        assertTrue(empty.error.getMessage().contains("银行返回余额字段为空"));
    }

    @Test
    void detailAsksForTheNextPageUntilTheTotalIsCovered() throws Exception {
        // Each page reports a total of 12 records but lists none. The service still asks for page
        // 2, and with only two replies scripted it must stop after exactly two requests.
        String page = "<retCode>000000</retCode><turnPageTotalNum>12</turnPageTotalNum><list/>";
        Result r = run("TodayDetailImpl", LOGIN + "account=2900001 CNY\nstartDate=2026-12-01\nendDate=2026-12-05\n"
                + reply(page) + reply(page));
        assertNull(r.error);
        assertEquals(2, r.sent.size());
        // Dates go out in compact yyyyMMdd form, and paging starts at pageNo=1.
        assertTrue(r.sent.get(0).endsWith("&accountNo=2900001&beginDate=20261201&endDate=20261205&pageNo=1"));
        assertTrue(r.sent.get(1).endsWith("&pageNo=2"));
    }

    @Test
    void detailTakesNoRecordsAsEmptyAndFailsOnOtherCodes() throws Exception {
        // DPS942 means no records and gives an empty result. Any other non-success code becomes an
        // error carrying the bank's message.
        Result none = run("TodayDetailImpl", LOGIN + "account=2900001 CNY\n" + reply("<retCode>DPS942</retCode><retMessage>no records</retMessage>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        Result failed = run("TodayDetailImpl", LOGIN + "account=2900001 CNY\n" + reply("<retCode>E9</retCode><retMessage>date out of range</retMessage>"));
        assertTrue(failed.error.getMessage().contains("date out of range"));
    }

    /**
     * The reply to the signing exchange, which is the signature text itself. It comes back as
     * signData in the request that follows.
     */
    private static final String SIGNED = "--- reply\nSIGNED-XD01\n";

    /**
     * Runs one urgent cross-bank payment against the given reply fields and returns its single
     * result.
     */
    private static PaymentInfo cross(String fields) throws Exception {
        Result r = run("CrossPaymentImpl", PAY + "payment.1.urgent=true\n" + SIGNED + reply(fields));
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void crossBankPaymentIsSignedThenSent() throws Exception {
        // There are two payments with two exchanges each, so sent holds sign XD01, send XD01, sign
        // XD02, send XD02. State 20 maps to SUBMITED and state 21 to FAIL.
        Result r = run("CrossPaymentImpl", PAY + "payment.1.urgent=true\n" + SECOND + SIGNED
                + reply("<retCode>000000</retCode><tranFlowState>20</tranFlowState><chargeFee>5.50</chargeFee>")
                + "--- reply\nSIGNED-XD02\n" + reply("<retCode>000000</retCode><tranFlowState>21</tranFlowState>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertTrue(p.getBankMsg().contains("5.50"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals(4, r.sent.size());
        // The signed text is userId|payer account|payee account|amount|detail sequence.
        assertEquals("XJ001|2900001|6228000022|300.00|XD02", r.sent.get(2));
        assertTrue(r.sent.get(3).endsWith("&cbTransferNo=XD02&remitType=0&signData=SIGNED-XD02"), r.sent.get(3));
        assertEquals("XJ001|2900001|6228000011|1200.00|XD01", r.sent.get(0));
        // The urgent payment goes with remitType=1 and the other with remitType=0. Neither payment
        // is individual, so both carry paybookAccType=2.
        assertTrue(r.sent.get(1).endsWith("&payAccount=2900001&recAccount=6228000011&recAccountName=Payee&paybookAccType=2"
                + "&payAmount=1200.00&remark=goods&payUse=goods&cbTransferNo=XD01&remitType=1&signData=SIGNED-XD01"), r.sent.get(1));
    }

    @Test
    void transferStatesOfThePaymentReply() throws Exception {
        // In a payment reply, 21 is FAIL, 10 is SUBMITED and an unlisted code such as 99 is
        // UNKNOWN. A non-success retCode gives UNKNOWN, with the bank message set to "code
        // message".
        assertEquals(PaymentState.FAIL, cross("<retCode>000000</retCode><tranFlowState>21</tranFlowState>").getState());
        assertEquals(PaymentState.UNKNOWN, cross("<retCode>000000</retCode><tranFlowState>99</tranFlowState>").getState());
        assertEquals(PaymentState.SUBMITED, cross("<retCode>000000</retCode><tranFlowState>10</tranFlowState>").getState());
        PaymentInfo refused = cross("<retCode>E00012</retCode><errMsg>bad signature</errMsg>");
        assertEquals(PaymentState.UNKNOWN, refused.getState());
        assertEquals("E00012 bad signature", refused.getBankMsg());
    }

    @Test
    void sameBankPaymentNamesAPersonsAccountAndNoRemitType() throws Exception {
        // The same-bank service marks an individual payee with paybookAccType=1 and, unlike the
        // cross-bank service, sends no remitType.
        Result r = run("InnerPaymentImpl", PAY + "payment.1.individual=true\n" + SECOND + SIGNED
                + reply("<retCode>000000</retCode><tranFlowState>20</tranFlowState>")
                + "--- reply\nSIGNED-XD02\n" + reply("<retCode>000000</retCode><tranFlowState>21</tranFlowState>"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals(4, r.sent.size());
        assertTrue(r.sent.get(3).contains("&paybookAccType=2&") && r.sent.get(3).endsWith("&cbTransferNo=XD02&signData=SIGNED-XD02"), r.sent.get(3));
        assertEquals("XJ001|2900001|6228000011|1200.00|XD01", r.sent.get(0));
        assertTrue(r.sent.get(1).contains("&paybookAccType=1&") && !r.sent.get(1).contains("remitType"));
    }

    /**
     * Queries the first payment alone. The request names it by its detail sequence as tranFlowNo.
     */
    private static PaymentInfo query(String fields) throws Exception {
        Result r = run("QueryPaymentImpl", PAY + reply(fields));
        assertTrue(r.sent.get(0).matches("userId=XJ001&reqTime=\\d{14}&tranFlowNo=XD01"), r.sent.get(0));
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        // In a query reply, 21 is FAIL with the bank message set to errorCode_errorMsg. State 20
        // is SUCCESS here, whereas the payment reply maps 20 to SUBMITED.
        Result r = run("QueryPaymentImpl", PAY + SECOND + reply("<retCode>000000</retCode><tranFlowState>21</tranFlowState><errorCode>P101</errorCode>"
                + "<errorMsg>closed</errorMsg>") + reply("<retCode>000000</retCode><tranFlowState>20</tranFlowState>"));
        PaymentInfo failed = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("P101_closed", failed.getBankMsg());
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(1)).getState());
        assertEquals(2, r.sent.size());
        assertTrue(r.sent.get(1).endsWith("&tranFlowNo=XD02"), r.sent.get(1));
        // 50 stays SUBMITED, 30 maps to UNKNOWN, and a failed retCode leaves the payment UNKNOWN
        // instead of failing it.
        assertEquals(PaymentState.SUBMITED, query("<retCode>000000</retCode><tranFlowState>50</tranFlowState>").getState());
        assertEquals(PaymentState.UNKNOWN, query("<retCode>000000</retCode><tranFlowState>30</tranFlowState>").getState());
        assertEquals(PaymentState.UNKNOWN, query("<retCode>E1</retCode><errMsg>busy</errMsg>").getState());
    }

    @Test
    void pretreatmentRoutesByBank() throws Exception {
        // The second payment gives only a detail sequence and a sameBank flag. Pretreatment picks
        // the implementation class from sameBank alone.
        Result r = run("PretreatImpl", PAY + "payment.1.sameBank=true\npayment.2.bankDetailSeqID=XD02\npayment.2.sameBank=false\n");
        assertEquals(List.of("kd.ebg.aqap.banks.xjnx.dc.service.payment.inner.InnerPaymentImpl",
                        "kd.ebg.aqap.banks.xjnx.dc.service.payment.cross.CrossPaymentImpl"),
                List.of(((PaymentInfo) r.items.get(0)).getImplClassName(), ((PaymentInfo) r.items.get(1)).getImplClassName()));
    }
}

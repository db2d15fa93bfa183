/*
 * Runs each CCB_ECNY service through ServiceRunner with one payment and scripted TX replies, and
 * checks the state set on the payment and the text sent. PAYMENT carries the login fields and a
 * single payment of subtype pay. The three payment classes are addressed by full name under PKG,
 * while the query and pretreatment are addressed by simple name. The cases cover the header built
 * from the login, each payment type's code and fields, the query's state mapping and error, and
 * pretreatment routing.
 */
package kd.ebg.aqap.banks.ccb.ecny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of CCB_ECNY, run the platform's way against the front-end stand-in. */
class CcbEcnyServicesTest {
    private static final String PKG = "kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.";
    /**
     * The bank.* lines fill the login parameters that the header copies into CUST_ID, USER_ID and
     * PASSWORD.
     */
    private static final String PAYMENT = "bank.custID=C01\nbank.userID=U1\nbank.password=pw\n"
            + "payment.1.bankBatchSeqID=S1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=W1\npayment.1.accName=Payer\npayment.1.incomeAccNo=W2\npayment.1.incomeAccName=Payee\n"
            + "payment.1.amount=12.30\npayment.1.explanation=goods\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CCB_ECNY", service, Request.parse(request));
    }

    private static String reply(String code, String txInfo) {
        // A null code leaves out RETURN_CODE entirely; txInfo is placed inside TX_INFO as given.
        return "--- reply\n<TX><REQUEST_SN>S1</REQUEST_SN>" + (code == null ? "" : "<RETURN_CODE>" + code + "</RETURN_CODE>")
                + "<RETURN_MSG>m</RETURN_MSG><TX_INFO>" + txInfo + "</TX_INFO></TX>\n";
    }

    /**
     * Fails the test on any service error before it returns the first payment.
     */
    private static PaymentInfo payment(Result r) {
        assertNull(r.error);
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void transferIsSubmittedUnderTheLoginsCustomer() throws Exception {
        Result r = run(PKG + "etoe.PaymentImpl", PAYMENT + reply("000000", ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        String sent = r.sent.get(0);
        // The header fields are checked in the order sent, and the transfer uses NWXM05.
        assertTrue(sent.contains("<REQUEST_SN>S1</REQUEST_SN><CUST_ID>C01</CUST_ID><USER_ID>U1</USER_ID><PASSWORD>pw</PASSWORD><TX_CODE>NWXM05</TX_CODE>"));
        assertTrue(sent.contains("<Wlt_ID>W1</Wlt_ID>") && sent.contains("<In_Wlt_ID>W2</In_Wlt_ID><In_Cst_AccNo_Nm>Payee</In_Cst_AccNo_Nm><TxnAmt>12.30</TxnAmt>"));
    }

    @Test
    void withdrawalNotTakenByTheBankIsUnknown() throws Exception {
        // A code other than 000000 on a payment is not a failure: the state becomes unknown and
        // the code is kept as the bank status.
        Result r = run(PKG + "withdrawal.PaymentImpl", PAYMENT + reply("YBLA0012", ""));
        PaymentInfo p = payment(r);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("YBLA0012", p.getBankStatus());
        // For a withdrawal the payee account goes into Cst_AccNo, ahead of the payer's wallet.
        assertTrue(r.sent.get(0).contains("<TX_CODE>NWXM04</TX_CODE>") && r.sent.get(0).contains("<Cst_AccNo>W2</Cst_AccNo><Wlt_ID>W1</Wlt_ID>"));
    }

    @Test
    void rechargeSendsThePayersNameAsTheOthersSide() throws Exception {
        Result r = run(PKG + "recharge.PaymentImpl", PAYMENT + reply("000000", ""));
        assertEquals(PaymentState.SUBMITED, payment(r).getState());
        // The recharge message puts the payer's own name in RcvPymtPs_AccNm.
        assertTrue(r.sent.get(0).contains("<TX_CODE>NWXM03</TX_CODE>") && r.sent.get(0).contains("<RcvPymtPs_AccNm>Payer</RcvPymtPs_AccNm>"));
    }

    private static PaymentState query(String state) throws Exception {
        // Each call runs a fresh query whose reply sets only Txn_StCd.
        return payment(run("QueryPaymentImpl", PAYMENT + reply("000000", "<Txn_StCd>" + state + "</Txn_StCd>"))).getState();
    }

    @Test
    void queryAsksForThePaymentsJournalAndMapsTheStates() throws Exception {
        Result r = run("QueryPaymentImpl", PAYMENT + reply("000000", "<Txn_StCd>00</Txn_StCd><Txn_Rslt_Dsc>done</Txn_Rslt_Dsc>"));
        assertEquals("done", payment(r).getBankMsg());
        assertEquals(PaymentState.SUCCESS, payment(r).getState());
        // The journal number queried is the payment's bankBatchSeqID, S1.
        assertTrue(r.sent.get(0).contains("<TX_CODE>NWXM06</TX_CODE>") && r.sent.get(0).contains("<Bsn_Jrnl_No>S1</Bsn_Jrnl_No>"));
        assertEquals(PaymentState.FAIL, query("01"));
        assertEquals(PaymentState.SUBMITED, query("02"));
        assertEquals(PaymentState.UNKNOWN, query("09"));
    }

    @Test
    void queryRaisesTheBanksError() throws Exception {
        Result r = run("QueryPaymentImpl", PAYMENT + reply("E1", ""));
        assertTrue(r.error.getMessage().contains("E1"));
    }

    @Test
    void pretreatmentRoutesEachSubtypeAndRejectsOthers() throws Exception {
        // Payments 2 and 3 are given only a subBizType, and the items come back in payment order.
        Result r = run("PretreatmentImpl", PAYMENT + "payment.2.subBizType=withdrawal\npayment.3.subBizType=recharge\n");
        assertEquals(PKG + "etoe.PaymentImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        assertEquals(PKG + "withdrawal.PaymentImpl", ((PaymentInfo) r.items.get(1)).getImplClassName());
        assertEquals(PKG + "recharge.PaymentImpl", ((PaymentInfo) r.items.get(2)).getImplClassName());
        // An unsupported subBizType such as salary fails the whole pretreatment.
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=salary\n")).error.getMessage().contains("error ecny pay"));
    }
}

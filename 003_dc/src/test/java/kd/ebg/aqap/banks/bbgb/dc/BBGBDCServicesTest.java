/*
 * Runs each BBGB_DC service through ServiceRunner, feeding the four replies of every exchange from
 * the box and exchange helpers. box wraps a security-box reply with result 0, ok wraps data in an
 * inner JSON whose ec 0 counts as success, and state runs one payment service and returns the
 * state mapped from a given orderState. The tests check both the sequence of sent messages and the
 * balance, statement and payment results read from the opened data.
 */
package kd.ebg.aqap.banks.bbgb.dc;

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

/**
 * Each registered service of BBGB_DC, run the platform's way against the front-end stand-in. Every
 * exchange is four replies: the security box's signature, its envelope, the bank's reply and the
 * opened envelope of the bank's data.
 */
class BBGBDCServicesTest {
    /**
     * Login settings: custom_no appears as customerId and as the start of payment serials, and
     * bank_public_sn appears as the bank certificate serial.
     */
    private static final String LOGIN = "bank.custom_no=C01\nbank.user_id=U01\nbank.custom_sn=CSN\nbank.bank_public_sn=BSN\n";
    private static final String ACCOUNT = LOGIN + "account=A1 CNY\n";
    /**
     * One payment from A1 to R1 for 12.30 with the explanation rent, under batch B1.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.amount=12.30\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.explanation=rent\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BBGB_DC", service, Request.parse(request));
    }

    private static String box(String body) {
        return "--- reply\n<msg><head><result>0</result></head><body>" + body + "</body></msg>\n";
    }

    /** The replies of one exchange whose opened data is that JSON. */
    private static String exchange(String data) {
        return box("<sign>S</sign>") + box("<data>E</data>") + "--- reply\n{\"sys_code\":\"0\",\"data\":\"X\"}\n"
                + box("<sic>" + data + "</sic>");
    }

    private static String ok(String data) {
        return exchange("{\"ec\":\"0\",\"data\":" + data + "}");
    }

    private static PaymentState state(String service, String request, String orderState) throws Exception {
        Result r = run(service, request + ok("{\"orderState\":\"" + orderState + "\",\"orderMessage\":\"m\"}"));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void balanceReadsTheOpenedData() throws Exception {
        Result r = run("BalanceImpl", ACCOUNT + ok("{\"currencyType\":\"CNY\",\"balance\":\"10.50\",\"balanceAvailable\":\"9\"}"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        assertTrue(r.sent.get(0).contains("\"accountNo\":\"A1\"") && r.sent.get(0).contains("\"customerId\":\"C01\""));
        // The first two sends, for signing and for the envelope, carry the same plain request.
        assertEquals(r.sent.get(0), r.sent.get(1));
        // The third send is the bank request built from the box's signature S, the ciphertext E
        // and the bank certificate serial.
        assertEquals("{\"signData\":\"S\",\"ciphertext\":\"E\",\"bankCertSN\":\"BSN\"}", r.sent.get(2));
        // The fourth send passes the bank's data field X back to the box to be opened.
        assertEquals("X", r.sent.get(3));
    }

    @Test
    void theBanksOuterAndInnerErrorsAndAFailedSignatureAreRaised() throws Exception {
        Result outer = run("BalanceImpl", ACCOUNT + box("<sign>S</sign>") + box("<data>E</data>")
                + "--- reply\n{\"sys_code\":\"E9\",\"sys_msg\":\"busy\"}\n");
        // A non-zero sys_code from the bank stops the exchange after three sends and is raised
        // with sys_msg.
        assertTrue(outer.error.getMessage().contains("E9") && outer.error.getMessage().contains("busy"));
        assertEquals(3, outer.sent.size());
        Result inner = run("PayImpl", PAYMENT + exchange("{\"ec\":\"1001\",\"em\":\"no money\"}"));
        // An inner ec other than 0 is raised with em.
        assertTrue(inner.error.getMessage().contains("1001") && inner.error.getMessage().contains("no money"));
        Result sign = run("QueryPayImpl", PAYMENT + "--- reply\n<msg><head><result>1</result></head></msg>\n");
        // A box result of 1 on the first step raises the signature-failed error after one send.
        assertTrue(sign.error.getMessage().contains("签名失败"));
        assertEquals(1, sign.sent.size());
    }

    @Test
    void detailFollowsTheOffsetUntilTheTotal() throws Exception {
        String row = "{\"tranDate\":\"20261201\",\"tranTimestamp\":\"20261201093000\",\"currencyType\":\"CNY\",\"loanFlag\":\"%s\","
                + "\"tranAmt\":\"%s\",\"actualBalAmt\":\"100\",\"othBaseAcctNo\":\"O1\",\"othAcctDesc\":\"Opp\",\"othBankName\":\"Bank\","
                + "\"tranNote\":\"%s\"}";
        // With 150 records in total the second request starts at 100, so pages hold 100 rows; its
        // first send is at index 4 because each exchange sends four messages.
        Result r = run("DetailImpl", ACCOUNT + "startDate=2026-12-01\nendDate=2026-12-02\n"
                + ok("{\"turnPageTotalNum\":\"150\",\"iTranHistInfoCopy\":[" + String.format(row, "D", "5", "P9_KD_rent") + "]}")
                + ok("{\"turnPageTotalNum\":\"150\",\"iTranHistInfoCopy\":[" + String.format(row, "C", "8", "x") + "]}"));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("5"), debit.getDebitAmount());
        assertEquals("O1", debit.getOppAccNo());
        assertEquals("Opp", debit.getOppAccName());
        assertEquals("Bank", debit.getOppBankName());
        // The part of tranNote before _KD_ becomes the payment detail id, P9 here.
        assertEquals("P9", debit.getPayBankDetailSeqID());
        assertEquals(new BigDecimal("8"), ((DetailInfo) r.items.get(1)).getCreditAmount());
        assertTrue(r.sent.get(0).contains("\"turnPageBeginPos\":\"0\"") && r.sent.get(0).contains("\"startDate\":\"20261201\""));
        assertTrue(r.sent.get(4).contains("\"turnPageBeginPos\":\"100\""));
    }

    @Test
    void detailNumbersRepeatedRowsAndRejectsAnUnknownFlag() throws Exception {
        String row = "{\"tranDate\":\"20261201\",\"tranTimestamp\":\"20261201093000\",\"loanFlag\":\"%s\",\"tranAmt\":\"5\",\"actualBalAmt\":\"1\"}";
        String same = String.format(row, "C");
        // Two equal rows get receipts told apart by a -0001 suffix.
        Result r = run("DetailImpl", ACCOUNT + ok("{\"turnPageTotalNum\":\"2\",\"iTranHistInfoCopy\":[" + same + "," + same + "]}"));
        String first = ((DetailInfo) r.items.get(0)).getReceiptNo();
        assertEquals(first + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        Result unknown = run("DetailImpl", ACCOUNT + ok("{\"turnPageTotalNum\":\"1\",\"iTranHistInfoCopy\":[" + String.format(row, "X") + "]}"));
        // An unknown loanFlag such as X raises an error naming it.
        assertTrue(unknown.error.getMessage().contains("X"));
    }

    @Test
    void payIsSubmittedWithTheKdFlagInItsUse() throws Exception {
        // With the KD flag property on, payUse becomes the batch id, _KD_ and the explanation,
        // giving B1_KD_rent, and the batch id is kept as the KD flag id.
        Result r = run("PayImpl", PAYMENT + "property.bbgb_dc_isAddKDFlagToPay=true\n"
                + ok("{\"orderState\":\"02\",\"orderMessage\":\"accepted\"}"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("B1", p.getKdFlagID());
        // The order serial begins with the customer number C01 and is sent as orderFlowNo.
        assertTrue(p.getBankSerialNo().startsWith("C01"));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("\"orderFlowNo\":\"" + p.getBankSerialNo() + "\"") && sent.contains("\"payAmount\":\"12.30\""));
        assertTrue(sent.contains("\"payUse\":\"B1_KD_rent\""));
    }

    @Test
    void paySubmitNeverSucceedsAndSendsThePlainUseWithoutTheFlag() throws Exception {
        // On submit, orderState 90 still leaves the payment submitted, 91 fails it and 99 leaves
        // it unknown; without the property, payUse is the bare explanation.
        Result r = run("PayImpl", PAYMENT + ok("{\"orderState\":\"90\"}"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("\"payUse\":\"rent\""));
        assertEquals(PaymentState.FAIL, state("PayImpl", PAYMENT, "91"));
        assertEquals(PaymentState.UNKNOWN, state("PayImpl", PAYMENT, "99"));
    }

    @Test
    void queryPayAsksByTheSerialAndMapsTheStates() throws Exception {
        String query = PAYMENT + "payment.1.bankSerialNo=C01SERIAL\n";
        // The query sends only the stored bank serial; 90 maps to success with orderMessage as the
        // bank message, 95 to submitted, 91 to failure and 07 to unknown.
        Result r = run("QueryPayImpl", query + ok("{\"orderState\":\"90\",\"orderMessage\":\"done\"}"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUCCESS, p.getState());
        assertEquals("done", p.getBankMsg());
        assertTrue(r.sent.get(0).contains("\"BODY\":{\"orderFlowNo\":\"C01SERIAL\"}"));
        assertEquals(PaymentState.SUBMITED, state("QueryPayImpl", query, "95"));
        assertEquals(PaymentState.FAIL, state("QueryPayImpl", query, "91"));
        assertEquals(PaymentState.UNKNOWN, state("QueryPayImpl", query, "07"));
    }

    @Test
    void pretreatmentRoutesToPayAndRejectsOtherTypes() throws Exception {
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals("kd.ebg.aqap.banks.bbgb.dc.services.payment.PayImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        Result other = run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=overseaPay"));
        // Any subtype but pay, such as overseaPay, is rejected with the unsupported-business-type
        // message, and routing sends nothing to the bank.
        assertTrue(other.error.getMessage().contains("不支持的业务类型"));
        assertTrue(r.sent.isEmpty());
    }
}

/*
 * Runs every CDCB_CMS service through the platform's service runner. Each request is a text script
 * of payment fields followed by scripted bank replies. Each test checks the state given to the
 * payment, and the exact text sent in r.sent, against the framing that Packer and PayImpl produce.
 */
package kd.ebg.aqap.banks.cdcb.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of CDCB_CMS, run the platform's way against the front-end stand-in. */
class CDCBCMSServicesTest {
    /**
     * Package prefix for the payment services; tests append sameBank or otherBank plus the class
     * name.
     */
    private static final String PKG = "kd.ebg.aqap.banks.cdcb.cms.service.payment.";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CDCB_CMS", service, Request.parse(request));
    }

    /** A reply framed as the bank sends it: 12 characters before the XML. */
    private static String reply(String flag, String code, String body) {
        // Twelve zeros stand in front of the XML because the parser drops the first twelve
        // characters of an answer, matching the twelve-character prefix on requests. ret_info is
        // "info " plus the code, so tests can tell which reply's text reached bankMsg.
        return "--- reply\n000000000000<ap><head><succ_flag>" + flag + "</succ_flag><ret_code>" + code
                + "</ret_code><ret_info>info " + code + "</ret_info><ext_info></ext_info></head><body>" + body + "</body></ap>\n";
    }

    private static PaymentInfo pay(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    /**
     * A single payment of 88.80. Each field ends in a newline, so replacing "=pay\n" changes only
     * the subBizType line: "=Payer\n" differs in case and does not match.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeCnaps=313651000000\npayment.1.incomeBankName=Other Bank\npayment.1.amount=88.80\n"
            + "payment.1.explanation=goods\npayment.1.submitSuccessTime=2026-12-01T10:00:00\n";

    @Test
    void pretreatmentRoutesPaymentsAndAllocationsBySameBankAndRejectsOtherTypes() throws Exception {
        // The sameBank flag decides the route: true gives the same-bank PayImpl. A capital
        // allocation with sameBank false goes to the other-bank PayImpl. A salary payment is
        // refused, with its type named in the error.
        assertEquals(PKG + "sameBank.PayImpl", pay(run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=true\n")).getImplClassName());
        assertEquals(PKG + "otherBank.PayImpl", pay(run("PretreatmentImpl",
                PAYMENT.replace("=pay\n", "=pay_for_capital_allocation\n") + "payment.1.sameBank=false\n")).getImplClassName());
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=pay_for_salary\n")).error.getMessage().contains("pay_for_salary"));
    }

    @Test
    void sameBankPaymentIsSubmittedUnderItsBatchNumber() throws Exception {
        Result r = run(PKG + "sameBank.PayImpl", PAYMENT + reply("0", "0000", ""));
        assertEquals(PaymentState.SUBMITED, pay(r).getState());
        String sent = r.sent.get(0);
        String xml = sent.substring(12);
        // Rebuilds the expected prefix independently: the GBK byte length of "00" plus the XML,
        // padded to ten digits and followed by "00".
        assertEquals(String.format("%010d", ("00" + xml).getBytes(Charset.forName("GBK")).length) + "00", sent.substring(0, 12));
        // req_no carries the batch sequence ID B1, which the query later looks up.
        assertTrue(xml.startsWith("<ap><head><tr_code>03020104A0237</tr_code><req_no>B1</req_no>"));
        assertTrue(xml.contains("<body><payAcctNo>A1</payAcctNo><payAcctName>Payer</payAcctName><recvAcctNo>R1</recvAcctNo>"
                + "<recvAcctName>Receiver</recvAcctName><amount>88.80</amount><purpose>goods</purpose></body>"));
    }

    @Test
    void otherBankPaymentNamesThePayeesBankAndARefusalIsUnknown() throws Exception {
        // A refusal with flag 1 and code E101 still leaves the payment UNKNOWN, not FAIL.
        Result r = run(PKG + "otherBank.PayImpl", PAYMENT + reply("1", "E101", ""));
        assertEquals(PaymentState.UNKNOWN, pay(r).getState());
        assertEquals("1_E101", pay(r).getBankStatus());
        assertTrue(r.sent.get(0).contains("<tr_code>03020104A0238</tr_code>")
                && r.sent.get(0).contains("<purpose>goods</purpose><recvBankNo>313651000000</recvBankNo><recvBankName>Other Bank</recvBankName>"));
    }

    /**
     * Runs the query with one reply whose body carries the given business state and journal state.
     */
    private static PaymentInfo query(String busiStat, String jnlStat) throws Exception {
        return pay(run(PKG + "sameBank.QueryPayImpl", PAYMENT + reply("0", "0000",
                "<busiStat>" + busiStat + "</busiStat><jnlStat>" + jnlStat + "</jnlStat><jnlMsg>msg</jnlMsg>")));
    }

    @Test
    void queryAsksByDateAndBatchNumber() throws Exception {
        // Both states S give SUCCESS. The body asks by reqDate, which is the submit time's date
        // written as yyyyMMdd, and by reqSerialNo, which is the same batch ID sent as req_no.
        Result r = run(PKG + "sameBank.QueryPayImpl", PAYMENT + reply("0", "0000", "<busiStat>S</busiStat><jnlStat>S</jnlStat>"));
        assertEquals(PaymentState.SUCCESS, pay(r).getState());
        assertTrue(r.sent.get(0).contains("<tr_code>03020104A0239</tr_code>")
                && r.sent.get(0).contains("<body><reqDate>20261201</reqDate><reqSerialNo>B1</reqSerialNo></body>"));
    }

    @Test
    void queryFailsOnTheJournalOrBusinessStateAndOtherwiseWaits() throws Exception {
        // A journal state of N or F fails, a business state of F fails, and a business state of P
        // keeps the payment SUBMITED.
        assertEquals(PaymentState.FAIL, query("S", "N").getState());
        assertEquals(PaymentState.FAIL, query("S", "F").getState());
        assertEquals(PaymentState.FAIL, query("F", "S").getState());
        assertEquals(PaymentState.SUBMITED, query("P", "S").getState());
        // An error head gives UNKNOWN and keeps ret_info as the bank message.
        PaymentInfo error = pay(run(PKG + "sameBank.QueryPayImpl", PAYMENT + reply("1", "E999", "")));
        assertEquals(PaymentState.UNKNOWN, error.getState());
        assertEquals("info E999", error.getBankMsg());
    }
}

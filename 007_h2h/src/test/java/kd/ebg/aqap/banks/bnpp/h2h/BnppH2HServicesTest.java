/*
 * Runs the BNPP_H2H payment services, and the MT942 handler, through ServiceRunner with scripted
 * XML replies. The tests check the states set on each payment, the bank status and message, and
 * the text of each outgoing message. Several payments in one request get one reply each, taken in
 * order. The MT942 test stores a submitted payment first, then feeds a statement file and reads
 * the stored details back through OverseaDetailRepository.
 */
package kd.ebg.aqap.banks.bnpp.h2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.repository.OverseaDetailRepository;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of BNPP_H2H, and its MT942 handler, run the platform's way. */
class BnppH2HServicesTest {
    /**
     * The amount 1250.5 must be sent as 1250.50; the SWIFT code and country become the
     * counterparty bank fields.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=d1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=FR76300040001\npayment.1.currency=EUR\npayment.1.amount=1250.5\npayment.1.incomeAccNo=DE8937040044\n"
            + "payment.1.incomeAccName=Muller GmbH\npayment.1.incomeBankName=Commerzbank\npayment.1.incomeSwiftCode=COBADEFFXXX\n"
            + "payment.1.incomeCountry=DE\npayment.1.explanation=INV 117\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BNPP_H2H", service, Request.parse(request));
    }

    /**
     * The m- and C- prefixes let a test tell whether rspMsg or the status code was taken; for
     * example, txStatus BCC_PAY_FAIL gives status code C-BCC_PAY_FAIL. A null txStatus leaves out
     * the list entirely.
     */
    private static String reply(String rspcode, String txStatus) {
        return "--- reply\n<simulator><head><rspcode>" + rspcode + "</rspcode><rspMsg>m-" + rspcode + "</rspMsg></head><body><rspPara>"
                + (txStatus == null ? "" : "<list><txStatus>" + txStatus + "</txStatus><status><code>C-" + txStatus
                + "</code><msg>bank says</msg></status></list>") + "</rspPara></body></simulator>\n";
    }

    private static List<PaymentState> states(Result r) {
        // Every caller expects a run without error, so the check sits here.
        assertNull(r.error);
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    /** The same payment n times, each with its own detail sequence ID. */
    private static String payments(String payment, int n) {
        StringBuilder all = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // For i = 3 this renames payment.1. keys to payment.3. and d1 to d3; only
            // bankDetailSeqID holds "=d1" in PAYMENT.
            all.append(payment.replace("payment.1.", "payment." + i + ".").replace("=d1", "=d" + i));
        }
        return all.toString();
    }

    @Test
    void paymentIsSubmittedAsOneBatchPayMessage() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + reply("BIZ_SUCCESS", "BCC_PAY_SUBMT_SUCCESS"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(List.of(PaymentState.SUBMITED), states(r));
        assertEquals("C-BCC_PAY_SUBMT_SUCCESS", p.getBankStatus());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<bizType>BATCH_PAY</bizType>") && sent.contains("<batchSequence>B1</batchSequence>"));
        // The serial number is the detail sequence ID, followed directly by the amount.
        assertTrue(sent.contains("<serialNo>d1</serialNo><txAmt>1250.50</txAmt>"));
        assertTrue(sent.contains("<oppBankBranchNo>COBADEFFXXX</oppBankBranchNo>") && sent.contains("<oppAcntCountry>DE</oppAcntCountry>"));
    }

    @Test
    void paymentFailsOnlyOnBizFailAndIsUnknownOnAnyOtherAnswer() throws Exception {
        // The four replies answer the four payments in order: BIZ_FAIL fails, while COMM_FAIL, a
        // success without txStatus, and even BCC_PAY_FAIL at submit all leave UNKNOWN.
        Result r = run("PaymentImpl", payments(PAYMENT, 4) + reply("BIZ_FAIL", null) + reply("COMM_FAIL", null)
                + reply("BIZ_SUCCESS", null) + reply("BIZ_SUCCESS", "BCC_PAY_FAIL"));
        assertEquals(List.of(PaymentState.FAIL, PaymentState.UNKNOWN, PaymentState.UNKNOWN, PaymentState.UNKNOWN), states(r));
        // On BIZ_FAIL the bank message comes from rspMsg.
        assertEquals("m-BIZ_FAIL", ((PaymentInfo) r.items.get(0)).getBankMsg());
    }

    @Test
    void paymentRefusesWhatTheBankCannotTakeBeforeSending() throws Exception {
        // Each case holds the text to replace, the replacement and a fragment of the expected
        // error.
        String[][] cases = {
                {"incomeAccNo=DE8937040044", "incomeAccNo=DE89#37", "非法字符"},
                {"incomeAccName=Muller GmbH", "incomeAccName=Müller GmbH", "必须为英文"},
                {"incomeSwiftCode=COBADEFFXXX", "incomeSwiftCode=", "SWIFT Code"},
                {"incomeCountry=DE", "incomeCountry=", "国家不能为空"},
                {"explanation=INV 117", "explanation=", "摘要不能为空"}};
        for (String[] c : cases) {
            Result r = run("PaymentImpl", PAYMENT.replace(c[0], c[1]) + reply("BIZ_SUCCESS", "BCC_PAY_SUBMT_SUCCESS"));
            assertTrue(r.error.getMessage().contains(c[2]), c[1]);
            // Each refusal happens before any message goes out.
            assertTrue(r.sent.isEmpty());
        }
    }

    @Test
    void queryAsksForThePaymentsSerialNoAndReadsItsState() throws Exception {
        Result r = run("QueryPaymentImpl", PAYMENT + reply("BIZ_SUCCESS", "BCC_PAY_FAIL"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(List.of(PaymentState.FAIL), states(r));
        // On a query the message comes from the status msg, not from rspMsg.
        assertEquals("bank says", p.getBankMsg());
        assertTrue(r.sent.get(0).contains("<bizType>QUERY_BATCH_PAY</bizType>")
                && r.sent.get(0).contains("<reqCount>1</reqCount><batchSequence>B1</batchSequence><list><serialNo>d1</serialNo></list>"));
    }

    @Test
    void queryStatesByTxStatusAndKeepsAPaymentUnknownOnBizFail() throws Exception {
        // Five payments are answered by five replies in order.
        Result r = run("QueryPaymentImpl", payments(PAYMENT, 5) + reply("BIZ_SUCCESS", "BCC_PAY_SUCCESS")
                + reply("BIZ_SUCCESS", "BCC_PAY_ID_NOT_EXIST") + reply("BIZ_SUCCESS", "BCC_PAY_SUBMT_SUCCESS")
                + reply("BIZ_SUCCESS", "BCC_PAY_RCVED") + reply("BIZ_FAIL", null));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.FAIL, PaymentState.SUBMITED, PaymentState.UNKNOWN,
                PaymentState.UNKNOWN), states(r));
    }

    @Test
    void mt942KeepsTodaysLinesAndPaysThePaymentItsReferenceNames() throws Exception {
        // A stored SUBMITED payment with sequence ID d942; the first :61: line carries reference
        // D942, and the test expects this payment to become SUCCESS.
        PaymentInfo sent = new PaymentInfo();
        sent.setBankDetailSeqID("d942");
        sent.setState(PaymentState.SUBMITED);
        OverseaDBHelper.savePaymentInfos(List.of(sent));
        // Today's yyMMdd gives the value date and its last four digits the entry date, so the
        // first two :61: lines fall today; the third has a fixed value date and is not stored.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        String mmdd = today.substring(2);
        Result r = run("QueryPaymentImpl", "--- file BNPP_MT942_1.txt\n{1:F01BNPAFRPPAXXX0000000000}{2:O942}{4:\n"
                + ":20:R1\n:25:300040009001-EUR\n:28C:1/1\n:34F:EUR0,\n:13D:2612121200+0100\n"
                + ":61:" + today + mmdd + "D300,00NTRFD942//BNP1\n"
                + ":86:/BENM/DE8937/COMMERZBANK/NONREF//REMI/INV 118\n"
                + ":61:" + today + mmdd + "RC80,25NMSCX1//BNP2\n"
                + ":86:/ORDP/FR1420/LA BANQUE POSTALE/DUPONT SA/\n"
                + ":61:2611301130C5,00NMSCOLD//BNP3\n-}\n");
        assertNull(r.error);
        assertEquals(PaymentState.SUCCESS, sent.getState());
        List<OverseaDetail> details = new OverseaDetailRepository().queryDetail(null, LocalDate.MIN, LocalDate.MAX,
                "300040009001", "EUR");
        assertEquals(2, details.size());
        OverseaDetail paid = details.get(0);
        // D gives DEBIT, and the comma decimal 300,00 is read as 300.00.
        assertEquals("DEBIT", paid.getCordFlag());
        assertEquals(new BigDecimal("300.00"), paid.getTxAmt());
        // The /BENM/ part gives COMMERZBANK as the bank name, an empty account name and INV 118
        // from /REMI/ as the explanation.
        assertEquals("COMMERZBANK", paid.getBenefitBankName());
        assertEquals("", paid.getBenefitAccName());
        assertEquals("INV 118", paid.getExplanation());
        assertEquals("BNPP_H2H", paid.getPayBankVersion());
        OverseaDetail reversal = details.get(1);
        assertEquals("CREDIT", reversal.getCordFlag());
        // RC, a reversed credit, is stored as CREDIT with a negated amount, -80.25.
        assertEquals(new BigDecimal("-80.25"), reversal.getTxAmt());
        assertEquals("DUPONT SA", reversal.getBenefitAccName());
        // For this line, /ORDP/ gives the counterparty account FR1420 and name DUPONT SA.
        assertEquals("FR1420", reversal.getBenefitAccNo());
    }
}

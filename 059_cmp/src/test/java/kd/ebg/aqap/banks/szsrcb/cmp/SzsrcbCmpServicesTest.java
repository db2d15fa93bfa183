/*
 * Runs each SZSRCB_CMP service through ServiceRunner and checks the frames sent and the results
 * read. Every reply is framed as a 10-digit length, two flag characters "00", then GB18030 XML
 * whose head holds succ_flag and ret_code. Failures surface as those two joined by "_", e.g.
 * "1_E01". Payment classes are named in full under PKG; the other services by short name.
 */
package kd.ebg.aqap.banks.szsrcb.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SZSRCB_CMP, run the platform's way against the front-end stand-in (TCP). */
class SzsrcbCmpServicesTest {
    private static final String PKG = "kd.ebg.aqap.banks.szsrcb.cmp.services.payment.";
    /**
     * The amount has three decimals, so the cutting to cents shows. The date part of
     * submitSuccessTime becomes the query's reqDate.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.accNo=A1\n"
            + "payment.1.accName=KD\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=ACME\n"
            + "payment.1.incomeBankName=ICBC\npayment.1.incomeCnaps=102584000002\npayment.1.amount=1234.567\n"
            + "payment.1.submitSuccessTime=2026-12-10 09:30:00\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SZSRCB_CMP", service, Request.parse(request));
    }

    /** A reply framed as the front-end sends it: 10-digit length, 2 flags, then the XML. */
    private static String reply(String succFlag, String retCode, String body) {
        // ret_info is always "info", so only the flag, the code and the body vary.
        String xml = "<ap><head><succ_flag>" + succFlag + "</succ_flag><ret_code>" + retCode + "</ret_code><ret_info>info</ret_info>"
                + "</head><body>" + body + "</body></ap>";
        // The length counts the XML bytes plus 2 for the two flag characters, as
        // Common.createCommonMsg does when sending.
        return "--- reply\n" + String.format("%010d", xml.getBytes(Charset.forName("GB18030")).length + 2) + "00" + xml + "\n";
    }

    @Test
    void balanceReadsBookAndAvailableBalances() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("0", "0000",
                "<dto><bookBal>5000.00</bookBal><avaliableBal>4800.00</avaliableBal></dto>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("5000.00"), new BigDecimal("4800.00")), List.of(b.getCurrentBalance(), b.getAvailableBalance()));
        String sent = r.sent.get(0);
        // The whole frame's byte length minus the 10 length digits must equal the prefix. That is
        // the XML plus the 2 flag characters.
        assertTrue(sent.startsWith(String.format("%010d00<ap><head><tr_code>03020101A0008</tr_code>", sent.getBytes(Charset.forName("GB18030")).length - 10)));
        assertTrue(sent.contains("<acctNo>A1</acctNo><currency>CNY</currency>"));
        // succ_flag "1" with ret_code "E01" must raise an error naming "1_E01".
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("1", "E01", "")).error.getMessage().contains("1_E01"));
    }

    /**
     * The two placeholders are the host serial suffix and drcrFlag. Amount and balance are fixed.
     */
    private static final String DTO = "<dto><acctNo>A1</acctNo><currency>CNY</currency><trDate>20261210</trDate><trTime>093000</trTime>"
            + "<hostSerialNo>H%s</hostSerialNo><drcrFlag>%s</drcrFlag><amt>300.00</amt><balance>5300.00</balance><oppAcctName>ACME</oppAcctName>"
            + "<summary>goods</summary></dto>";

    @Test
    void detailReadsEachLineAndRefusesAnUnknownDirection() throws Exception {
        // "C" gives a credit and "D" a debit of 300.00. trDate and trTime combine into one
        // LocalDateTime.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-10\nendDate=2026-12-11\n"
                + reply("0", "0000", "<array>" + String.format(DTO, 1, "C") + String.format(DTO, 2, "D") + "</array>"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("300.00"), LocalDateTime.of(2026, 12, 10, 9, 30), "H1", "ACME", "goods"),
                List.of(credit.getCreditAmount(), credit.getTransTime(), credit.getBankDetailNo(), credit.getOppAccName(), credit.getExplanation()));
        assertEquals(new BigDecimal("300.00"), ((DetailInfo) r.items.get(1)).getDebitAmount());
        assertTrue(r.sent.get(0).contains("<startDate>20261210</startDate><endDate>20261211</endDate>"));
        // An unknown drcrFlag raises an error naming it, rather than being skipped.
        Result unknown = run("DetailImpl", "account=A1 CNY\n" + reply("0", "0000", "<array>" + String.format(DTO, 3, "X") + "</array>"));
        assertTrue(unknown.error.getMessage().contains("X"));
    }

    @Test
    void sameBankTransferIsSubmittedWithItsAmountCutToCents() throws Exception {
        // req_no is the batch serial B1.
        Result r = run(PKG + "samebank.TransferSameBankImpl", PAYMENT + reply("0", "0000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>03020104B0210</tr_code>") && sent.contains("<req_no>B1</req_no>"));
        // 1234.567 goes out as 1234.56, cut rather than rounded, which would give 1234.57.
        assertTrue(sent.contains("<amt>1234.56</amt><rcvAcctNo>R1</rcvAcctNo>"));
    }

    @Test
    void otherBankTransferNotAcceptedIsUnknown() throws Exception {
        // urgent=true gives urgentFlag 1. A succ_flag of "1" leaves the payment UNKNOWN, with bank
        // status "1_E0201".
        Result r = run(PKG + "otherbank.TransferOtherBankImpl", PAYMENT + "payment.1.urgent=true\n" + reply("1", "E0201", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(List.of(PaymentState.UNKNOWN, "1_E0201"), List.of(p.getState(), p.getBankStatus()));
        assertTrue(r.sent.get(0).contains("<bankFlag>2</bankFlag><urgentFlag>1</urgentFlag><rcvBankNo>102584000002</rcvBankNo>"));
    }

    private static PaymentState query(String succFlag, String busiStat) throws Exception {
        // ret_code is "0000" in every call; only succ_flag and busiStat vary.
        return ((PaymentInfo) run("QueryPay", PAYMENT + reply(succFlag, "0000", "<busiStat>" + busiStat + "</busiStat>")).items.get(0)).getState();
    }

    @Test
    void queryAsksByRequestSerialAndDateAndMapsTheStates() throws Exception {
        // The query names the transfer by reqDate, from submitSuccessTime as yyyyMMdd, and by
        // reqSerialNo, the batch serial.
        Result r = run("QueryPay", PAYMENT + reply("0", "0000", "<busiStat>S</busiStat>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<reqDate>20261210</reqDate><reqSerialNo>B1</reqSerialNo>"));
        // "F" fails, "P" and "A" stay SUBMITED, "Z" is UNKNOWN, and a succ_flag of "1" gives
        // UNKNOWN even with "S".
        assertEquals(List.of(PaymentState.FAIL, PaymentState.SUBMITED, PaymentState.SUBMITED, PaymentState.UNKNOWN, PaymentState.UNKNOWN),
                List.of(query("0", "F"), query("0", "P"), query("0", "A"), query("0", "Z"), query("1", "S")));
    }

    @Test
    void pretreatmentRoutesBySameBankAndRefusesOverseaPayments() throws Exception {
        // The first payment is marked same bank. The second is a copy under index 2 with no
        // sameBank setting.
        Result r = run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=true\n" + PAYMENT.replace("payment.1", "payment.2"));
        PaymentInfo same = (PaymentInfo) r.items.get(0);
        assertEquals(PKG + "samebank.TransferSameBankImpl", same.getImplClassName());
        // The package key lists the account, same-bank flag and urgent flag, each as key=value
        // followed by ";".
        assertEquals("accNo=A1;sameBank=true;urgent=false;", same.getPackageKey());
        assertEquals(PKG + "otherbank.TransferOtherBankImpl", ((PaymentInfo) r.items.get(1)).getImplClassName());
        // An overseaPay sub-type is refused with the message checked here.
        assertTrue(run("PretreatmentImpl", PAYMENT + "payment.1.subBizType=overseaPay\n").error.getMessage().contains("不支持的业务类型"));
    }
}

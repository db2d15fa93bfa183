/*
 * Runs each BJRCB_CMP service end to end through ServiceRunner. Every test builds a text request
 * of key=value lines followed by scripted reply blocks, runs one named service, and then checks
 * the returned items, the error and the raw messages the service sent. Replies are framed the way
 * the bank front-end frames them. The tests cover balance, details from the reply body or from a
 * fetched file, payment submission, state query and pretreatment routing.
 */
package kd.ebg.aqap.banks.bjrcb.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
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

/** Each registered service of BJRCB_CMP, run the platform's way against the front-end stand-in (TCP). */
class BjrcbCmpServicesTest {
    /**
     * One payment, keyed by index 1; B1 is sent as cert_no, and the submit time's date becomes the
     * query's tr_acdt.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=KD\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=ACME\n"
            + "payment.1.incomeCnaps=102100099996\npayment.1.amount=12.30\npayment.1.submitSuccessTime=2026-12-10 09:30:00\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("BJRCB_CMP", service, Request.parse(request));
    }

    /** A reply framed as the front-end sends it: 10-digit length, 2 flags, then the XML. */
    private static String reply(String retCode, String fileFlag, String body) {
        String xml = "<ap><head><ret_code>" + retCode + "</ret_code><ret_info>info</ret_info><ext_info>ext</ext_info><file_flag>"
                + fileFlag + "</file_flag></head><body>" + body + "</body></ap>";
        // The length counts GB18030 bytes of the XML plus 2 for the "00" flags; for example, 98
        // bytes of XML give the prefix 0000000100.
        return "--- reply\n" + String.format("%010d", xml.getBytes(Charset.forName("GB18030")).length + 2) + "00" + xml + "\n";
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("0000", "0",
                "<acno>A1</acno><cur_code>CNY</cur_code><balance>1250.00</balance><use_balance>1200.00</use_balance>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // balance is read as the current balance and use_balance as the available balance.
        assertEquals(List.of(new BigDecimal("1250.00"), new BigDecimal("1200.00")), List.of(b.getCurrentBalance(), b.getAvailableBalance()));
        String sent = r.sent.get(0);
        // (?s) lets .* run across line breaks; the request must carry trade code 200101 and the
        // account.
        assertTrue(sent.matches("(?s)\\d{10}00<ap>.*<tr_code>200101</tr_code>.*<acno>A1</acno>.*"));
        // The outgoing prefix must equal the message's byte length without its own 10 digits, so
        // it counts the flags plus the XML.
        assertEquals(sent.getBytes(Charset.forName("GB18030")).length - 10, Integer.parseInt(sent.substring(0, 10)));
    }

    @Test
    void balanceRaisesTheBanksErrorOrAnotherAccountsBalance() throws Exception {
        // A non-0000 reply raises an error naming the code; a reply for account B2 is refused
        // instead of being taken as A1's balance.
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("E001", "0", "")).error.getMessage().contains("E001"));
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("0000", "0", "<acno>B2</acno><balance>1</balance>"))
                .error.getMessage().contains("B2"));
    }

    /** Records of 36 '|'-separated cells after a row of field names, the last cells of the last row empty. */
    private static String records() {
        String[] header = new String[36];
        Arrays.fill(header, "F");
        String[] credit = new String[36];
        Arrays.fill(credit, "");
        // The detail test reads cell 5 as the bank detail number, 10 as the counterparty name, 24
        // as the amount and 35 as the explanation; cell 23 holding C or D picks credit or debit.
        credit[2] = "CNY";
        credit[3] = "20261211";
        credit[4] = "093015";
        credit[5] = "HS1";
        credit[10] = "ACME";
        credit[23] = "C";
        credit[24] = "250.00";
        credit[25] = "1250.00";
        credit[35] = "INV 1";
        // The clone keeps every other cell, so the debit row differs only in serial, direction,
        // amount and its two emptied last cells.
        String[] debit = credit.clone();
        debit[5] = "HS2";
        debit[23] = "D";
        debit[24] = "80.10";
        debit[34] = "";
        debit[35] = "";
        // Rows are joined by '|' as well, with no line breaks, giving one run of 3 × 36 = 108
        // cells.
        return String.join("|", header) + "|" + String.join("|", credit) + "|" + String.join("|", debit);
    }

    @Test
    void detailReadsTheRecordsInTheReply() throws Exception {
        // Request dates in yyyy-MM-dd form must go out as yyyyMMdd begin_date and end_date.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-10\nendDate=2026-12-11\n"
                + reply("0000", "0", "<record_num>2</record_num><field_num>36</field_num><serial_record>" + records() + "</serial_record>"));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(List.of(new BigDecimal("250.00"), "HS1", "ACME", "INV 1"),
                List.of(credit.getCreditAmount(), credit.getBankDetailNo(), credit.getOppAccName(), credit.getExplanation()));
        assertEquals(new BigDecimal("80.10"), debit.getDebitAmount());
        assertTrue(r.sent.get(0).contains("<begin_date>20261210</begin_date>") && r.sent.get(0).contains("<end_date>20261211</end_date>"));
    }

    private static String framed(String content) {
        // Counts characters, which equals bytes here because the file content is ASCII.
        return String.format("%010d", content.length()) + content;
    }

    @Test
    void detailFetchesTheBanksFileInChunks() throws Exception {
        String file = records();
        // file_flag 1 with a file_name makes the service fetch the file; the scripted answers are
        // "00ok" with the size, then "00ok" followed by one framed chunk holding the whole file,
        // then "00ok" to the quit command.
        Result r = run("DetailImpl", "bank.signPort={port}\naccount=A1 CNY\n"
                + reply("0000", "1", "<record_num>2</record_num><field_num>36</field_num><file_name>F1.txt</file_name>")
                + "--- reply\n" + framed("00ok " + file.length()) + "\n--- reply\n" + framed("00ok") + framed("00" + file)
                + "\n--- reply\n" + framed("00ok") + "\n");
        assertNull(r.error);
        assertEquals(List.of("HS1", "HS2"), r.items.stream().map(d -> ((DetailInfo) d).getBankDetailNo()).collect(Collectors.toList()));
        // The first sent message is the XML request; substring(12) drops the 10-digit length and
        // the 2 flags, leaving size, then get from offset 0 for the full length, then quit.
        assertEquals(List.of("size F1.txt", "get F1.txt 0 " + file.length(), "quit"),
                r.sent.subList(1, 4).stream().map(s -> s.substring(12)).collect(Collectors.toList()));
    }

    @Test
    void paymentIsSubmittedOrItsResultUnknown() throws Exception {
        Result r = run("CompanyPayImpl", PAYMENT + reply("0000", "0", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        // The submit carries trade code 300001, the batch ID as cert_no, and the amount with two
        // decimals.
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<cert_no>B1</cert_no>") && sent.contains("<amt>12.30</amt>"));
        PaymentInfo notTaken = (PaymentInfo) run("CompanyPayImpl", PAYMENT + reply("E101", "0", "")).items.get(0);
        assertEquals(List.of(PaymentState.UNKNOWN, "E101"), List.of(notTaken.getState(), notTaken.getBankStatus()));
    }

    private static PaymentState query(String stat) throws Exception {
        return ((PaymentInfo) run("CompanyPayQueryImpl", PAYMENT + reply("0000", "0", "<stat>" + stat + "</stat>")).items.get(0)).getState();
    }

    @Test
    void queryAsksByBatchAndSubmitDateAndMapsTheStates() throws Exception {
        Result r = run("CompanyPayQueryImpl", PAYMENT + reply("0000", "0", "<stat>0</stat><stat_info>done</stat_info>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<cert_no>B1</cert_no>") && r.sent.get(0).contains("<tr_acdt>20261210</tr_acdt>"));
        // stat 1 maps to FAIL, 2 to SUBMITED, and an unlisted 9 to UNKNOWN.
        assertEquals(List.of(PaymentState.FAIL, PaymentState.SUBMITED, PaymentState.UNKNOWN), List.of(query("1"), query("2"), query("9")));
    }

    @Test
    void queryRaisesTheBanksErrorAndNeedsTheSubmitTime() throws Exception {
        assertTrue(run("CompanyPayQueryImpl", PAYMENT + reply("E9", "0", "")).error.getMessage().contains("E9"));
        // Without a submit time the query fails before sending; the error names tr_acdt.
        Result noTime = run("CompanyPayQueryImpl", PAYMENT.replace("payment.1.submitSuccessTime=2026-12-10 09:30:00\n", ""));
        assertTrue(noTime.error.getMessage().contains("tr_acdt") && noTime.sent.isEmpty());
    }

    @Test
    void pretreatmentRoutesPaymentsAndReimbursementsAndRefusesSalaries() throws Exception {
        // The second payment is a salary type, but useCN 报销 still routes it to CompanyPayImpl,
        // like the plain payment.
        Result r = run("PretreatmentImpl", PAYMENT + "payment.2.subBizType=pay_for_salary\npayment.2.useCN=报销\n");
        assertTrue(r.items.stream().allMatch(p -> ((PaymentInfo) p).getImplClassName().endsWith("CompanyPayImpl")));
        // A salary payment whose useCN is 工资 is refused with a message containing 代发工资.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\npayment.1.useCN=工资\n").error.getMessage().contains("代发工资"));
    }
}

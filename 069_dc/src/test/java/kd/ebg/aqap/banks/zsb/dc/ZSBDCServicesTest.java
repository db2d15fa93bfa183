/*
 * Runs each ZSB_DC service through ServiceRunner and checks both what it sends and what it makes
 * of the bank's framed XML replies. Each test builds one request text of key=value lines followed
 * by "--- reply" blocks, which are consumed in order as the service calls out. The Result it gets
 * back exposes the frames sent, the parsed items and any error. Shared builders frame replies the
 * way ZSB_DC_Parser unframes them and lay out pipe-joined statement rows in the order HDR names.
 */
package kd.ebg.aqap.banks.zsb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of ZSB_DC, run the platform's way against the front-end stand-in. */
class ZSBDCServicesTest {
    /**
     * The one account every request and statement row uses; rows carrying any other acno are
     * expected to be left out of the detail result.
     */
    private static final String ACC = "6222000011112222";
    /**
     * Twenty-three column names, the same count as field_num in detailBody and as the values each
     * row() emits. Header and rows share one "|"-joined run with no line breaks, so a row with a
     * different value count would shift every later record.
     */
    private static final String HDR = "serial_no|tr_code|crdr_flag|acno|acname|f5|f6|opp_acno|opp_acname|f9|opp_bank|cur_code"
            + "|amt|tr_acdt|tr_time|f15|sumcode|f17|purpose|postscript|remark|f21|balance";

    /**
     * Every request starts with bank.CORP_NO=C01, which is why the sent heads and query bodies are
     * expected to carry cms_corp_no C01.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("ZSB_DC", service, Request.parse("bank.CORP_NO=C01\n" + request));
    }

    /** A reply as the bank frames it: byte length (of "00" and the XML) in 10 places, "00", the XML. */
    private static String reply(String succFlag, String retCode, String body) {
        // File_flag "0" is used for replies whose records sit inline in the body.
        return reply(succFlag, retCode, "0", body);
    }

    /**
     * Puts succ_flag and ret_code in the head, which parseResponeCode joins into codes such as
     * "1_2001". It also echoes ret_code into ret_info, so error messages can be checked for "info
     * 2001".
     */
    private static String reply(String succFlag, String retCode, String fileFlag, String body) {
        String xml = "<ap><head><succ_flag>" + succFlag + "</succ_flag><ret_code>" + retCode + "</ret_code><ret_info>info "
                + retCode + "</ret_info><file_flag>" + fileFlag + "</file_flag></head><body>" + body + "</body></ap>";
        // The length counts GBK bytes, not chars, and adds 2 for the "00" marker. For example, a
        // 98-byte XML gives "100".
        String len = String.valueOf(xml.getBytes(Charset.forName("GBK")).length + 2);
        // The length is left-aligned and space-padded to 10 characters, so "100" becomes "100"
        // plus seven spaces, then "00" and the XML. That puts the XML at offset 12, where
        // parseRecvMsg cuts.
        return "--- reply\n" + len + " ".repeat(10 - len.length()) + "00" + xml + "\n";
    }

    /**
     * Serial, crdr_flag, acno, amt, postscript and sumcode vary. The other columns are fixed, with
     * trade time 093015 and balance 100.00.
     */
    private static String row(String serial, String crdr, String acno, String amt, String postscript, String sumcode) {
        return String.join("|", serial, "", crdr, acno, "Payer", "", "", "R1", "Receiver", "", "Other Bank", "CNY", amt,
                "20261201", "093015", "", sumcode, "", "goods", postscript, "note", "", "100.00");
    }

    /**
     * record_num is the count on this page and total_record_num the count across all pages.
     * totalfilename T1 is what later page requests must echo back.
     */
    private static String detailBody(int total, String records, int count) {
        return "<record_num>" + count + "</record_num><field_num>23</field_num><total_record_num>" + total
                + "</total_record_num><totalfilename>T1</totalfilename>" + records;
    }

    @Test
    void todayBalanceReadsBalanceAndAvailable() throws Exception {
        // The record echoes the same acno and cur_code as the queried account, so the balance is
        // matched to it.
        Result r = run("TodayBalanceImpl", "account=" + ACC + " CNY\n" + reply("0", "0000",
                "<record><acno>" + ACC + "</acno><cur_code>CNY</cur_code><balance>10.50</balance><use_balance>9.00</use_balance></record>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // Skipping the 10-character length field, the outgoing frame must open with "00" and a
        // head carrying tr_code 200108 and the corp number from the request.
        assertTrue(sent.substring(10).startsWith("00<ap><head><tr_code>200108</tr_code><cms_corp_no>C01</cms_corp_no>"));
        // The outgoing length field counts everything after itself, in GBK bytes, matching the
        // rule reply() uses for incoming frames.
        assertEquals(sent.getBytes(Charset.forName("GBK")).length - 10, Integer.parseInt(sent.substring(0, 10).trim()));
        assertTrue(sent.contains("<acno>" + ACC + "</acno><cur_code>CNY</cur_code>"));
    }

    @Test
    void balancesRaiseTheBanksError() throws Exception {
        // A failed head with an empty body must surface as an error that names the joined code and
        // carries ret_info.
        Result today = run("TodayBalanceImpl", "account=" + ACC + " CNY\n" + reply("1", "2001", ""));
        assertTrue(today.error.getMessage().contains("1_2001") && today.error.getMessage().contains("info 2001"));
        Result his = run("HisBalanceImpl", "account=" + ACC + " CNY\n" + reply("1", "2002", ""));
        assertTrue(his.error.getMessage().contains("1_2002"));
    }

    @Test
    void hisBalanceIsTheDaysBalance() throws Exception {
        // A one-day range is sent as a single yyyyMMdd date. The balance time comes back at
        // midnight of that day.
        Result r = run("HisBalanceImpl", "account=" + ACC + " CNY\nstartDate=2026-12-01\nendDate=2026-12-01\n" + reply("0", "0000",
                "<record><date>20261201</date><accno>" + ACC + "</accno><cur_code>CNY</cur_code><balance>8.80</balance></record>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("8.80"), b.getCurrentBalance());
        assertEquals("2026-12-01T00:00", b.getBalanceDateTime().toString());
        assertTrue(r.sent.get(0).contains("<tr_code>200114</tr_code>") && r.sent.get(0).contains("<date>20261201</date>"));
    }

    @Test
    void detailReadsInlineRecordsOfTheAccount() throws Exception {
        // Three rows: a credit (crdr_flag 2), a debit fee (crdr_flag 1, sumcode 手续费) and a row for
        // another account that must be dropped.
        String records = String.join("|", HDR, row("S1", "2", ACC, "5.00", "D1KD@", "transfer"),
                row("S2", "1", ACC, "0.50", "D2KD@", "手续费"), row("S3", "1", "OTHER", "1.00", "", "x"));
        Result r = run("DetailImpl", "account=" + ACC + " CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("0", "0000", detailBody(3, "<serial_record>" + records + "</serial_record>", 3)));
        assertNull(r.error);
        // Only the two rows of ACC survive out of three records.
        assertEquals(2, r.items.size());
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo fee = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5.00"), credit.getCreditAmount());
        // The postscript D1KD@ yields KDRetFlag D1, while the fee row keeps none even though its
        // postscript reads D2KD@.
        assertEquals("D1", credit.getSysFields().get("KDRetFlag"));
        // tr_acdt and tr_time 093015 combine into a time of 09:30:15.
        assertEquals("2026-12-01T09:30:15", credit.getTransTime().toString());
        assertEquals(new BigDecimal("0.50"), fee.getDebitAmount());
        assertNull(fee.getSysFields().get("KDRetFlag"));
        // The first page request asks for page 1 with an empty totalfilename and isbal 1.
        assertTrue(r.sent.get(0).contains("<start_date>20261201</start_date><end_date>20261202</end_date><pageno>1</pageno><totalfilename /><isbal>1</isbal>"));
    }

    @Test
    void detailStopsAfterAFullLastPageAndCarriesTheFileName() throws Exception {
        // One page holds the header plus ten rows, S0 to S9.
        StringBuilder page = new StringBuilder(HDR);
        for (int i = 0; i < 10; i++) {
            page.append('|').append(row("S" + i, "1", ACC, "1.00", "", "x"));
        }
        // Total 20 with 10 per page means exactly two pages. The same body is replied twice, so
        // the 20 items include repeated serials, and none are merged.
        String body = detailBody(20, "<serial_record>" + page + "</serial_record>", 10);
        Result r = run("DetailImpl", "account=" + ACC + " CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("0", "0000", body) + reply("0", "0000", body));
        assertNull(r.error);
        assertEquals(20, r.items.size());
        // Once 20 items are gathered, no third request is sent.
        assertEquals(2, r.sent.size());
        // Page 2 echoes the totalfilename T1 taken from the first reply.
        assertTrue(r.sent.get(1).contains("<pageno>2</pageno><totalfilename>T1</totalfilename>"));
    }

    @Test
    void detailFailsOnBankErrorAndOnUnknownDebitCreditFlag() throws Exception {
        // An error head fails the run even when the body is well formed.
        Result error = run("DetailImpl", "account=" + ACC + " CNY\n" + reply("1", "9999", detailBody(0, "", 0)));
        assertTrue(error.error.getMessage().contains("1_9999"));
        // crdr_flag 3 is neither debit nor credit, so the run fails with a message naming the
        // field.
        Result flag = run("DetailImpl", "account=" + ACC + " CNY\n" + reply("0", "0000",
                detailBody(1, "<serial_record>" + HDR + "|" + row("S1", "3", ACC, "1", "", "x") + "</serial_record>", 1)));
        assertTrue(flag.error.getMessage().contains("crdr_flag"));
    }

    @Test
    void detailReadsTheBanksFileThroughTheFrontProxy() throws Exception {
        // File_flag "1" with a file_name makes the service fetch the rows through the front proxy.
        // The proxy reply returns the pipe-joined text in fileContent.
        Result r = run("DetailImpl", "bank.frontProxy_Port={proxyPort}\nbank.waiting4Data=0\naccount=" + ACC + " CNY\n"
                + reply("0", "0000", "1", detailBody(1, "<file_name>F1.txt</file_name>", 1))
                + "--- proxy reply\n<simulator><head><rspcode>BIZ_SUCCESS</rspcode></head><body><rspPara><status><code>SUCCESS</code>"
                + "</status><fileContent>" + HDR + "|" + row("S1", "1", ACC, "7.00", "", "x") + "</fileContent></rspPara></body></simulator>\n");
        assertEquals(new BigDecimal("7.00"), ((DetailInfo) r.items.get(0)).getDebitAmount());
        // The proxy request asks for fetchFile by the name the bank replied with.
        assertTrue(r.proxySent.get(0).contains("<bizType>fetchFile</bizType>") && r.proxySent.get(0).contains("<fileName>F1.txt</fileName>"));
    }

    /**
     * A single payment whose amount has three decimals and that is marked urgent. packageId P1
     * becomes req_no, and bankDetailSeqID D1 feeds the postscript flag.
     */
    private static final String PAYMENT = "payment.1.bankDetailSeqID=D1\npayment.1.packageId=P1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=" + ACC + "\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeCnaps=313331000014\npayment.1.amount=12.349\npayment.1.urgent=true\n"
            + "payment.1.submitSuccessTime=2026-12-01T10:00:00\n";

    @Test
    void paymentIsSubmittedWithTheKdFlag() throws Exception {
        Result r = run("CompanyPayImpl", PAYMENT + "property.zsb_dc_isAddKDFlagToPay=addKDFlag\n" + reply("0", "0000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300001</tr_code>") && sent.contains("<req_no>P1</req_no>"));
        // 12.349 goes out as 12.34, cut to two places rather than rounded to 12.35. urgent=true
        // becomes urgency_flag 1.
        assertTrue(sent.contains("<amt>12.34</amt><bank_flag>1</bank_flag><urgency_flag>1</urgency_flag>"));
        // With the addKDFlag property set, the postscript is bankDetailSeqID followed by KD@.
        assertTrue(sent.contains("<postscript>D1KD@</postscript>"));
    }

    @Test
    void paymentRefusedIsUnknown() throws Exception {
        // A refused submit is not FAIL but UNKNOWN.
        PaymentInfo p = (PaymentInfo) run("CompanyPayImpl", PAYMENT + reply("1", "3001", "")).items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        // The bank status keeps the joined "succ_flag_ret_code" form.
        assertEquals("1_3001", p.getBankStatus());
    }

    /**
     * The query replies carry a stat code plus error_info. The request is checked each time to use
     * packageId as req_no and the yyyyMMdd day of submitSuccessTime as tr_acdt.
     */
    private static PaymentInfo query(String succFlag, String retCode, String stat) throws Exception {
        Result r = run("CompanyPayQueryImpl", PAYMENT + reply(succFlag, retCode, "<stat>" + stat + "</stat><error_info>e</error_info>"));
        assertTrue(r.sent.get(0).contains("<body><req_no>P1</req_no><tr_acdt>20261201</tr_acdt><cms_corp_no>C01</cms_corp_no></body>"));
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        // stat 9 maps to SUCCESS, 6 to FAIL, 8 to UNKNOWN and 1 to SUBMITED. A failed head gives
        // UNKNOWN whatever stat holds.
        assertEquals(PaymentState.SUCCESS, query("0", "0000", "9").getState());
        assertEquals(PaymentState.FAIL, query("0", "0000", "6").getState());
        assertEquals(PaymentState.UNKNOWN, query("0", "0000", "8").getState());
        assertEquals(PaymentState.SUBMITED, query("0", "0000", "1").getState());
        assertEquals(PaymentState.UNKNOWN, query("1", "2100", "").getState());
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        // Pretreatment needs no reply: it only assigns the payment implementation class.
        Result r = run("ZSBPretreatment", PAYMENT);
        assertEquals("kd.ebg.aqap.banks.zsb.dc.services.payment.company.CompanyPayImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        // Only the subBizType changes, and an unsupported one fails with its name in the message.
        Result other = run("ZSBPretreatment", PAYMENT.replace("subBizType=pay", "subBizType=overseaPay"));
        assertTrue(other.error.getMessage().contains("overseaPay"));
    }
}

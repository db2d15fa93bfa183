/*
 * Exercises each CDB_DC service through ServiceRunner: balance, history balance, detail, the
 * company payment and its query, and the authorized payment and its query. Replies are Packet/Data
 * messages whose Pub part carries RetCode and RetMsg and whose Res part carries the business
 * fields. Payments first get a signing reply and then the transaction reply. Results a later query
 * needs are kept in the payment's sys fields, and the query cases feed them back through
 * payment.1.sys lines.
 */
package kd.ebg.aqap.banks.cdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of CDB_DC, run the platform's way against the front-end stand-in. */
class CdbDcServicesTest {
    /**
     * GID goes into the header and the flow number, and BankCode goes into the header.
     */
    private static final String LOGIN = "bank.GID=G01\nbank.BankCode=CDB\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CDB_DC", service, Request.parse(request));
    }

    /**
     * RetMsg is always "msg " plus the code, so a test can tell whether the bank's own message was
     * kept.
     */
    private static String reply(String code, String res) {
        return "--- reply\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Data><Pub><RetCode>" + code
                + "</RetCode><RetMsg>msg " + code + "</RetMsg></Pub><Res>" + res + "</Res></Data></Packet>\n";
    }

    private static PaymentInfo pay(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void balanceReadsTheRequestedAccount() throws Exception {
        Result r = run("BalanceImpl", LOGIN + "account=110 CNY\nproperty.cdb_acno_type=F06\n" + reply("000000",
                "<ACCT_ARRAY><BASE_ACCT_NO>110</BASE_ACCT_NO><LEDGER_BAL>88000.12</LEDGER_BAL><AVAILABLE_BAL>86000</AVAILABLE_BAL></ACCT_ARRAY>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("88000.12"), b.getCurrentBalance());
        assertEquals(new BigDecimal("86000"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        // The flow number starts with YQ followed by the login GID.
        assertTrue(sent.contains("<TransCode>STTQ0101</TransCode><GID>G01</GID><BankCode>CDB</BankCode>") && sent.contains("<Fseqno>YQG01"));
        // ACCT_TYPE comes from the cdb_acno_type property.
        assertTrue(sent.contains("<BASE_ACCT_NO>110</BASE_ACCT_NO><ACCT_TYPE>F06</ACCT_TYPE><CCY>CNY</CCY>"));
    }

    @Test
    void balanceFailsOnTheBanksCodeOrAnotherAccount() throws Exception {
        Result code = run("BalanceImpl", LOGIN + "account=110 CNY\n" + reply("000301", ""));
        // A failing RetCode surfaces with both the code and the message.
        assertTrue(code.error.getMessage().contains("000301") && code.error.getMessage().contains("msg 000301"));
        Result other = run("BalanceImpl", LOGIN + "account=110 CNY\n" + reply("000000",
                "<ACCT_ARRAY><BASE_ACCT_NO>999</BASE_ACCT_NO><LEDGER_BAL>1</LEDGER_BAL></ACCT_ARRAY>"));
        // A reply for an account other than the one requested is an error naming the returned
        // account.
        assertTrue(other.error.getMessage().contains("（999）"));
    }

    @Test
    void historyBalanceGivesOneBalancePerDay() throws Exception {
        String row = "<BAL_ARRAY><TRAN_DATE>%s</TRAN_DATE><BAL_DATE>235959</BAL_DATE><LEDGER_BAL>%s</LEDGER_BAL><CLEARED_BAL>%s</CLEARED_BAL></BAL_ARRAY>";
        // Two rows, one per day; the second has an empty CLEARED_BAL.
        Result r = run("HisBalanceImpl", LOGIN + "account=110 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000",
                String.format(row, "20261201", "87000.00", "86500.00") + String.format(row, "20261202", "88000.12", "")));
        assertNull(r.error);
        BalanceInfo first = (BalanceInfo) r.items.get(0);
        // TRAN_DATE and BAL_DATE, in HHmmss form, combine into the balance time, here 23:59:59.
        assertEquals("2026-12-01T23:59:59", first.getBalanceDateTime().toString());
        assertEquals(new BigDecimal("87000.00"), first.getCurrentBalance());
        assertEquals(new BigDecimal("86500.00"), first.getAvailableBalance());
        // An empty cleared balance gives a null available balance, not zero.
        assertNull(((BalanceInfo) r.items.get(1)).getAvailableBalance());
        assertTrue(r.sent.get(0).contains("<TransCode>STTQ0103</TransCode>")
                && r.sent.get(0).contains("<START_DATE>20261201</START_DATE><END_DATE>20261202</END_DATE>"));
        // A reply without any BAL_ARRAY fails and names the missing element.
        assertTrue(run("HisBalanceImpl", LOGIN + "account=110 CNY\n" + reply("000000", "")).error.getMessage().contains("BAL_ARRAY"));
    }

    /**
     * One transaction record, with the amount, the debit-credit flag and the reference filled in
     * by String.format.
     */
    private static final String DETAIL = "<TRAN_HIST_DETAIL><CCY>CNY</CCY><TRAN_AMT>%s</TRAN_AMT><CR_DR_MAINT_IND>%s</CR_DR_MAINT_IND>"
            + "<ACTUAL_BAL_AMT>87000.00</ACTUAL_BAL_AMT><OTH_BASE_ACCT_NO>622</OTH_BASE_ACCT_NO><OTH_ACCT_NAME>Opp</OTH_ACCT_NAME>"
            + "<NARRATIVE>goods</NARRATIVE><TRAN_DATE>20261201</TRAN_DATE><TRAN_TIME>101500</TRAN_TIME><REFERENCE>%s</REFERENCE></TRAN_HIST_DETAIL>";

    @Test
    void detailReadsDebitsAndCreditsOfTheAccount() throws Exception {
        // TodayDetailImpl also sends the requested range, as START_DATE and END_DATE in yyyyMMdd
        // form.
        Result r = run("TodayDetailImpl", LOGIN + "account=110 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("000000", String.format(DETAIL, "1000.00", "D", "REF1") + String.format(DETAIL, "5.5", "c", "REF2")));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // The account number comes from the request, not from the record.
        assertEquals("110", debit.getAccNo());
        assertEquals(new BigDecimal("1000.00"), debit.getDebitAmount());
        // The flag is read without regard to case, so a lowercase c is a credit.
        assertEquals(new BigDecimal("5.5"), credit.getCreditAmount());
        assertEquals("REF2", credit.getBankDetailNo());
        // TRAN_TIME 101500 becomes 10:15.
        assertEquals("2026-12-01T10:15", credit.getTransTime().toString());
        assertTrue(r.sent.get(0).contains("<TransCode>STTQ0108</TransCode>")
                && r.sent.get(0).contains("<START_DATE>20261201</START_DATE><END_DATE>20261202</END_DATE>"));
    }

    @Test
    void detailIsEmptyOnNoRecordAndFailsOnErrorOrUnknownFlag() throws Exception {
        String request = LOGIN + "account=110 CNY\n";
        // 000305 is treated as no records: the result is an empty list and no error.
        Result none = run("TodayDetailImpl", request + reply("000305", ""));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        assertTrue(run("TodayDetailImpl", request + reply("000301", "")).error.getMessage().contains("msg 000301"));
        // An unrecognised flag fails the query and names the flag in the message.
        assertTrue(run("TodayDetailImpl", request + reply("000000", String.format(DETAIL, "1", "X", "R")))
                .error.getMessage().contains("借贷标志:X"));
    }

    /**
     * One payment from account 110 to an account at another bank, identified by its CNAPS code;
     * useCN becomes the purpose and explanation becomes the postscript.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankDetailSeqID=D1\npayment.1.accNo=110\npayment.1.accName=Power Co\n"
            + "payment.1.currency=CNY\npayment.1.incomeAccNo=622\npayment.1.incomeAccName=Supplier\npayment.1.incomeCnaps=1021\n"
            + "payment.1.incomeBankName=Other Bank\npayment.1.useCN=goods\npayment.1.explanation=invoice 88\n";

    /**
     * The signing reply is raw text, not XML.
     */
    private static String signed(String signature) {
        return "--- reply\n" + signature + "\n";
    }

    @Test
    void companyPaymentIsSignedAndKeepsTheRequestNumber() throws Exception {
        // The signing reply has a line break and a blank inside it, and neither reaches the DN.
        // 12345.678 is sent as 12345.67, so the third decimal is dropped rather than rounded.
        Result r = run("CompanyPaymentImpl", PAYMENT + "payment.1.amount=12345.678\npayment.1.urgent=true\n" + signed("MIIB\n SIG==")
                + reply("000000", "<req_no>YQ1</req_no><tr_acdt>20261212</tr_acdt><jnl_stat>2</jnl_stat>"));
        PaymentInfo p = pay(r);
        assertEquals(PaymentState.SUBMITED, p.getState());
        // req_no and tr_acdt from the reply are kept in sys fields for the company query.
        assertEquals("YQ1", p.getSysFields().get("req_no"));
        assertEquals("20261212", p.getSysFields().get("tr_acdt"));
        // The first message sent is the one to sign and has no Signature element; the second is
        // the signed payment.
        assertTrue(r.sent.get(0).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet>") && !r.sent.get(0).contains("Signature"));
        String sent = r.sent.get(1);
        // The flags precede the payee fields in this fixed order, and area_flag is sent as an
        // empty element.
        assertTrue(sent.contains("<bank_flag>1</bank_flag><area_flag /><urgency_flag>1</urgency_flag><rcv_acno>622</rcv_acno>"));
        assertTrue(sent.contains("<amt>12345.67</amt>") && sent.contains("<purpose>goods</purpose><postscript>invoice 88</postscript>"));
        assertTrue(sent.endsWith("</Data><Signature><DN>MIIBSIG==</DN></Signature></Packet>"));
    }

    @Test
    void companyPaymentStatesFromJournalStateOrBankCode() throws Exception {
        String request = PAYMENT + "payment.1.amount=1.00\n" + signed("S");
        // With RetCode 000000, jnl_stat decides the state: 2 submitted, 6 failed, 8 unknown.
        assertEquals(PaymentState.FAIL, pay(run("CompanyPaymentImpl", request + reply("000000", "<jnl_stat>6</jnl_stat>"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run("CompanyPaymentImpl", request + reply("000000", "<jnl_stat>8</jnl_stat>"))).getState());
        PaymentInfo coded = pay(run("CompanyPaymentImpl", request + reply("E0114", "")));
        assertEquals(PaymentState.UNKNOWN, coded.getState());
        // A bank error code leaves the payment unknown, with a localized message built from the
        // code's digits instead of RetMsg.
        assertEquals("必填域缺失(0114)。", coded.getBankMsg());
    }

    /**
     * The sys fields the company payment kept, fed back as the query's keys.
     */
    private static final String KEPT = "payment.1.sys.req_no=YQ1\npayment.1.sys.tr_acdt=20261212\n";

    @Test
    void companyQuerySucceedsOnlyOnStateNine() throws Exception {
        // Only stat 9 is success: 7 fails, 2 stays unknown, and a bank error code also gives
        // unknown rather than an exception.
        Result r = run("CompanyQueryPayImpl", PAYMENT + KEPT + reply("000000", "<stat>9</stat>"));
        assertEquals(PaymentState.SUCCESS, pay(r).getState());
        assertTrue(r.sent.get(0).contains("<TransCode>STCM1002</TransCode>")
                && r.sent.get(0).contains("<req_no>YQ1</req_no><tr_acdt>20261212</tr_acdt><qry_acno>110</qry_acno>"));
        assertEquals(PaymentState.FAIL, pay(run("CompanyQueryPayImpl", PAYMENT + KEPT + reply("000000", "<stat>7</stat>"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run("CompanyQueryPayImpl", PAYMENT + KEPT + reply("000000", "<stat>2</stat>"))).getState());
        assertEquals(PaymentState.UNKNOWN, pay(run("CompanyQueryPayImpl", PAYMENT + KEPT + reply("E0129", ""))).getState());
        Result unsent = run("CompanyQueryPayImpl", PAYMENT);
        // Without a kept req_no the query fails before anything is sent.
        assertTrue(unsent.error.getMessage().contains("req_no") && unsent.sent.isEmpty());
    }

    @Test
    void authorizedPaymentSendsTheAmountInTenThousandsAndKeepsTheMessageId() throws Exception {
        // The payer's CNAPS code and bank name come from the acnt lines of the account.
        Result r = run("AuthorizedPaymentImpl", PAYMENT + "payment.1.amount=60000.00\npayment.1.bankName=CDB Beijing\n"
                + "account=110 CNY\nacnt.cnaps=6611\nacnt.bankName=CDB Beijing\n" + signed("SIG")
                + reply("000000", "<Status>A</Status><OrigMSGsID>M1</OrigMSGsID>"));
        PaymentInfo p = pay(r);
        assertEquals(PaymentState.SUBMITED, p.getState());
        // The OrigMSGsID from the reply is kept for the authorized query.
        assertEquals("M1", p.getSysFields().get("origMSGsID"));
        String sent = r.sent.get(1);
        // CorpNO is the login GID.
        assertTrue(sent.contains("<TransCode>STDC0301</TransCode>") && sent.contains("<CorpNO>G01</CorpNO><PayType>2</PayType>"));
        assertTrue(sent.contains("<PyrName>Power Co</PyrName><PyrAcct>110</PyrAcct><PyrBankNO>6611</PyrBankNO><PyrBank>CDB Beijing</PyrBank>"));
        // PayAmt is stated in ten thousands with six decimals: 60000.00 / 10000 = 6.000000.
        assertTrue(sent.contains("<PayAmt>6.000000</PayAmt>") && sent.endsWith("<Signature><DN>SIG</DN></Signature></Packet>"));
        // Signing and the transaction go to two different paths, in that order.
        assertEquals(List.of("/debankclient/SignTxControl", "/debankclient/RepDemo"), r.paths);
    }

    @Test
    void authorizedQueryMapsTheStatus() throws Exception {
        String request = PAYMENT + "payment.1.amount=1.00\npayment.1.sys.origMSGsID=M1\n";
        Result r = run("AuthorizedQueryPayImpl", request + reply("000000", "<Status>S</Status><OrigMSGsID>M1</OrigMSGsID>"));
        assertEquals(PaymentState.SUCCESS, pay(r).getState());
        assertTrue(r.sent.get(0).contains("<TransCode>STDC0302</TransCode>") && r.sent.get(0).contains("<OrigMSGsID>M1</OrigMSGsID>"));
        // Status S means success, P submitted and F failed.
        assertEquals(PaymentState.SUBMITED, pay(run("AuthorizedQueryPayImpl", request + reply("000000", "<Status>P</Status><OrigMSGsID>M1</OrigMSGsID>"))).getState());
        assertEquals(PaymentState.FAIL, pay(run("AuthorizedQueryPayImpl", request + reply("000000", "<Status>F</Status><OrigMSGsID>M1</OrigMSGsID>"))).getState());
        PaymentInfo coded = pay(run("AuthorizedQueryPayImpl", request + reply("E0131", "")));
        assertEquals(PaymentState.UNKNOWN, coded.getState());
        // Unlike the company payment, a bank error here keeps RetMsg as the message and leaves
        // origMSGsID in place.
        assertEquals("msg E0131", coded.getBankMsg());
        assertEquals("M1", coded.getSysFields().get("origMSGsID"));
        // A payment without origMSGsID fails, and the error names the missing field.
        assertTrue(run("AuthorizedQueryPayImpl", PAYMENT).error.getMessage().contains("OrigMSGsID"));
    }
}

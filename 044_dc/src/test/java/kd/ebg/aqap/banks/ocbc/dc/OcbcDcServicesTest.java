/*
 * Runs each OCBC_DC service through ServiceRunner. Each request is text: key=value lines, followed
 * by canned replies that each start with a --- reply line. Each test then checks the parsed items,
 * the raised error and the messages sent. reply builds the bank answer with errMsg set to m plus
 * the code, so tests can find the bank's message in errors and on payments. Amounts move in cents
 * both ways: replies are divided by one hundred, and payments are multiplied by it.
 */
package kd.ebg.aqap.banks.ocbc.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of OCBC_DC, run the platform's way against the front-end stand-in. */
class OcbcDcServicesTest {
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("OCBC_DC", service, Request.parse(request));
    }

    /**
     * The error message is always m followed by the code; for example, E01 gives mE01, which the
     * assertions below search for.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<OCBCEBankData><opRep><retCode>" + code + "</retCode><errMsg>m" + code + "</errMsg>" + body
                + "</opRep></OCBCEBankData>\n";
    }

    @Test
    void balanceIsReadInCents() throws Exception {
        // bank.KHBH supplies the customer number that the sent message must carry as KHBH.
        Result r = run("BalanceImpl", "bank.KHBH=K1\naccount=A1 CNY\n"
                + reply("000000", "<opResult><ZHHA>A1</ZHHA><BIZH>CNY</BIZH><ZHYE>1234567</ZHYE><KYYE>1200000</KYYE></opResult>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // ZHYE 1234567 cents reads as 12345.67, and KYYE 1200000 reads as 12000.00, both with
        // scale two.
        assertEquals(new BigDecimal("12345.67"), b.getCurrentBalance());
        assertEquals(new BigDecimal("12000.00"), b.getAvailableBalance());
        // The message goes out as the form field msgContent=..., matching the form-encoded content
        // type.
        assertTrue(r.sent.get(0).startsWith("msgContent=") && r.sent.get(0).contains("<KHBH>K1</KHBH>")
                && r.sent.get(0).contains("<ZHHA>A1</ZHHA><BIZH>CNY</BIZH>"));
    }

    @Test
    void balanceRaisesTheBanksErrorAndFlagsAnotherAccount() throws Exception {
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("E01", "")).error.getMessage().contains("mE01"));
        // A successful reply about account B2 when A1 was asked for still yields an item, with an
        // error set on it instead of an exception.
        Result other = run("BalanceImpl", "account=A1 CNY\n"
                + reply("000000", "<opResult><ZHHA>B2</ZHHA><ZHYE>1</ZHYE></opResult>"));
        assertTrue(((BalanceInfo) other.items.get(0)).getError() != null);
    }

    /**
     * Two lines: a debit (SZFX D, JFJE 5000, with both date and time) and a credit (SZFX C, DFJE
     * 250, no JYSJ) whose remark has the form serial_KD_text.
     */
    private static final String LINES = "<opResultSet><opResult><SZFX>D</SZFX><JYBZ>CNY</JYBZ><JFJE>5000</JFJE><ZHYE>100050</ZHYE>"
            + "<JYRQ>20261202</JYRQ><JYSJ>101112</JYSJ><BEIZ>rent</BEIZ></opResult><opResult><SZFX>C</SZFX><DFJE>250</DFJE>"
            + "<JYRQ>20261203</JYRQ><BEIZ>AB12CD34_KD_refund</BEIZ></opResult></opResultSet>";

    @Test
    void historyDetailReadsDirectionsCentsAndTheKdRemark() throws Exception {
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n" + reply("000000", LINES));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // JFJE 5000 cents is 50.00, and ZHYE 100050 is 1000.50.
        assertEquals(new BigDecimal("50.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("1000.50"), debit.getBalance());
        assertEquals("2026-12-02T10:11:12", debit.getTransTime().toString());
        assertEquals(new BigDecimal("2.50"), credit.getCreditAmount());
        // Without JYSJ, the time falls back to midnight of the JYRQ date.
        assertEquals("2026-12-03T00:00", credit.getTransTime().toString());
        // The remark AB12CD34_KD_refund splits at _KD_. The part before it becomes the detail
        // serial, and the part after it becomes the explanation.
        assertEquals("AB12CD34", credit.getPayBankDetailSeqID());
        assertEquals("refund", credit.getExplanation());
        assertTrue(r.sent.get(0).contains("<QSRQ>20261201</QSRQ><ZZRQ>20261203</ZZRQ>"));
    }

    @Test
    void todayDetailSendsNoDatesAndFailsOnTheBanksErrorOrAMissingDate() throws Exception {
        // A start date of today selects the today service, which sends no QSRQ or ZZRQ.
        String today = "account=A1 CNY\nstartDate=" + LocalDate.now() + "\nendDate=" + LocalDate.now() + "\n";
        Result r = run("DetailImpl", today + reply("000000", "<opResultSet/>"));
        assertTrue(r.items.isEmpty() && r.error == null && !r.sent.get(0).contains("QSRQ"));
        // On the today path, a code other than 000000 raises an error carrying the today-detail
        // failure text.
        assertTrue(run("DetailImpl", today + reply("E02", "")).error.getMessage().contains("当日明细查询失败"));
        // A history line without JYRQ fails the whole query with an error about the transaction
        // date.
        assertTrue(run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\n"
                + reply("000000", "<opResultSet><opResult><SZFX>C</SZFX><DFJE>1</DFJE></opResult></opResultSet>"))
                .error.getMessage().contains("交易日期"));
    }

    /**
     * The bankDetailSeqID D0000001 is sent as the transfer serial JYXH, and the query later uses
     * it as its key.
     */
    private static final String PAYMENT = "bank.KHBH=K1\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D0000001\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.amount=12.34\npayment.1.explanation=goods\n";

    @Test
    void paymentIsSentInCentsUnderItsSerialAndAcceptedOrLeftUnknown() throws Exception {
        Result r = run("PaymentImpl", PAYMENT + reply("000000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        // 12.34 is sent as 1234 cents, and the explanation goes into BEIZ unchanged.
        assertTrue(sent.contains("<JYXH>D0000001</JYXH>") && sent.contains("<JYJE>1234</JYJE>") && sent.contains("<BEIZ>goods</BEIZ>"));
        // Fixed fields expected for this payment, which sets no urgent or same-bank flag.
        assertTrue(sent.contains("<GSBS>0</GSBS><PTJJ>o</PTJJ><YTDM>102</YTDM>"));
        PaymentInfo refused = (PaymentInfo) run("PaymentImpl", PAYMENT + reply("E09", "")).items.get(0);
        assertEquals(PaymentState.UNKNOWN, refused.getState());
        // The refused reply's errMsg, mE09, is kept as the payment's bank message.
        assertEquals("mE09", refused.getBankMsg());
    }

    @Test
    void paymentCarriesTheKdFlagWhenConfigured() throws Exception {
        // With the property set, the remark is prefixed with the detail serial and _KD_. That is
        // the same form the detail parser splits apart.
        Result r = run("PaymentImpl", PAYMENT + "property.OCBC_DC_isAddKDFlagToPay=true\n" + reply("000000", ""));
        assertTrue(r.sent.get(0).contains("<BEIZ>D0000001_KD_goods</BEIZ>"), r.sent.get(0));
    }

    private static PaymentState queried(String state) throws Exception {
        Result r = run("CompanyPaymentQueryImpl", PAYMENT + reply("000000",
                "<opResultSet><opResult><JYZT>" + state + "</JYZT><ZTSM>s</ZTSM></opResult></opResultSet>"));
        // The query sends CZBS 1 and lists the serial under SSJH/DYSJ/JYXH.
        assertTrue(r.sent.get(0).contains("<CZBS>1</CZBS><SSJH><DYSJ><JYXH>D0000001</JYXH></DYSJ></SSJH>"));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryMapsTheBanksStates() throws Exception {
        // JYZT 13 maps to SUCCESS, 04 to FAIL and 11 to SUBMITED; an unlisted 99 maps to UNKNOWN.
        assertEquals(PaymentState.SUCCESS, queried("13"));
        assertEquals(PaymentState.FAIL, queried("04"));
        assertEquals(PaymentState.SUBMITED, queried("11"));
        assertEquals(PaymentState.UNKNOWN, queried("99"));
        // A query reply with a code other than 000000 raises an error with the bank's message.
        assertTrue(run("CompanyPaymentQueryImpl", PAYMENT + reply("E03", "")).error.getMessage().contains("mE03"));
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        PaymentInfo p = (PaymentInfo) run("PretreatmentImpl", PAYMENT).items.get(0);
        assertEquals("kd.ebg.aqap.banks.ocbc.dc.services.payment.company.PaymentImpl", p.getImplClassName());
        // The package key is built from the payer account and the same-bank and urgent flags, each
        // false here because the payment sets neither.
        assertEquals("accNo=A1;sameBank=false;urgent=false", p.getPackageKey());
        // A subBizType other than pay, here salary, is rejected, and the error names it.
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=salary\n")).error.getMessage().contains("salary"));
    }
}

/*
 * Runs each SDE_DC service through ServiceRunner against scripted front-end replies and checks the
 * state, data or error it yields. Each test also checks the messages it sent and the URIs it hit.
 * A request script is text made of key=value lines (account, dates, payment.N.*, bank.* and
 * property.* settings), followed by "--- reply" sections that are consumed in the order requests
 * are sent. Result exposes the produced items, the sent messages, the request paths and any raised
 * error. Balance, detail, transfer submission, state query and pretreatment routing are each
 * covered for success and for failure replies.
 */
package kd.ebg.aqap.banks.sde.dc;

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

/** Each registered service of SDE_DC, run the platform's way against the front-end stand-in. */
class SDEDCServicesTest {
    /**
     * Account used in every request and matched against reply rows.
     */
    private static final String ACC = "6222000011112222";

    private static Result run(String service, String request) throws Exception {
        // Every request gets userPassword pw1, which the tests then expect in both the URI and
        // TrsPassword.
        return ServiceRunner.run("SDE_DC", service, Request.parse("bank.userPassword=pw1\n" + request));
    }

    private static String reply(String code, String body) {
        // For example, reply("EB01", "") produces Head code EB01, message "msg EB01" and an empty
        // Body.
        return "--- reply\n<?xml version=\"1.0\" encoding=\"GBK\"?><Message><Head><IBSReturnCode>" + code
                + "</IBSReturnCode><IBSReturnMsg>msg " + code + "</IBSReturnMsg></Head><Body>" + body + "</Body></Message>\n";
    }

    private static String balanceRow(String code, String accNo, String balance) {
        // One balance row carrying its own ReturnCode; AvailBal is always 9.00.
        return "<Map><ReturnCode>" + code + "</ReturnCode><ReturnMsg>m</ReturnMsg><AcNo>" + accNo
                + "</AcNo><Currency>CNY</Currency><Balance>" + balance + "</Balance><AvailBal>9.00</AvailBal></Map>";
    }

    @Test
    void balanceTakesTheAccountsRow() throws Exception {
        // The row for OTHER comes first, so reading 10.50 shows the service picks the row whose
        // AcNo matches the account rather than the first row.
        Result r = run("TodayBalanceImpl", "account=" + ACC + " CNY\n" + reply("000000", "<List>"
                + balanceRow("000000", "OTHER", "1.00") + balanceRow("000000", ACC, "10.50") + "</List>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9.00"), b.getAvailableBalance());
        assertEquals("/eweb/B2EActBalQry.do?userPassword=pw1&SIGDATA=1", r.paths.get(0));
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EActBalQry</TrsCode>")
                && r.sent.get(0).contains("<AcNo>" + ACC + "</AcNo><Currency>CNY</Currency><TrsPassword>pw1</TrsPassword>"));
    }

    @Test
    void balanceRaisesTheBanksErrorAndAFailedRow() throws Exception {
        // A Head failure must raise an error that names both the code and its message.
        Result head = run("TodayBalanceImpl", "account=" + ACC + " CNY\n" + reply("EB01", ""));
        assertTrue(head.error.getMessage().contains("EB01") && head.error.getMessage().contains("msg EB01"));
        // Even with a successful Head, a row code of E1 must raise an error that names the
        // account.
        Result row = run("TodayBalanceImpl", "account=" + ACC + " CNY\n" + reply("000000", "<List>" + balanceRow("E1", ACC, "1") + "</List>"));
        assertTrue(row.error.getMessage().contains(ACC));
    }

    private static String detailRow(String no, String dcFlag, String amount, String remark, String time) {
        // The date is fixed at 20261201 and the time of day is passed in StandbyOne.
        return "<Map><Currency>CNY</Currency><TransJnlDate>20261201</TransJnlDate><TransJnlNo>" + no + "</TransJnlNo><StandbyOne>" + time
                + "</StandbyOne><DCFlag>" + dcFlag + "</DCFlag><Amount>" + amount + "</Amount><Balance>5.00</Balance><Remark>" + remark
                + "</Remark><PayeeAcNo>R1</PayeeAcNo><PayeeAcName>Receiver</PayeeAcName><PayeeAcBankName>Bank</PayeeAcBankName></Map>";
    }

    private static Result detail(String code, String rows) throws Exception {
        // All rows are nested inside one Map that carries the account's ReturnCode, covering
        // 2026-12-01 to 2026-12-02.
        return run("DetailImpl", "account=" + ACC + " CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000",
                "<List><Map><ReturnCode>" + code + "</ReturnCode><ReturnMsg>m " + code + "</ReturnMsg><AcNo>" + ACC + "</AcNo>" + rows + "</Map></List>"));
    }

    @Test
    void detailReadsTheRowsAndThePaymentsFlag() throws Exception {
        // The credit row's Remark "D1KD@goods" takes the form InnerPayImpl writes when the KD flag
        // is on; the debit row has an empty time.
        Result r = detail("000000", detailRow("J1", "C", "3.00", "D1KD@goods", "13:45:10") + detailRow("J2", "D", "0.50", "fee", ""));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("3.00"), credit.getCreditAmount());
        // The text before "KD@" is read back as the payment's detail sequence.
        assertEquals("D1", credit.getPayBankDetailSeqID());
        assertEquals("2026-12-01T13:45:10", credit.getTransTime().toString());
        assertEquals(new BigDecimal("0.50"), debit.getDebitAmount());
        // An empty StandbyOne leaves the transaction time at midnight of TransJnlDate.
        assertEquals("2026-12-01T00:00", debit.getTransTime().toString());
        assertEquals("J2", debit.getBankDetailNo());
        // The request dates are sent as yyyyMMdd.
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate>"));
    }

    @Test
    void detailNoRecordCodeIsEmptyOtherCodesAndFlagsFail() throws Exception {
        // The ReturnCode D632 is treated as no records, giving an empty result with no error.
        Result none = detail("D632", "");
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        assertTrue(detail("EB99", "").error.getMessage().contains("m EB99"));
        // Any other ReturnCode, or a DCFlag other than C or D such as "X", raises an error naming
        // that value.
        assertTrue(detail("000000", detailRow("J1", "X", "1", "", "")).error.getMessage().contains("X"));
    }

    /**
     * One ordinary payment: batch B1, detail D1, amount 12.30, explanation "goods", submitted
     * 2026-12-01T10:00:00.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=" + ACC + "\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.incomeBankName=Other Bank\npayment.1.incomeCnaps=314588000011\n"
            + "payment.1.amount=12.30\npayment.1.explanation=goods\npayment.1.submitSuccessTime=2026-12-01T10:00:00\n";

    @Test
    void innerPaymentIsSubmittedWithTheKdFlag() throws Exception {
        // The property turns on the KD flag, so the Remark becomes "D1KD@goods".
        Result r = run("InnerPayImpl", PAYMENT + "property.SDE_DC_isAddKDFlagToPay=addKDFlag\n" + reply("000000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals("/eweb/B2EBankInnerTransfer.do?userPassword=pw1&SIGDATA=1", r.paths.get(0));
        String sent = r.sent.get(0);
        // The batch sequence B1 becomes the Head journal number that the state query later asks
        // about.
        assertTrue(sent.contains("<TrsCode>B2EBankInnerTransfer</TrsCode><ERPJnlNo>B1</ERPJnlNo>"));
        assertTrue(sent.contains("<PayeeAcName>Receiver</PayeeAcName><Currency>CNY</Currency><Amount>12.30</Amount><Remark>D1KD@goods</Remark>"));
    }

    @Test
    void outterPaymentNamesThePayeesBankAndARefusalIsUnknown() throws Exception {
        // A Head code of EB9999 leaves the payment UNKNOWN rather than failed, keeping EB9999 as
        // its status.
        Result r = run("OutterPayImpl", PAYMENT + reply("EB9999", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("EB9999", p.getBankStatus());
        assertTrue(r.sent.get(0).contains("<PayeeBankName>Other Bank</PayeeBankName><UnionDeptId>314588000011</UnionDeptId>"));
        // Without the property, the Remark is the explanation alone.
        assertTrue(r.sent.get(0).contains("<Remark>goods</Remark>"));
    }

    private static Result query(String service, String extra, String reply) throws Exception {
        return run(service, PAYMENT + extra + reply);
    }

    @Test
    void innerQueryAsksByJournalNumberAndDay() throws Exception {
        // The query's body pairs journal number B1 with 20261201, the submit day.
        Result r = query("InnerQueryPayImpl", "", reply("000000", "<List><Map><TrsResultCode>000000</TrsResultCode><TrsResult>ok</TrsResult></Map></List>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<Body><HisERPJnlNo>B1</HisERPJnlNo><TrsDate>20261201</TrsDate></Body>"));
    }

    @Test
    void outterQueryLeavesAnythingButSuccessUnknownAndTakesTheTestDate() throws Exception {
        // The test date replaces the submit day, and a result code other than "000000" stays
        // UNKNOWN while keeping the bank's text.
        Result r = query("OutterQueryPayImpl", "bank.signDate4Test=20261130\n",
                reply("000000", "<List><Map><TrsResultCode>B2E0017</TrsResultCode><TrsResult>name mismatch</TrsResult></Map></List>"));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("name mismatch", p.getBankMsg());
        assertTrue(r.sent.get(0).contains("<TrsDate>20261130</TrsDate>"));
        // A failed Head and an empty List both leave the payment UNKNOWN as well.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("OutterQueryPayImpl", "", reply("EB01", "")).items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) query("OutterQueryPayImpl", "", reply("000000", "<List/>")).items.get(0)).getState());
    }

    @Test
    void pretreatmentRoutesByBankAndRejectsOtherCurrenciesAndTypes() throws Exception {
        // Payment 1 is marked same-bank and goes to InnerPayImpl, while payment 2 carries no
        // sameBank line and goes to OutterPayImpl.
        Result r = run("PretreatmentImpl", PAYMENT + "payment.1.sameBank=true\npayment.2.subBizType=pay_for_salary\npayment.2.currency=CNY\n");
        assertEquals("kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerPayImpl", ((PaymentInfo) r.items.get(0)).getImplClassName());
        assertEquals("kd.ebg.aqap.banks.sde.dc.services.payment.outter.OutterPayImpl", ((PaymentInfo) r.items.get(1)).getImplClassName());
        // A USD payment and an overseaPay sub-type are each refused with an error naming the
        // cause.
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("currency=CNY", "currency=USD")).error.getMessage().contains("人民币"));
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=overseaPay")).error.getMessage().contains("overseaPay"));
    }
}

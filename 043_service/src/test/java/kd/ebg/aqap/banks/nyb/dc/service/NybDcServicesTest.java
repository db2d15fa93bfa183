package kd.ebg.aqap.banks.nyb.dc.service;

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
 * Each registered service of NYB_DC, run the platform's way against the front-end stand-in. The
 * front-end is a Hessian service, so each reply is the bank's message as a Hessian string reply.
 */
class NybDcServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("NYB_DC", service, Request.parse(request));
    }

    /** The bank's message as a Hessian 1 string reply; spaces after it keep both length bytes below 0x80. */
    private static String reply(String code, String msg, String body) {
        StringBuilder xml = new StringBuilder("<response><header/><body><entity><retCode>" + code + "</retCode><retMsg>"
                + msg + "</retMsg>" + body);
        while (xml.length() % 256 >= 128) {
            xml.append(' ');
        }
        return "--- reply\nr\u0001\u0000S" + (char) (xml.length() >> 8) + (char) (xml.length() & 0xff) + xml + "z\n";
    }

    private static String reply(String code, String msg, String entity, String body) {
        return reply(code, msg, entity + "</entity>" + body + "</body></response>");
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        Result r = run("TodayBalanceImpl", "account=6666001 CNY\n" + reply("000000", "ok",
                "<currencyCode>CNY</currencyCode><remainMoney>5200.75</remainMoney><usableMoney>5100</usableMoney>", ""));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("5200.75"), b.getCurrentBalance());
        assertEquals(new BigDecimal("5100"), b.getAvailableBalance());
        assertTrue(r.sent.get(0).contains("transfer") && r.sent.get(0).contains("<tradeCode>DealQueryCurBal</tradeCode>"));
        assertTrue(r.sent.get(0).contains("<entity><accountCode>6666001</accountCode><acct_seqno>0</acct_seqno></entity>"));
    }

    @Test
    void balanceRaisesTheBanksCodeAndMessage() throws Exception {
        Result r = run("TodayBalanceImpl", "account=6666001 CNY\n" + reply("E10001", "no such account", "", ""));
        assertTrue(r.error.getMessage().contains("E10001") && r.error.getMessage().contains("no such account"));
    }

    private static String row(int i, String sign) {
        return "<entity><otherAccount>O" + i + "</otherAccount><otherName>N" + i + "</otherName><tradeTime>2026-12-02 09:30:0"
                + (i % 10) + "</tradeTime><tradeMoney>" + i + ".10</tradeMoney><tradeSign>" + sign + "</tradeSign>"
                + "<remainMoney>9" + i + "</remainMoney><detailCode>DC" + i + "</detailCode></entity>";
    }

    @Test
    void detailPagesOnWhileAPageIsFullAndSplitsDebitsFromCredits() throws Exception {
        StringBuilder full = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            full.append(row(i, i == 10 ? "9" : i % 2 == 1 ? "1" : "0"));
        }
        Result r = run("DetailImpl", "account=6666001 CNY\nstartDate=2026-12-01\nendDate=2026-12-05\n"
                + reply("000000", "ok", "", "<list>" + full + "</list>")
                + reply("000000", "ok", "", "<list>" + row(11, "0") + "</list>"));
        assertNull(r.error);
        assertEquals(10, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(9);
        assertEquals(new BigDecimal("1.10"), debit.getDebitAmount());
        assertEquals(0, debit.getCreditAmount().signum());
        assertEquals(new BigDecimal("11.10"), credit.getCreditAmount());
        assertEquals("O11", credit.getOppAccNo());
        assertEquals(new BigDecimal("911"), credit.getBalance());
        assertEquals("2026-12-02T09:30:01", debit.getTransTime().toString());
        assertTrue(r.sent.get(0).contains("<beginDate>2026-12-01</beginDate><endDate>2026-12-05</endDate><pageCount>10</pageCount><pageNo>1</pageNo>"));
        assertTrue(r.sent.get(1).contains("<pageNo>2</pageNo>"));
    }

    @Test
    void detailStopsOnAnEmptyPageAndFailsOnTheBanksCode() throws Exception {
        Result empty = run("DetailImpl", "account=6666001 CNY\n" + reply("000000", "ok", "", "<list/>"));
        assertNull(empty.error);
        assertTrue(empty.items.isEmpty());
        Result failed = run("DetailImpl", "account=6666001 CNY\n" + reply("E2", "date out of range", "", ""));
        assertTrue(failed.error.getMessage().contains("E2 date out of range"));
    }

    private static final String PAY = "payment.1.bankBatchSeqID=NB1\npayment.1.bankDetailSeqID=ND1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=6666001\npayment.1.accName=Payer\npayment.1.incomeAccNo=6666999\npayment.1.incomeAccName=Payee\n"
            + "payment.1.incomeCnaps=313581003284\npayment.1.amount=1500.00\npayment.1.explanation=fee\n"
            + "payment.1.sameBank=true\npayment.1.sameCity=true\n";

    @Test
    void paymentIsSubmittedAndKeepsTheBillCode() throws Exception {
        Result r = run("SingleBankPayImpl", PAY + reply("000000", "accepted", "<billCode>NB1</billCode>", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("NB1", p.getBankRefID());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tradeCode>DealTransfer</tradeCode><serialId>NB1</serialId>"));
        assertTrue(sent.contains("<billCode>NB1</billCode><payerAccount>6666001</payerAccount>"));
        assertTrue(sent.contains("<tradeMoney>1500.00</tradeMoney><urgentFlag>0</urgentFlag><privateFlag>1</privateFlag>"
                + "<cityFlag>0</cityFlag><bankFlag>0</bankFlag><tradeMemo>fee</tradeMemo>"));
    }

    @Test
    void paymentNotAcceptedIsUnknown() throws Exception {
        Result r = run("SingleBankPayImpl", PAY + reply("E99", "busy", "<billCode>NB1</billCode>", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("busy", p.getBankMsg());
    }

    private static PaymentInfo query(String code) throws Exception {
        Result r = run("SingleBankQueryPayImpl", PAY + "payment.1.bankRefID=NB1\n" + reply(code, "m", "", ""));
        assertTrue(r.sent.get(0).contains("<tradeCode>DealQueryTransfer</tradeCode>") && r.sent.get(0).contains("<billCode>NB1</billCode>"));
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void queryPaymentMapsTheBanksCodes() throws Exception {
        assertEquals(PaymentState.SUCCESS, query("000000").getState());
        assertEquals(PaymentState.FAIL, query("000001").getState());
        assertEquals(PaymentState.SUBMITED, query("000002").getState());
        assertEquals(PaymentState.UNKNOWN, query("E1").getState());
    }

    @Test
    void queryPaymentWithoutBillCodeSendsNothing() throws Exception {
        Result r = run("SingleBankQueryPayImpl", PAY);
        assertTrue(r.error.getMessage().contains("billCode"));
        assertTrue(r.sent.isEmpty());
    }

    @Test
    void pretreatmentRoutesPaymentsToTheTransferAndRejectsOverseaPayments() throws Exception {
        Result r = run("PretreatmentIml", PAY);
        assertEquals("kd.ebg.aqap.banks.nyb.dc.service.payment.single.SingleBankPayImpl",
                ((PaymentInfo) r.items.get(0)).getImplClassName());
        Result oversea = run("PretreatmentIml", PAY.replace("subBizType=pay", "subBizType=overseaPay"));
        assertTrue(oversea.error.getMessage().contains("不支持的业务类型"));
    }
}

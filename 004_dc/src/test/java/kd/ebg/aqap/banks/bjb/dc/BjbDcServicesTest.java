/*
 * Runs each BJB_DC service through ServiceRunner with a scripted request text. Its key=value lines
 * give bank settings, accounts, dates, properties and payments, and its "--- reply" blocks answer
 * requests in the order they go out, as the sent counts show. Each Result exposes the requests
 * sent, the items produced and any error, so the tests check both the outgoing XML and the states
 * read back. Runs through run drop the session first, so queries send login, signed login, then
 * the query. Payments sign their order first, so there the order is sent first and the submit
 * fourth.
 */
package kd.ebg.aqap.banks.bjb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of BJB_DC, run the platform's way against the front-end stand-in. */
class BjbDcServicesTest {
    /**
     * U001 is asserted as the userID in the logon request.
     */
    private static final String BANK = "bank.userID=U001\nbank.userPWD=P001\n";
    /**
     * Gives two replies for the login. The sign content of the first is sent on as reqData with
     * netType=3, and the second puts text and "|" before a logon reply with code 0.
     */
    private static final String LOGIN = "--- reply\n<sign>TE9HSU4=</sign>\n--- reply\nS01|" + rep("CebankUserLogonOp", "0", "ok", "") + "\n";
    /**
     * The sign content of this reply becomes the submit's reqData, as appointPay checks.
     */
    private static final String PAY_SIGN = "--- reply\n<sign>UEFZ</sign>\n";

    /** The platform keeps the session between runs; each run here starts without one, so it logs in first. */
    private static void dropSession() {
        // A BJB_DC context exists only while clearToken runs and is removed afterwards, so the run
        // sets up its own.
        EBContext context = new EBContext();
        context.setBankVersionID("BJB_DC");
        EBContext.setContext(context);
        LoginImpl.getInstance().clearToken();
        EBContext.setContext(null);
    }

    private static String rep(String op, String code, String msg, String body) {
        // The reply carries the GB18030 declaration the parsers read with. retCode and errMsg come
        // first, and any body follows errMsg inside opRep.
        return "<?xml version=\"1.0\" encoding=\"GB18030\"?><BCCBEBankData><opRep><opName>" + op + "</opName><retCode>" + code
                + "</retCode><errMsg>" + msg + "</errMsg>" + body + "</opRep></BCCBEBankData>";
    }

    private static String reply(String op, String code, String msg, String body) {
        return "--- reply\n" + rep(op, code, msg, body) + "\n";
    }

    private static Result run(String service, String request) throws Exception {
        dropSession();
        return keepingSession(service, request);
    }

    /**
     * Any session an earlier run left is kept, so no login replies need to be scripted.
     */
    private static Result keepingSession(String service, String request) throws Exception {
        return ServiceRunner.run("BJB_DC", service, Request.parse(request));
    }

    /** What was sent, form fields decoded. */
    private static List<String> sent(Result r) {
        // Query requests are URL-encoded in GB18030 and are decoded here before matching. The
        // unsigned payment XML is checked on r.sent directly.
        return r.sent.stream().map(s -> URLDecoder.decode(s, Charset.forName("GB18030"))).collect(Collectors.toList());
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    // ---- balances

    @Test
    void todayBalanceReadsEachAccountsBalance() throws Exception {
        // The comma-grouped 1,234.50 reads as 1234.50 for both the current and the available
        // balance.
        Result r = run("TodayBalanceImpl", BANK + "account=A1 CNY\n" + LOGIN + reply("CebankQueryAllBalanceOp", "0", "ok",
                "<opResultSet><opResult><Acct>A1</Acct><AcctName>Co</AcctName><acctCur>CNY</acctCur><Balance>1,234.50</Balance></opResult></opResultSet>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("1234.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1234.50"), b.getAvailableBalance());
        List<String> sent = sent(r);
        // Entry 0 is the logon XML, entry 1 the signed login form and entry 2 the balance query.
        assertTrue(sent.get(0).contains("<opName>CebankUserLogonOp</opName>") && sent.get(0).contains("<userID>U001</userID>"));
        assertEquals("netType=3&reqData=TE9HSU4=", sent.get(1));
        assertTrue(sent.get(2).startsWith("opName=CebankQueryAllBalanceOp&reqData=<BCCBEBankData><opReq>"));
        assertTrue(sent.get(2).contains("<queryNum>1</queryNum>") && sent.get(2).contains("<accountNo>A1</accountNo>"));
    }

    @Test
    void collectAccountBalanceReadsAvailableAndLastDay() throws Exception {
        // acc_no_type for A9 routes the account to CebankQueryAvailableBalanceOp. Its balance,
        // AvailableBalance and hisBal fill the current, available and last-day balances.
        Result r = run("CollectAccNoTodayBalanceImpl", BANK + "property.acc_no_type@A9=collection\naccount=A9 CNY\n" + LOGIN
                + reply("CebankQueryAvailableBalanceOp", "0", "ok", "<opResult><acctName>Pool</acctName><acctCur>CNY</acctCur>"
                + "<balance>10,000.00</balance><AvailableBalance>9,500.50</AvailableBalance><hisBal>8,000.00</hisBal></opResult>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10000.00"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9500.50"), b.getAvailableBalance());
        assertEquals(new BigDecimal("8000.00"), b.getLastDayAvlBalance());
        assertTrue(sent(r).get(2).contains("<opName>CebankQueryAvailableBalanceOp</opName>") && sent(r).get(2).contains("<accountNo>A9</accountNo>"));
    }

    @Test
    void lastDayBalanceReadsCurrentAndYesterday() throws Exception {
        // bjb_dc_balance_interface selects CebankQueryBalanceOp, whose hisBal is read as the
        // last-day balance.
        Result r = run("LastDayBalanceImpl", BANK + "property.bjb_dc_balance_interface=CebankQueryBalanceOp\naccount=A1 CNY\n" + LOGIN
                + reply("CebankQueryBalanceOp", "0", "ok", "<opResult><acctCur>CNY</acctCur><balance>2,500.00</balance><hisBal>2,000.00</hisBal></opResult>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("2500.00"), b.getCurrentBalance());
        assertEquals(new BigDecimal("2000.00"), b.getLastDayAvlBalance());
        assertTrue(sent(r).get(2).contains("<opName>CebankQueryBalanceOp</opName>"));
    }

    @Test
    void balanceFailsWithTheBanksCodeOrAnEmptyBalance() throws Exception {
        // A non-zero code fails the run with code and message in the error. An empty balance fails
        // with 银行返回当前余额为空 even under code 0.
        Result code = run("TodayBalanceImpl", BANK + "account=A1 CNY\n" + LOGIN + reply("CebankQueryAllBalanceOp", "E101", "no such account", ""));
        assertTrue(code.error.getMessage().contains("E101") && code.error.getMessage().contains("no such account"));
        Result empty = run("LastDayBalanceImpl", BANK + "account=A1 CNY\n" + LOGIN
                + reply("CebankQueryBalanceOp", "0", "ok", "<opResult><acctCur>CNY</acctCur><balance></balance><hisBal></hisBal></opResult>"));
        assertTrue(empty.error.getMessage().contains("银行返回当前余额为空"));
    }

    // ---- login

    @Test
    void loginFailsOnTheBanksCodeOrAReplyWithoutSession() throws Exception {
        String signed = "--- reply\n<sign>TE9HSU4=</sign>\n";
        // With nothing before "|" and code EBLN01, the error carries the bank's code and message,
        // and only the two login requests go out.
        Result code = run("TodayBalanceImpl", BANK + "account=A1 CNY\n" + signed + "--- reply\n|" + rep("CebankUserLogonOp", "EBLN01", "password wrong", "") + "\n");
        assertTrue(code.error.getMessage().contains("EBLN01") && code.error.getMessage().contains("password wrong"));
        assertEquals(2, code.sent.size());
        // A logon reply without any "|" fails with 银行未返回约定格式数据.
        Result form = run("TodayBalanceImpl", BANK + "account=A1 CNY\n" + signed + "--- reply\n" + rep("CebankUserLogonOp", "0", "ok", "") + "\n");
        assertTrue(form.error.getMessage().contains("银行未返回约定格式数据"));
        // A signing reply without sign content fails the login with 登录获取dse_sessionId失败.
        Result sign = run("TodayBalanceImpl", BANK + "account=A1 CNY\n--- reply\n<error>no cert</error>\n");
        assertTrue(sign.error.getMessage().contains("登录获取dse_sessionId失败"));
    }

    @Test
    void paymentsLogInAnewWhileQueriesKeepTheSession() throws Exception {
        String balance = reply("CebankQueryAllBalanceOp", "0", "ok", "<opResultSet/>");
        // A fresh run sends three requests, while a run that keeps the session sends only the
        // query.
        assertEquals(3, run("TodayBalanceImpl", BANK + "account=A1 CNY\n" + LOGIN + balance).sent.size());
        assertEquals(1, keepingSession("TodayBalanceImpl", BANK + "account=A1 CNY\n" + balance).sent.size());
        // Even with a session held, a payment signs its order, logs in again and submits, making
        // four requests.
        Result pay = keepingSession("CommPayImpl", APPOINT + PAY_SIGN + LOGIN + reply("CebankPayWithPrecontractOp", "0", "ok", ""));
        assertEquals(4, pay.sent.size());
        assertEquals(PaymentState.SUBMITED, payment(pay, 0).getState());
    }

    // ---- details

    private static final String ROW = "<opResult><tranDate>20261201</tranDate><tranTime>093015</tranTime><dateNetSerial>%s</dateNetSerial>"
            + "<tranDirection>%s</tranDirection><tranAmt>%s</tranAmt><balanceCurrent>8,800.00</balanceCurrent><tranAcctNo>R1</tranAcctNo>"
            + "<tranAcctName>Payee</tranAcctName><tranBankName>Bank</tranBankName><tranSummary>rent</tranSummary></opResult>";

    @Test
    void todayDetailFollowsPagesByTotal() throws Exception {
        // totalNum 101 over pages of 100 makes parse ask for page 2. On page 2, 101 is not above
        // 200, so two lines come back from two requests.
        Result r = run("TodayDetailImpl", BANK + "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-01\n" + LOGIN
                + reply("CebankDetailQueryByPageOp", "0", "ok", "<totalNum>101</totalNum><opResultSet>" + String.format(ROW, "N1", "D", "1,200.00") + "</opResultSet>")
                + reply("CebankDetailQueryByPageOp", "0", "ok", "<totalNum>101</totalNum><opResultSet>" + String.format(ROW, "N2", "C", "0.01") + "</opResultSet>"));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("1200.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("8800.00"), debit.getBalance());
        assertEquals("N1", debit.getBankDetailNo());
        // tranDate 20261201 and tranTime 093015 are joined into one timestamp.
        assertEquals("2026-12-01T09:30:15", debit.getTransTime().toString());
        assertEquals(new BigDecimal("0.01"), credit.getCreditAmount());
        List<String> sent = sent(r);
        assertTrue(sent.get(2).contains("<acctNo>A1</acctNo><startDate>20261201</startDate><endDate>20261201</endDate>")
                && sent.get(2).contains("<startPageNo>1</startPageNo><pageSize>100</pageSize>"));
        assertTrue(sent.get(3).contains("<startPageNo>2</startPageNo>"));
    }

    @Test
    void hisDetailReadsPastDays() throws Exception {
        Result r = run("HisDetailImpl", BANK + "account=A1 CNY\nstartDate=2026-11-01\nendDate=2026-11-30\n" + LOGIN
                + reply("CebankDetailQueryByPageOp", "0", "ok", "<totalNum>1</totalNum><opResultSet>" + String.format(ROW, "N7", "C", "3,000") + "</opResultSet>"));
        assertEquals(1, r.items.size());
        // "3,000" keeps scale 0, so it equals 3000, not 3000.00.
        assertEquals(new BigDecimal("3000"), ((DetailInfo) r.items.get(0)).getCreditAmount());
        assertTrue(sent(r).get(2).contains("<startDate>20261101</startDate><endDate>20261130</endDate>"));
    }

    @Test
    void detailFailsOnTheBanksCodeAndAnUnknownDirection() throws Exception {
        String req = BANK + "account=A1 CNY\nstartDate=2026-11-01\nendDate=2026-11-30\n" + LOGIN;
        // E0102 surfaces as an exception carrying both code and message.
        Result code = run("HisDetailImpl", req + reply("CebankDetailQueryByPageOp", "E0102", "date out of range", ""));
        assertTrue(code.error.getMessage().contains("E0102") && code.error.getMessage().contains("date out of range"));
        // Flag X throws, and the page's lines are dropped with it.
        Result flag = run("HisDetailImpl", req + reply("CebankDetailQueryByPageOp", "0", "ok", "<opResultSet>" + String.format(ROW, "N1", "X", "1") + "</opResultSet>"));
        assertTrue(flag.error != null && flag.items.isEmpty());
    }

    // ---- single transfers

    private static final String APPOINT = BANK + "payment.1.packageId=PK1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Payee\npayment.1.incomeBankName=BJB\n"
            + "payment.1.individual=true\npayment.1.amount=1200\npayment.1.explanation=travel\n";

    @Test
    void appointPaySignsTheOrderWithItsPackageIdAndKdFlag() throws Exception {
        // With bjb_dc_isAddKDFlagToPay on, userRem becomes D1, KD@ and the explanation, and the kd
        // flag id is D1. individual=true gives recDepType 1 on the new precontract op.
        Result r = run("AppointPayImpl", APPOINT + "property.bjb_dc_isAddKDFlagToPay=true\n" + PAY_SIGN + LOGIN
                + reply("CebankPayWithNewPrecontractOp", "0", "accepted", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertEquals("D1", payment(r, 0).getKdFlagID());
        // Entry 0 is the unsigned order XML sent for signing, with package id PK1 as its serialNo.
        String order = r.sent.get(0);
        assertTrue(order.contains("<opName>CebankPayWithNewPrecontractOp</opName><serialNo>PK1</serialNo>"));
        assertTrue(order.contains("<payAmt>1200.00</payAmt>") && order.contains("<recDepType>1</recDepType>")
                && order.contains("<userRem>D1KD@travel</userRem>"));
        // The submit is entry 3 and carries the signing reply's sign content as reqData.
        assertEquals("opName=CebankPayWithNewPrecontractOp&reqData=UEFZ", r.sent.get(3));
    }

    @Test
    void commPayLeavesABankErrorUnknown() throws Exception {
        // E1203 leaves the order UNKNOWN with the bank's code and message. CommPayImpl uses the
        // older op, so no recDepType is sent, and without the KD property userRem is the bare
        // explanation.
        Result r = run("CommPayImpl", APPOINT + PAY_SIGN + LOGIN + reply("CebankPayWithPrecontractOp", "E1203", "insufficient", ""));
        PaymentInfo p = payment(r, 0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("E1203", p.getBankStatus());
        assertEquals("insufficient", p.getBankMsg());
        assertFalse(r.sent.get(0).contains("recDepType"));
        assertTrue(r.sent.get(0).contains("<userRem>travel</userRem>"));
    }

    private static Result orderQuery(String code, String result) throws Exception {
        // code sets the header retCode and result sets the order's state.
        return run("AppointQueryPayImpl", APPOINT + LOGIN + reply("CebankQryOrderOp", code, "m", "<opResult><result>" + result + "</result></opResult>"));
    }

    @Test
    void appointQueryAsksForThePackageOrder() throws Exception {
        Result r = orderQuery("0", "4");
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        String sent = sent(r).get(2);
        // The package id PK1 is asked for as both serialNo and orderSerialNo.
        assertTrue(sent.contains("<opName>CebankQryOrderOp</opName><serialNo>PK1</serialNo>") && sent.contains("<orderSerialNo>PK1</orderSerialNo>"));
    }

    @Test
    void orderQueryMapsTheBanksResults() throws Exception {
        // Result 3 fails, 11 is in progress and 7 is unknown. Header code E9 overrides a result of
        // 4.
        assertEquals(PaymentState.FAIL, payment(orderQuery("0", "3"), 0).getState());
        assertEquals(PaymentState.SUBMITED, payment(orderQuery("0", "11"), 0).getState());
        assertEquals(PaymentState.UNKNOWN, payment(orderQuery("0", "7"), 0).getState());
        PaymentInfo header = payment(orderQuery("E9", "4"), 0);
        assertEquals(PaymentState.UNKNOWN, header.getState());
        assertEquals("E9", header.getBankStatus());
    }

    // ---- batches

    private static final String BATCH = BANK + "property.bjb_dc_PaySalaryNo@A1=GZ01\n"
            + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.bankSerialNo=S1\npayment.1.accNo=A1\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Ann\npayment.1.incomeBankName=Other Bank Beijing\npayment.1.amount=5000\n"
            + "payment.1.totalAmount=11000.5\npayment.1.explanation=wage\npayment.1.subBizType=pay_for_salary\n"
            + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\npayment.2.bankSerialNo=S2\npayment.2.accNo=A1\n"
            + "payment.2.incomeAccNo=R2\npayment.2.incomeAccName=Bob\npayment.2.incomeBankName=Other Bank Beijing\npayment.2.amount=6000.5\n"
            + "payment.2.totalAmount=11000.5\npayment.2.explanation=wage\npayment.2.subBizType=pay_for_salary\n";

    @Test
    void salaryPaySendsTheBatchWithItsSalaryUnit() throws Exception {
        // bjb_dc_PaySalaryNo for A1 supplies GZ01. The totals are 2 items and 5000 + 6000.5 =
        // 11000.50, and result 3 leaves both items SUBMITED.
        Result r = run("SalaryPayImpl", BATCH + PAY_SIGN + LOGIN + reply("CebankGZBatchPayNewOp", "0", "ok", "<opResult><result>3</result></opResult>"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        String batch = r.sent.get(0);
        assertTrue(batch.contains("<serialNo>B1</serialNo>") && batch.contains("<paySalaryNo>GZ01</paySalaryNo><totalNum>2</totalNum><totalAmt>11000.50</totalAmt>"));
        assertTrue(batch.contains("<orderNo>S2</orderNo><recPerAcc>R2</recPerAcc><recPerName>Bob</recPerName><payAmt>6000.50</payAmt>"));
    }

    @Test
    void commSalaryPayFailsTheBatchOnResultFour() throws Exception {
        // The JC op sends no paySalaryNo. Result 4 fails every item, and the header errMsg becomes
        // each item's bank message.
        Result r = run("CommSalaryPayImpl", BATCH + PAY_SIGN + LOGIN + reply("CebankGZBatchPayNewJCOp", "0", "frozen", "<opResult><result>4</result></opResult>"));
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("frozen", payment(r, 1).getBankMsg());
        assertTrue(r.sent.get(0).contains("<opName>CebankGZBatchPayNewJCOp</opName>") && !r.sent.get(0).contains("paySalaryNo"));
    }

    @Test
    void payLooksUpTheClearingBankAndSignsTheBatch() throws Exception {
        // Without a settBank entry, the run fails naming the payee bank Other Bank Beijing, and
        // nothing is sent.
        String request = BATCH.replace("pay_for_salary", "pay") + PAY_SIGN + LOGIN + reply("CebankKHReimburseOp", "E77", "busy", "");
        Result missing = run("PayImpl", request);
        assertTrue(missing.error.getMessage().contains("Other Bank Beijing") && missing.sent.isEmpty());
        // An entry keyed Other Bank serves the payee bank Other Bank Beijing and gives recBankNo
        // 313100000013. E77 leaves the items UNKNOWN.
        Result r = run("PayImpl", "settBank.Other Bank=313100000013\n" + request);
        assertEquals(PaymentState.UNKNOWN, payment(r, 0).getState());
        assertEquals("E77", payment(r, 0).getBankStatus());
        String batch = r.sent.get(0);
        assertTrue(batch.contains("<opName>CebankKHReimburseOp</opName><serialNo>B1</serialNo>") && batch.contains("<totalAmt>11000.50</totalAmt>"));
        assertTrue(batch.contains("<orderNo>S1</orderNo>") && batch.contains("<recBankNo>313100000013</recBankNo>"));
    }

    /**
     * S1 gets result 0, which is success, and S2 gets result 4, which is failure with its own
     * errMsg.
     */
    private static final String ITEMS = "<opResultSet><opResult><orderNo>S1</orderNo><result>0</result><errMsg>done</errMsg></opResult>"
            + "<opResult><orderNo>S2</orderNo><result>4</result><errMsg>name mismatch</errMsg></opResult></opResultSet>";

    @Test
    void salaryQueryReadsEachItemByItsOrderNo() throws Exception {
        // Batch id B1 goes as batchSerialNo, and each reply item is matched to its payment by
        // orderNo.
        Result r = run("SalaryQueryPayImpl", BATCH + LOGIN + reply("CebankQryGZBatchDetailNewOp", "0", "ok", ITEMS));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("name mismatch", payment(r, 1).getBankMsg());
        assertTrue(sent(r).get(2).contains("<opName>CebankQryGZBatchDetailNewOp</opName>") && sent(r).get(2).contains("<batchSerialNo>B1</batchSerialNo>"));
    }

    @Test
    void commSalaryQueryReadsEachItem() throws Exception {
        // The JC detail query uses its own op name but reads the same per-item layout.
        Result r = run("CommSalaryQueryPayImpl", BATCH + LOGIN + reply("CebankQryGZBatchDetailNewJCOp", "0", "ok", ITEMS));
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertTrue(sent(r).get(2).contains("<opName>CebankQryGZBatchDetailNewJCOp</opName>"));
    }

    @Test
    void queryPayReadsEachItem() throws Exception {
        // The reimbursement query uses the same per-item result codes as the salary queries.
        Result r = run("QueryPayImpl", BATCH + LOGIN + reply("CebankQryKHReimburseOp", "0", "ok", ITEMS));
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertTrue(sent(r).get(2).contains("<opName>CebankQryKHReimburseOp</opName>") && sent(r).get(2).contains("<batchSerialNo>B1</batchSerialNo>"));
    }

    @Test
    void batchQueryLeavesUnlistedItemsAndBankErrorsUnknown() throws Exception {
        // Only S2 is listed, with result 3, so S1 stays UNKNOWN and S2 becomes SUBMITED.
        Result r = run("QueryPayImpl", BATCH + LOGIN + reply("CebankQryKHReimburseOp", "0", "ok",
                "<opResultSet><opResult><orderNo>S2</orderNo><result>3</result></opResult></opResultSet>"));
        assertEquals(PaymentState.UNKNOWN, payment(r, 0).getState());
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        // Header E5 marks every item UNKNOWN, each with the header message "no batch".
        Result code = run("QueryPayImpl", BATCH + LOGIN + reply("CebankQryKHReimburseOp", "E5", "no batch", ""));
        assertEquals(PaymentState.UNKNOWN, payment(code, 1).getState());
        assertEquals("no batch", payment(code, 1).getBankMsg());
    }
}

/*
 * Runs each HZYQ_DC service through ServiceRunner with the LOGIN settings prepended to every
 * request, a scripted reply, and checks on the result and the sent text. Replies come in two
 * shapes: plain XML for balance and payments, and for detail queries a ten-digit length plus a
 * six-character trade code in front of the XML. Sent messages start with an eight-digit GBK byte
 * length, then two characters and the trade name before <body>, then a head carrying the LOGIN
 * values.
 */
package kd.ebg.aqap.banks.hzyq.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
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

/** Each registered service of HZYQ_DC, run the platform's way against the front-end stand-in. */
class HZYQDCServicesTest {
    /**
     * Connection settings every request needs; run prepends them so each test lists only its own
     * lines.
     */
    private static final String LOGIN = "bank.erpSysCode=ERP01\nbank.custNo=C01\nbank.erpPayerCorpCode=ORG01\nbank.uri=/erp\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HZYQ_DC", service, Request.parse(LOGIN + request));
    }

    private static String head(String trade, String retCode, String retMsg) {
        // Tests pass retCode 0 for success and 1, 2 or E1 for refusals.
        return "<head><tradeName>" + trade + "</tradeName><retCode>" + retCode + "</retCode><retMsg>" + retMsg + "</retMsg></head>";
    }

    private static String reply(String body) {
        return "--- reply\n<body>" + body + "</body>\n";
    }

    /** A detail reply keeps the 16-character frame (length and trade code) in front of the XML. */
    private static String framedReply(String trade, String body) {
        // The fixed 0000000005 plus the trade code make up the 16 characters that must be stripped
        // before the XML.
        return "--- reply\n0000000005" + trade + "<body>" + body + "</body>\n";
    }

    private static List<PaymentState> states(Result r) {
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void balanceIsSentInALengthFrameAndReadFromTheRow() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply(head("BY0007", "0", "ok")
                + "<loopData><row><bankAcc>A1</bankAcc><bankBal>52010.35</bankBal><availBal>50000.00</availBal></row></loopData>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("52010.35"), b.getCurrentBalance());
        assertEquals(new BigDecimal("50000.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        String body = sent.substring(8);
        // The first eight characters are the zero-padded GBK byte count of the rest; for example,
        // %08d turns 123 into 00000123.
        assertEquals(String.format("%08d", body.getBytes(Charset.forName("GBK")).length), sent.substring(0, 8));
        // After the length come 07 and trade BY0007, then a head holding ERP01 and C01 from LOGIN.
        assertTrue(body.startsWith("07BY0007<body><head><erpSysCode>ERP01</erpSysCode><custNo>C01</custNo>"));
        // The queried account is sent as a single loopData row.
        assertTrue(body.contains("<loopData><row><bankAcc>A1</bankAcc></row></loopData>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply(head("BY0007", "E1", "no such account")));
        // A non-zero retCode surfaces as an error carrying retMsg.
        assertTrue(r.error.getMessage().contains("no such account"));
    }

    private static String row(String serial, String sign, String amt, String date, String time, String abs) {
        // One detail row; transTime joins the date and time with a space, and abs holds the
        // summary, which may carry a payment mark.
        return "<row><serialId>" + serial + "</serialId><bankAcc>A1</bankAcc><bankName>Our Co</bankName><accName>HZ Bank</accName>"
                + "<oppAccNo>R1</oppAccNo><oppAccName>Supplier</oppAccName><cdSign>" + sign + "</cdSign><amt>" + amt
                + "</amt><bal>900.00</bal><transDate>" + date + "</transDate><transTime>" + date + " " + time
                + "</transTime><abs>" + abs + "</abs></row>";
    }

    @Test
    void todayDetailDropsTheFrameAndReadsDebitsCreditsAndThePaymentMark() throws Exception {
        // Rows carry the current date for the same-day query.
        String today = LocalDate.now().toString();
        Result r = run("TodayDetailImpl", "account=A1 CNY\n" + framedReply("BY0005", head("BY0005", "0", "ok") + "<loopData>"
                + row("S1", "1", "1000.00", today, "09:15:30", "D0001_KD_goods") + row("S2", "0", "250.50", today, "10:20:00", "refund")
                + "</loopData>"));
        assertNull(r.error);
        // cdSign 1 yields a debit and 0 a credit, and items keep reply order.
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("1000.00"), debit.getDebitAmount());
        // abs D0001_KD_goods splits at _KD_ into the mark D0001 and the explanation goods.
        assertEquals("D0001", debit.getKdFlag());
        assertEquals("goods", debit.getExplanation());
        // accName is filled from the row's bankName element.
        assertEquals("Our Co", debit.getAccName());
        assertEquals(new BigDecimal("250.50"), credit.getCreditAmount());
        assertEquals("S2", credit.getBankDetailNo());
        // The hour comes from transTime, so 10:20:00 gives 10.
        assertEquals(10, credit.getTransTime().getHour());
        // Today's detail is trade BY0005, and it sends the account in a map element instead of
        // loopData.
        assertTrue(r.sent.get(0).contains("05BY0005<body>") && r.sent.get(0).contains("<map><bankAcc>A1</bankAcc></map>"));
    }

    @Test
    void historyDetailSendsTheRangeAndNumbersRepeatedReceipts() throws Exception {
        // The same row is used twice to produce a repeated receipt.
        String rows = row("S1", "1", "300.00", "2026-12-01", "08:00:01", "rent");
        Result r = run("HisDetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n"
                + framedReply("BY0006", head("BY0006", "0", "ok") + "<loopData>" + rows + rows + "</loopData>"));
        assertNull(r.error);
        DetailInfo first = (DetailInfo) r.items.get(0);
        assertEquals(LocalDate.of(2026, 12, 1), first.getTransDate());
        // The second copy gets -0001 appended to its receipt number, so the two stay distinct.
        assertEquals(first.getReceiptNo() + "-0001", ((DetailInfo) r.items.get(1)).getReceiptNo());
        // The range goes out as queryDateBegin and queryDateEnd in yyyy-MM-dd form.
        assertTrue(r.sent.get(0).contains("<queryDateBegin>2026-12-01</queryDateBegin><queryDateEnd>2026-12-03</queryDateEnd>"));
        // A retCode of 1 in the framed head raises retMsg as the error.
        Result error = run("HisDetailImpl", "account=A1 CNY\nstartDate=2026-12-01\n"
                + framedReply("BY0006", head("BY0006", "1", "date out of range")));
        assertTrue(error.error.getMessage().contains("date out of range"));
    }

    /**
     * A payment of 1000.00 inside a batch total of 1250.50, with useCN 工资 and accDept HZ001.
     */
    private static final String PAY = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Our Co\npayment.1.accDept=HZ001\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Supplier\npayment.1.incomeCnaps=102331000001\npayment.1.amount=1000.00\n"
            + "payment.1.totalAmount=1250.50\npayment.1.useCN=工资\npayment.1.explanation=goods\npayment.1.requestTime=2026-12-01 09:00:00\n";
    /**
     * Adds D2 of 250.50 in batch B1, marked sameBank; 1000.00 + 250.50 = 1250.50, which is payment
     * 1's totalAmount.
     */
    private static final String PAY2 = PAY + "payment.2.bankBatchSeqID=B1\npayment.2.bankDetailSeqID=D2\npayment.2.accNo=A1\n"
            + "payment.2.incomeAccNo=R2\npayment.2.incomeAccName=Second\npayment.2.amount=250.50\npayment.2.sameBank=true\n"
            + "payment.2.explanation=fee\npayment.2.requestTime=2026-12-01 09:00:00\n";

    @Test
    void singlePaymentIsAcceptedOrFailsWithTheBanksMessage() throws Exception {
        Result r = run("CompanyPayImpl", PAY + "property.IS_NEED_CHECK=1\n" + reply(head("BY0001", "0", "accepted") + "<map><billCode>BC1</billCode></map>"));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        String sent = r.sent.get(0);
        // accDept HZ001 goes out as payerCorpCode next to the payer account.
        assertTrue(sent.contains("01BY0001<body>") && sent.contains("<payerAccNo>A1</payerAccNo><payerCorpCode>HZ001</payerCorpCode>"));
        // The payment not marked sameBank goes with difSign 1. It also carries payFlow 1, the
        // request date as wishPayDate and the detail id as erpReqNo.
        assertTrue(sent.contains("<payMoney>1000.00</payMoney>") && sent.contains("<difSign>1</difSign>")
                && sent.contains("<payFlow>1</payFlow>") && sent.contains("<wishPayDate>2026-12-01</wishPayDate>")
                && sent.contains("<erpReqNo>D1</erpReqNo>"));
        // retCode 2 fails the payment outright and keeps retMsg as the bank message.
        Result failed = run("CompanyPayImpl", PAY + reply(head("BY0001", "2", "balance too low") + "<map/>"));
        assertEquals(PaymentState.FAIL, payment(failed, 0).getState());
        assertEquals("balance too low", payment(failed, 0).getBankMsg());
    }

    private static Result singleQuery(String state) throws Exception {
        // Builds a BY0003 reply with one row for D1 in the given payState.
        return run("CompanyPayQueryImpl", PAY + reply(head("BY0003", "0", "ok")
                + "<loopData><row><erpReqNo>D1</erpReqNo><payState>" + state + "</payState><payMsg>m</payMsg></row></loopData>"));
    }

    @Test
    void singlePaymentQueryMapsThePayStates() throws Exception {
        // For a single payment, payState 00 is SUCCESS, 98 is FAIL and 02 is UNKNOWN.
        Result success = singleQuery("00");
        assertEquals(PaymentState.SUCCESS, payment(success, 0).getState());
        assertTrue(success.sent.get(0).contains("03BY0003<body>") && success.sent.get(0).contains("<erpReqNo>D1</erpReqNo>"));
        assertEquals(PaymentState.FAIL, payment(singleQuery("98"), 0).getState());
        assertEquals(PaymentState.UNKNOWN, payment(singleQuery("02"), 0).getState());
        // A row for D9 instead of D1 raises an error naming D9.
        Result other = run("CompanyPayQueryImpl", PAY + reply(head("BY0003", "0", "ok")
                + "<loopData><row><erpReqNo>D9</erpReqNo><payState>00</payState></row></loopData>"));
        assertTrue(other.error.getMessage().contains("D9"));
    }

    @Test
    void batchPaymentListsEveryPaymentWithItsOwnMark() throws Exception {
        // isAddKDFlagToPay=true makes each row carry an addWord built from the sequence id, _KD_
        // and the explanation.
        Result r = run("CompanyBatchPayImpl", PAY2 + "property.HZYQ_DC_isAddKDFlagToPay=true\n"
                + reply(head("BY0002", "0", "accepted") + "<loopData><row><erpReqNo>D1</erpReqNo></row></loopData>"));
        // Both payments are SUBMITED even though the reply lists only D1.
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<erpBatchNo>B1</erpBatchNo>"));
        assertTrue(sent.contains("<erpReqNo>D1</erpReqNo><addWord>D1_KD_goods</addWord></row>"));
        // The sameBank payment D2 goes with difSign 0 and addWord D2_KD_fee.
        assertTrue(sent.contains("<difSign>0</difSign>") && sent.contains("<erpReqNo>D2</erpReqNo><addWord>D2_KD_fee</addWord></row>"));
    }

    @Test
    void batchQuerySetsEachRowsStateAndRaisesTheHeadersError() throws Exception {
        // Three rows: D1 done, D2 in approval, and D9, which is not in the batch.
        Result r = run("CompanyBatchPayQueryImpl", PAY2 + reply(head("BY0003", "0", "ok") + "<loopData>"
                + "<row><erpReqNo>D1</erpReqNo><payState>00</payState></row>"
                + "<row><erpReqNo>D2</erpReqNo><payState>02</payState><payMsg>in approval</payMsg></row>"
                + "<row><erpReqNo>D9</erpReqNo><payState>98</payState></row></loopData>"));
        // Here 00 gives SUCCESS and 02 gives SUBMITED, unlike UNKNOWN in the single query. The D9
        // row matches nothing and adds no item.
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.SUBMITED), states(r));
        assertTrue(r.sent.get(0).contains("<erpBatchNo>B1</erpBatchNo>"));
        // A head with retCode 1 raises busy as the error.
        Result error = run("CompanyBatchPayQueryImpl", PAY2 + reply(head("BY0003", "1", "busy")));
        assertTrue(error.error.getMessage().contains("busy"));
    }

    @Test
    void salaryIsSentAsOneBatch() throws Exception {
        // Payroll goes out as one BY0008 request covering both payments.
        Result r = run("SalaryPayImpl", PAY2 + reply(head("BY0008", "0", "accepted") + "<map><wageNo>W1</wageNo></map>"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(r));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("08BY0008<body>") && sent.contains("<busiType>1</busiType>")
                && sent.contains("<totalMoney>1250.50</totalMoney><totalCount>2</totalCount>"));
        // Each receiver is listed by userName and bankAcc.
        assertTrue(sent.contains("<userName>Second</userName><bankAcc>R2</bankAcc>"));
        Result failed = run("SalaryPayImpl", PAY2 + reply(head("BY0008", "2", "no agreement")));
        // A refused batch with retCode 2 fails every payment in it.
        assertEquals(List.of(PaymentState.FAIL, PaymentState.FAIL), states(failed));
    }

    @Test
    void salaryQueryMatchesRowsByAccountAndAmountOnceTheBatchIsDone() throws Exception {
        // With batchState 00, rows are matched to payments by receiver account and amount, not by
        // sequence id.
        Result r = run("SalaryQueryPayImpl", PAY2 + reply(head("BY0009", "0", "ok")
                + "<map><batchState>00</batchState></map><loopData>"
                + "<row><bankAcc>R1</bankAcc><userName>Supplier</userName><amt>1000</amt><payState>0</payState></row>"
                + "<row><bankAcc>R2</bankAcc><userName>Second</userName><amt>250.5</amt><payState>2</payState><payMsg>closed</payMsg></row>"
                + "</loopData>"));
        assertNull(r.error);
        // Payments are looked up by sequence id, so the checks do not depend on item order.
        PaymentInfo second = r.items.stream().map(p -> (PaymentInfo) p).filter(p -> "D2".equals(p.getBankDetailSeqID())).findFirst().get();
        PaymentInfo first = r.items.stream().map(p -> (PaymentInfo) p).filter(p -> "D1".equals(p.getBankDetailSeqID())).findFirst().get();
        // Row amount 1000 matches 1000.00 and 250.5 matches 250.50, so amounts are compared by
        // value. payState 0 gives SUCCESS, and 2 gives FAIL with payMsg.
        assertEquals(PaymentState.SUCCESS, first.getState());
        assertEquals(PaymentState.FAIL, second.getState());
        assertEquals("closed", second.getBankMsg());
        assertTrue(r.sent.get(0).contains("09BY0009<body>") && r.sent.get(0).contains("<erpBatchNo>B1</erpBatchNo>"));
        // batchState 02 with no rows keeps every payment SUBMITED.
        Result running = run("SalaryQueryPayImpl", PAY2 + reply(head("BY0009", "0", "ok") + "<map><batchState>02</batchState></map>"));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.SUBMITED), states(running));
    }
}

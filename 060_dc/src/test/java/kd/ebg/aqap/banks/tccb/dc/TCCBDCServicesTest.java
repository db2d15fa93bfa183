/*
 * Runs each TCCB_DC service through ServiceRunner with a text request, then checks the items
 * returned, the error raised and the XML the service sent. Every request starts with the LOGIN
 * settings. reply() appends one bank answer in the transaction/RespondHeader/RespondBody shape
 * that the services parse. The expected states show which respondCode each service accepts: only
 * RET2000 for the two submits, but either 0000 or RET2000 for the two status queries.
 */
package kd.ebg.aqap.banks.tccb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

/** Each registered service of TCCB_DC, run the platform's way against the front-end stand-in. */
class TCCBDCServicesTest {
    /**
     * Prepended to every request, so every sent header is expected to carry these three login
     * values together.
     */
    private static final String LOGIN = "bank.userID=CIF001\nbank.userPassword=secret\nbank.operatorID=OP01\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("TCCB_DC", service, Request.parse(LOGIN + request));
    }

    /**
     * code fills respondCode and also respondInfo as "info <code>", so an error can be checked for
     * both. record goes inside RespondRecord unchanged, and an empty record gives an empty
     * element.
     */
    private static String reply(String code, String record) {
        return "--- reply\n<transaction><RespondHeader><respondCode>" + code + "</respondCode><respondInfo>info " + code
                + "</respondInfo><respondTime>2026-12-12T09:30:00</respondTime></RespondHeader><RespondBody><RespondRecord>"
                + record + "</RespondRecord></RespondBody></transaction>\n";
    }

    @Test
    void balanceReadsTheRecordAndRaisesTheBanksError() throws Exception {
        // PP0490 is the currency, PP0040 the current balance and PP0050 the available balance;
        // PP0060 is supplied but nothing asserts on it.
        Result r = run("BalanceImpl", "account=120001 CNY\n"
                + reply("0000", "<PP0490>CNY</PP0490><PP0040>5000.25</PP0040><PP0050>4800</PP0050><PP0060>4900</PP0060>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("5000.25"), b.getCurrentBalance());
        assertEquals(new BigDecimal("4800"), b.getAvailableBalance());
        // The balance time comes from respondTime; LocalDateTime.toString drops zero seconds, so
        // only hours and minutes show.
        assertEquals("2026-12-12T09:30", b.getBalanceDateTime().toString());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<RequestHeader><transName>B2eQueryBalanceInfo</transName>"));
        assertTrue(sent.contains("<userID>CIF001</userID><userPassword>secret</userPassword><operatorID>OP01</operatorID>"));
        // transCount is 1 for the single account, and the RequestBody follows the header directly
        // with AcctNo first.
        assertTrue(sent.contains("<transCount>1</transCount></RequestHeader><RequestBody><RequestRecord><AcctNo>120001</AcctNo>"));

        // Any respondCode other than 0000 becomes an error whose message carries both the code and
        // its respondInfo.
        Result failed = run("BalanceImpl", "account=120001 CNY\n" + reply("AC01", ""));
        assertTrue(failed.error.getMessage().contains("AC01") && failed.error.getMessage().contains("info AC01"));
    }

    /**
     * One itemsSet entry; AcctBalance is fixed at 10, and Note repeats the sequence number so each
     * item can be told apart.
     */
    private static String item(String date, String seq, String flag, String amount) {
        return "<item><TransDate>" + date + "</TransDate><SeqNo>" + seq + "</SeqNo><TranFlag>" + flag + "</TranFlag><TxAmount>"
                + amount + "</TxAmount><AcctBalance>10</AcctBalance><Note>n " + seq + "</Note></item>";
    }

    @Test
    void detailReadsItemsAndLeavesOutAnUnknownFlag() throws Exception {
        // Three items flagged D, lowercase c and X: D is read as a debit, c as a credit, and X as
        // neither.
        Result r = run("DetailImpl", "account=120001 CNY\nstartDate=2026-12-01\nendDate=2026-12-11\n"
                + reply("0000", "<returnCode>0000</returnCode><itemsSet>" + item("2026-12-03", "J1", "D", "300.00")
                + item("2026-12-05", "J2", "c", "88.80") + item("2026-12-06", "J3", "X", "1") + "</itemsSet>"));
        assertNull(r.error);
        // Only two items come back, so the X entry is left out rather than raising an error.
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("300.00"), debit.getDebitAmount());
        assertEquals("J1", debit.getBankDetailNo());
        assertEquals("2026-12-03", debit.getTransDate().toString());
        assertEquals(new BigDecimal("88.80"), credit.getCreditAmount());
        // The raw item is kept as JSON on the detail, with SeqNo among its fields.
        assertTrue(credit.getJsonMap().contains("\"SeqNo\":\"J2\""));
        // When start and end dates are given, CheckType is 1, and the yyyy-MM-dd inputs go out as
        // yyyyMMdd.
        assertTrue(r.sent.get(0).contains("<CheckType>1</CheckType><AcctNo>120001</AcctNo><BeginDate>20261201</BeginDate><EndDate>20261211</EndDate>"));
    }

    @Test
    void detailOfNoRecordsIsEmptyAndAnotherReturnCodeIsAnError() throws Exception {
        // Inside a 0000 reply, returnCode AC49 means no records: the result is empty, not an
        // error.
        Result none = run("DetailImpl", "account=120001 CNY\n" + reply("0000", "<returnCode>AC49</returnCode>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
        // Without startDate and endDate the request uses CheckType 2.
        assertTrue(none.sent.get(0).contains("<CheckType>2</CheckType>"));
        // Any other returnCode fails, and its returnInfo appears in the message.
        Result failed = run("DetailImpl", "account=120001 CNY\n" + reply("0000", "<returnCode>AC02</returnCode><returnInfo>bad date</returnInfo>"));
        assertTrue(failed.error.getMessage().contains("bad date"));
    }

    /**
     * Shared payment for the pay and query tests: packageId PK1 goes out as Sendjnlno, and the
     * date of submitSuccessTime becomes the query services' QueryDate.
     */
    private static final String PAY = "payment.1.subBizType=pay\npayment.1.packageId=PK1\npayment.1.accNo=120001\n"
            + "payment.1.incomeAccNo=120099\npayment.1.incomeAccName=Payee\npayment.1.incomeBankName=Other Bank\n"
            + "payment.1.incomeBankAddress=Beijing\npayment.1.amount=1000.00\npayment.1.explanation=goods\n"
            + "payment.1.submitSuccessTime=2026-12-11T10:00:00\n";

    @Test
    void innerPayIsSubmittedOnlyOnRet2000() throws Exception {
        // Only RET2000 marks the payment submitted; a 0000 reply, checked last, leaves it unknown.
        Result r = run("InnerBankPayImpl", PAY + reply("RET2000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eTransferInBank</transName>"));
        assertTrue(r.sent.get(0).contains("<AcctNo>120001</AcctNo><PayeeAcctNo>120099</PayeeAcctNo><Amount>1000.00</Amount><Note>goods</Note><Sendjnlno>PK1</Sendjnlno>"));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("InnerBankPayImpl", PAY + reply("0000", "")).items.get(0)).getState());
    }

    /**
     * Runs a query service on PAY with one reply and returns its single payment.
     */
    private static PaymentInfo query(String service, String code, String record) throws Exception {
        return (PaymentInfo) run(service, PAY + reply(code, record)).items.get(0);
    }

    @Test
    void innerQueryMapsTrsStatus() throws Exception {
        // TrsStatus 0 means success, 1 failure, and any other value such as 5 unknown. QueryDate
        // is the submit time's date written as yyyyMMdd.
        Result r = run("InnerBankQueryPayImpl", PAY + reply("0000", "<TrsStatus>0</TrsStatus>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eInnerBankStatusQuery</transName>")
                && r.sent.get(0).contains("<Sendjnlno>PK1</Sendjnlno><QueryDate>20261211</QueryDate>"));
        assertEquals(PaymentState.FAIL, query("InnerBankQueryPayImpl", "RET2000", "<TrsStatus>1</TrsStatus>").getState());
        assertEquals(PaymentState.UNKNOWN, query("InnerBankQueryPayImpl", "RET2000", "<TrsStatus>5</TrsStatus>").getState());
        // A respondCode other than 0000 or RET2000 leaves the state unknown, whatever TrsStatus
        // says.
        assertEquals(PaymentState.UNKNOWN, query("InnerBankQueryPayImpl", "E999", "<TrsStatus>0</TrsStatus>").getState());
    }

    @Test
    void outterPaySendsThePayeeBank() throws Exception {
        Result r = run("OutterBankPayImpl", PAY + reply("RET2000", ""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eTransferOutBank</transName>"));
        // The outer transfer also carries the payee name before Amount and the payee bank name and
        // address after it.
        assertTrue(r.sent.get(0).contains("<PayeeAcctName>Payee</PayeeAcctName><Amount>1000.00</Amount><PayeeBankName>Other Bank</PayeeBankName><PayeeAddress>Beijing</PayeeAddress>"));
    }

    @Test
    void outterQueryMapsStatus() throws Exception {
        // Status a means success, c still submitted and d failure; an E999 code overrides a to
        // unknown.
        Result r = run("OutterBankQueryPayImpl", PAY + reply("RET2000", "<Status>a</Status>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<transName>B2eOuterBankStatusQuery</transName>")
                && r.sent.get(0).contains("<Sendjnlno>PK1</Sendjnlno><QueryDate>20261211</QueryDate>"));
        assertEquals(PaymentState.SUBMITED, query("OutterBankQueryPayImpl", "0000", "<Status>c</Status>").getState());
        assertEquals(PaymentState.FAIL, query("OutterBankQueryPayImpl", "0000", "<Status>d</Status>").getState());
        assertEquals(PaymentState.UNKNOWN, query("OutterBankQueryPayImpl", "E999", "<Status>a</Status>").getState());
    }

    @Test
    void pretreatmentRoutesByBankAndRejectsOtherTypes() throws Exception {
        // sameBank picks the implementation: true gives the inner transfer class and false the
        // outer one.
        Result r = run("PretreatmentImpl", "payment.1.subBizType=pay\npayment.1.sameBank=true\n"
                + "payment.2.subBizType=pay\npayment.2.sameBank=false\n");
        // The regex strips the package so only simple class names are compared, in payment order.
        assertEquals(List.of("InnerBankPayImpl", "OutterBankPayImpl"),
                r.items.stream().map(p -> ((PaymentInfo) p).getImplClassName().replaceAll(".*\\.", "")).collect(Collectors.toList()));
        // A subBizType other than pay raises an error naming that type.
        assertTrue(run("PretreatmentImpl", "payment.1.subBizType=pay_for_salary\n").error.getMessage().contains("pay_for_salary"));
    }
}

/*
 * Drives the GDNXS_DC services through ServiceRunner and checks both the parsed results and the
 * messages sent. Each request text sets bank parameters, properties, the account, dates or
 * payments, then holds one reply block per message the service is expected to send, in order.
 * r.sent holds the sent messages, and r.items or r.error holds the outcome. reply() always sets
 * respondInfo to "info " plus the code, so error assertions can look for both.
 */
package kd.ebg.aqap.banks.gdnxs.dc;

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

/** Each registered service of GDNXS_DC, run the platform's way against the front-end stand-in. */
class GDNXSDCServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("GDNXS_DC", service, Request.parse(request));
    }

    /**
     * The extra body goes inside Body after the result fields, e.g. reply("E5", "") gives a Body
     * with respondCode E5, respondInfo "info E5" and nothing more.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<Message><Head/><Body><respondCode>" + code + "</respondCode><respondInfo>info " + code
                + "</respondInfo>" + body + "</Body></Message>\n";
    }

    private static final String OK = "000000";

    @Test
    void balanceReadsBalanceAndAvailableBalance() throws Exception {
        // signDate4Test=20200102 makes GDNXS_Packer replace only the date part of ReqTime, e.g.
        // 20261201093015 becomes 20200102093015, so only the prefix is checked.
        Result r = run("BalanceImpl", "bank.signDate4Test=20200102\naccount=A1 CNY\n"
                + reply(OK, "<List><Map><AcNo>A1</AcNo><Currency>CNY</Currency><Balance>100.50</Balance><AvailBal>90</AvailBal></Map></List>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals("A1", b.getBankAcnt().getAccNo());
        assertEquals(new BigDecimal("100.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("90"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<ReqTime>20200102") && sent.contains("<TrsCode>B2EActBalQry</TrsCode>"));
        // The balance request names only the account number, not the currency.
        assertTrue(sent.contains("<Body><List><Map><AcNo>A1</AcNo></Map></List></Body>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        // An error code is raised rather than returned as a balance, with code and respondInfo
        // both in the message.
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("E001", ""));
        assertTrue(r.error.getMessage().contains("E001") && r.error.getMessage().contains("info E001"));
    }

    private static String rows(int from, int count) {
        StringBuilder rows = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            // Row i's time is 0930 followed by 10 + i % 50, which runs from 10 to 59 and so is
            // always a valid two-digit second. Even rows are negative, e.g. row 1 is +1.5 at
            // 09:30:11 and row 2 is -2.5.
            rows.append("<Map><TransactionDate>20261201</TransactionDate><TransactionTime>0930").append(10 + i % 50)
                    .append("</TransactionTime><HostJnlNo>J").append(i).append("</HostJnlNo><Amount>").append(i % 2 == 0 ? "-" : "")
                    .append(i).append(".5</Amount><Balance>100</Balance><InAcNo>B").append(i).append("</InAcNo><Digest>d</Digest></Map>");
        }
        return rows.toString();
    }

    private static String page(int total, int from, int count) {
        return reply(OK, "<TotalCount>" + total + "</TotalCount><RecordCount>" + count + "</RecordCount><List>" + rows(from, count) + "</List>");
    }

    @Test
    void detailPagesByStartRecordAndSignsAmounts() throws Exception {
        // Against a total of 21, the first page asks from BeginNo 1 for RecordNum 20 and gets 20
        // rows, and the second asks from BeginNo 21 for the last one, giving 21 items.
        Result r = run("DetailImpl", "property.gdnxs_dc_DetailChoose=B2EActTrsQry\naccount=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + page(21, 1, 20) + page(21, 21, 1));
        assertNull(r.error);
        assertEquals(21, r.items.size());
        // Row 1's positive amount becomes a credit, row 2's negative one a debit with its sign
        // dropped, and HostJnlNo becomes the bank detail number.
        DetailInfo credit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("1.5"), credit.getCreditAmount());
        assertEquals("A1", credit.getAccNo());
        assertEquals("2026-12-01T09:30:11", credit.getTransTime().toString());
        DetailInfo debit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("2.5"), debit.getDebitAmount());
        assertEquals("J2", debit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EActTrsQry</TrsCode>"));
        assertTrue(r.sent.get(0).contains("<AcNo>A1</AcNo><BeginDate>20261201</BeginDate><EndDate>20261202</EndDate><BeginNo>1</BeginNo><RecordNum>20</RecordNum>"));
        assertTrue(r.sent.get(1).contains("<BeginNo>21</BeginNo>"));
    }

    @Test
    void detailRaisesTheBanksErrorAndIsEmptyOnNoRecords() throws Exception {
        String detail = "property.gdnxs_dc_DetailChoose=B2EActTrsQry\naccount=A1 CNY\n";
        assertTrue(run("DetailImpl", detail + reply("E9", "")).error.getMessage().contains("info E9"));
        // TotalCount 0 with no List is an empty result, not an error.
        Result none = run("DetailImpl", detail + reply(OK, "<TotalCount>0</TotalCount>"));
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
    }

    @Test
    void groupDetailReadsTheGroupAccountsLines() throws Exception {
        // TransDate plus TransTime give 2026-12-03T14:15:16, and -88.80 is a debit of 88.80; the
        // json map keeps TransDate's value under the key TransactionDate.
        Result r = run("GroupActDetailImpl", "account=A1 CNY\n" + reply(OK, "<TotalCount>1</TotalCount><RecordCount>1</RecordCount><List><Map>"
                + "<TransDate>20261203</TransDate><TransTime>141516</TransTime><HostJnlNo>G1</HostJnlNo><Amount>-88.80</Amount>"
                + "<Balance>11.20</Balance><PeerAcNo>P1</PeerAcNo><PeerAcName>Peer</PeerAcName><Currency>CNY</Currency><Summary>fee</Summary></Map></List>"));
        DetailInfo d = (DetailInfo) r.items.get(0);
        assertEquals("A1", d.getAccNo());
        assertEquals(new BigDecimal("88.80"), d.getDebitAmount());
        assertEquals("2026-12-03T14:15:16", d.getTransTime().toString());
        assertEquals("P1", d.getOppAccNo());
        assertTrue(d.getJsonMap().contains("\"TransactionDate\":\"20261203\""));
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EGroupActTrsQry</TrsCode>"));
    }

    /**
     * One same-bank payment D1 of 12.30; OTHER makes it cross-bank by flipping sameBank and adding
     * incomeBankName and incomeCnaps.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.sameBank=true\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.incomeAccNo=R1\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.amount=12.30\npayment.1.explanation=goods\n";
    private static final String OTHER = PAYMENT.replace("sameBank=true", "sameBank=false")
            + "payment.1.incomeBankName=Other Bank\npayment.1.incomeCnaps=313581000018\n";

    @Test
    void pretreatmentRoutesByPayeesBankAndRejectsOtherTypes() throws Exception {
        // OTHER is renumbered as payment 2, so one request carries both kinds, which differ only
        // in sameBank and the payee bank fields.
        Result r = run("PretreatmentImpl", PAYMENT + OTHER.replace("payment.1.", "payment.2."));
        assertTrue(((PaymentInfo) r.items.get(0)).getImplClassName().endsWith("same.SamePaymentImpl"));
        assertTrue(((PaymentInfo) r.items.get(1)).getImplClassName().endsWith("other.OtherPaymentImpl"));
        // Replacing "=pay\n" touches only the subBizType line, the only one ending in =pay.
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("=pay\n", "=pay_for_salary\n")).error.getMessage().contains("pay_for_salary"));
    }

    @Test
    void samePaymentIsSubmittedWhenAccepted() throws Exception {
        Result r = run("SamePaymentImpl", PAYMENT + reply(OK, "<Status>0</Status>"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        // SerialNo is the detail serial D1, and the body holds no payee bank elements because
        // SamePaymentImpl.packPayeeBank adds none.
        assertTrue(r.sent.get(0).contains("<SerialNo>D1</SerialNo>") && r.sent.get(0).contains("<TrsCode>B2EBankInnerTransfer</TrsCode>"));
        assertTrue(r.sent.get(0).contains("<Body><PayerAcNo>A1</PayerAcNo><PayerAcName>Payer</PayerAcName><PayeeAcNo>R1</PayeeAcNo>"
                + "<PayeeAcName>Receiver</PayeeAcName><Currency>CNY</Currency><Amount>12.30</Amount><Remark>goods</Remark></Body>"));
    }

    @Test
    void paymentNotAcceptedIsUnknown() throws Exception {
        // Success code with Status 2 is still UNKNOWN; error code E5 is UNKNOWN too, with E5 kept
        // as the bank status.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run("SamePaymentImpl", PAYMENT + reply(OK, "<Status>2</Status>")).items.get(0)).getState());
        PaymentInfo error = (PaymentInfo) run("SamePaymentImpl", PAYMENT + reply("E5", "")).items.get(0);
        assertEquals(PaymentState.UNKNOWN, error.getState());
        assertEquals("E5", error.getBankStatus());
    }

    @Test
    void otherPaymentNamesThePayeesBank() throws Exception {
        Result r = run("OtherPaymentImpl", OTHER + reply(OK, "<Status>0</Status>"));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2ECrossBankTransfer</TrsCode>"));
        // The cross-bank body is expected to carry incomeBankName and incomeCnaps as PayeeBankName
        // and PayeeBankNo.
        assertTrue(r.sent.get(0).contains("<PayeeBankName>Other Bank</PayeeBankName><PayeeBankNo>313581000018</PayeeBankNo>"));
    }

    private static PaymentState query(String service, String status) throws Exception {
        // Runs a result query on a success reply with the given Status and returns the payment's
        // resulting state.
        return ((PaymentInfo) run(service, PAYMENT + reply(OK, "<Status>" + status + "</Status>")).items.get(0)).getState();
    }

    @Test
    void samePaymentQueryMapsTheBanksStates() throws Exception {
        // For the result query Status 0 means success, whereas in the payment reply it only means
        // accepted; the transfer is looked up by OrgSerialNo D1.
        Result r = run("QrySamePayImpl", PAYMENT + reply(OK, "<Status>0</Status>"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2ETransResultQry</TrsCode>") && r.sent.get(0).contains("<Body><OrgSerialNo>D1</OrgSerialNo></Body>"));
        // Status 7 fails, 5 stays submitted and 4 is unknown.
        assertEquals(PaymentState.FAIL, query("QrySamePayImpl", "7"));
        assertEquals(PaymentState.SUBMITED, query("QrySamePayImpl", "5"));
        assertEquals(PaymentState.UNKNOWN, query("QrySamePayImpl", "4"));
    }

    @Test
    void otherPaymentQueryFailsThePaymentAndRaisesTheBanksError() throws Exception {
        // For the cross-bank query Status 2 is a failure, with respondInfo kept as the bank
        // message.
        Result r = run("QryOtherPayImpl", OTHER + reply(OK, "<Status>2</Status>"));
        PaymentInfo failed = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("info 000000", failed.getBankMsg());
        // An error code on the query is raised, not turned into a payment state.
        assertTrue(run("QryOtherPayImpl", OTHER + reply("E7", "")).error.getMessage().contains("info E7"));
    }
}

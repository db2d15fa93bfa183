/*
 * Runs each JXNX_DC service through ServiceRunner against canned replies. reply wraps rows in
 * Message/Head/Body/List, with IBSReturnCode and an IBSReturnMsg of "msg " plus the code. payment
 * and row build matching payment fields and per-payment result rows, and states collects item
 * states in request order after checking that no error was raised. The tests show that a head
 * error leaves payments UNKNOWN, while failing balance or detail records raise an error. They also
 * show that detail pages by ten from a one-based offset, and that query results reach payments
 * that look alike.
 */
package kd.ebg.aqap.banks.jxnx.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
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

/** Each registered service of JXNX_DC, run the platform's way against the front-end stand-in. */
class JXNXDCServicesTest {

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("JXNX_DC", service, Request.parse(request));
    }

    /**
     * The head carries the code for the whole reply, while each Map can carry its own ReturnCode,
     * so a 000000 head can still hold failing rows.
     */
    private static String reply(String code, String body) {
        return "--- reply\n<Message><Head><IBSReturnCode>" + code + "</IBSReturnCode><IBSReturnMsg>msg " + code
                + "</IBSReturnMsg></Head><Body><List>" + body + "</List></Body></Message>\n";
    }

    private static List<PaymentState> states(Result r) {
        assertNull(r.error);
        return r.items.stream().map(p -> ((PaymentInfo) p).getState()).collect(Collectors.toList());
    }

    @Test
    void balanceReadsTheAccountsBalances() throws Exception {
        // TrsCode B2EActBalQry is sent with the account in a Map; Balance becomes the current
        // balance and AvailBal the available balance.
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("000000", "<Map><ReturnCode>000000</ReturnCode><AcNo>A1</AcNo>"
                + "<Currency>CNY</Currency><Balance>15320.75</Balance><AvailBal>15000.00</AvailBal></Map>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(List.of(new BigDecimal("15320.75"), new BigDecimal("15000.00")), List.of(b.getCurrentBalance(), b.getAvailableBalance()));
        assertTrue(r.sent.get(0).contains("<Head><TrsCode>B2EActBalQry</TrsCode>") && r.sent.get(0).contains("<Map><AcNo>A1</AcNo></Map>"));
    }

    @Test
    void balanceRaisesTheBanksErrorOrAnotherAccountsAnswer() throws Exception {
        // A failing head gives "code, msg" in the message, and a failing record gives "ReturnCode
        // ReturnMsg" plus the account. A record for another account, B2, is an error that names it
        // in brackets.
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("E99", "")).error.getMessage().contains("E99, msg E99"));
        Result record = run("BalanceImpl", "account=A1 CNY\n" + reply("000000",
                "<Map><ReturnCode>E01</ReturnCode><ReturnMsg>frozen</ReturnMsg><AcNo>A1</AcNo></Map>"));
        assertTrue(record.error.getMessage().contains("E01 frozen") && record.error.getMessage().contains("A1"));
        Result other = run("BalanceImpl", "account=A1 CNY\n" + reply("000000",
                "<Map><ReturnCode>000000</ReturnCode><AcNo>B2</AcNo><Balance>1</Balance></Map>"));
        assertTrue(other.error.getMessage().contains("[B2]"));
    }

    /**
     * One detail page: a successful head and an A1 record whose rows sit in an inner List.
     */
    private static String detailPage(String rows) {
        return reply("000000", "<Map><ReturnCode>000000</ReturnCode><AcNo>A1</AcNo><List>" + rows + "</List></Map>");
    }

    /**
     * time is either a whole TransTime element or an empty string, so rows can be built with no
     * time.
     */
    private static String line(String flag, String amount, String time) {
        return "<Map><TransDate>2026-12-01</TransDate>" + time + "<Currency>CNY</Currency><DCFlag>" + flag + "</DCFlag><Amount>"
                + amount + "</Amount><Balance>90</Balance><Remark>rent</Remark><OtherAcNo>O1</OtherAcNo><OtherName>Other</OtherName></Map>";
    }

    @Test
    void detailFollowsFullPagesByTheirOneBasedOffset() throws Exception {
        // Ten rows fill a page of requestPatches 10, so a second request starts at startPatches
        // 11; the one-row second page ends the loop.
        String full = line("D", "1.00", "<TransTime>10.11.12</TransTime>").repeat(10);
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + detailPage(full) + detailPage(line("C", "5.00", "")));
        assertNull(r.error);
        assertEquals(11, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(10);
        // TransTime 10.11.12 is read as 10:11:12 on TransDate, and a row without it gets midnight.
        assertEquals(List.of(new BigDecimal("1.00"), LocalDateTime.of(2026, 12, 1, 10, 11, 12), "O1", "Other", "rent"),
                List.of(debit.getDebitAmount(), debit.getTransTime(), debit.getOppAccNo(), debit.getOppAccName(), debit.getExplanation()));
        assertEquals(List.of(new BigDecimal("5.00"), LocalDateTime.of(2026, 12, 1, 0, 0)), List.of(credit.getCreditAmount(), credit.getTransTime()));
        assertTrue(r.sent.get(0).contains("<BeginDate>2026-12-01</BeginDate><EndDate>2026-12-02</EndDate><startPatches>1</startPatches><requestPatches>10</requestPatches>"));
        assertTrue(r.sent.get(1).contains("<startPatches>11</startPatches>"));
    }

    @Test
    void detailEndsOnAnEmptyPageAndRaisesTheBanksErrorOrAnUnknownFlag() throws Exception {
        // An empty first page gives no items and no second request.
        Result empty = run("DetailImpl", "account=A1 CNY\n" + detailPage(""));
        assertTrue(empty.items.isEmpty() && empty.sent.size() == 1);
        Result error = run("DetailImpl", "account=A1 CNY\n" + reply("000000",
                "<Map><ReturnCode>E07</ReturnCode><ReturnMsg>date out of range</ReturnMsg></Map>"));
        assertTrue(error.error.getMessage().contains("date out of range"));
        // An unknown DCFlag is raised with "DCFlag=X" in the message.
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + detailPage(line("X", "1", ""))).error.getMessage().contains("DCFlag=X"));
    }

    /**
     * Builds payment n in batch JB1 with detail id JDn; only an other-bank payment gets the
     * clearing number 102100099996.
     */
    private static String payment(int n, String payee, String amount, boolean sameBank) {
        String p = "payment." + n + ".";
        return p + "bankBatchSeqID=JB1\n" + p + "bankDetailSeqID=JD" + n + "\n" + p + "subBizType=pay\n" + p + "accNo=A1\n"
                + p + "accName=Payer\n" + p + "currency=CNY\n" + p + "amount=" + amount + "\n" + p + "incomeAccNo=" + payee + "\n"
                + p + "incomeAccName=Name " + payee + "\n" + p + "sameBank=" + sameBank + "\n"
                + (sameBank ? "" : p + "incomeCnaps=102100099996\n");
    }

    /**
     * The row holds no detail id, only payer, payee, payee name and amount, with a ReturnMsg of
     * "m" plus the code.
     */
    private static String row(String code, String payee, String amount) {
        return "<Map><ReturnCode>" + code + "</ReturnCode><ReturnMsg>m" + code + "</ReturnMsg><PayerAcNo>A1</PayerAcNo><PayeeAcNo>"
                + payee + "</PayeeAcNo><PayeeAcName>Name " + payee + "</PayeeAcName><Amount>" + amount + "</Amount></Map>";
    }

    @Test
    void paymentIsSubmittedPerAcceptedRow() throws Exception {
        // The same-bank payment sends TransferType 001 and PayeeBankAcType C6 with an empty
        // UnionDeptId; the other-bank payment sends 002 with the clearing number as UnionDeptId.
        // 100.50 still gets its row although the row says 100.5, and E10023 leaves P2 UNKNOWN.
        Result r = run("PaymentImpl", payment(1, "P1", "100.50", true) + payment(2, "P2", "20.00", false)
                + reply("000000", row("000000", "P1", "100.5") + row("E10023", "P2", "20")));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.UNKNOWN), states(r));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<TrsCode>B2EBatchTransfer</TrsCode>") && sent.contains("<ERPJnlNo>JB1</ERPJnlNo>"));
        assertTrue(sent.contains("<TransferType>001</TransferType><TransferJnlNo>JD1</TransferJnlNo>") && sent.contains("<PayeeBankAcType>C6</PayeeBankAcType><Amount>100.50</Amount><UnionDeptId />"));
        assertTrue(sent.contains("<TransferType>002</TransferType>") && sent.contains("<PayeeBankAcType /><Amount>20.00</Amount><UnionDeptId>102100099996</UnionDeptId>"));
        // Two identical payments receive the two rows in order, the success going to the first and
        // the refusal to the second.
        Result twins = run("PaymentImpl", payment(1, "P1", "5.00", true) + payment(2, "P1", "5.00", true)
                + reply("000000", row("000000", "P1", "5.00") + row("E10023", "P1", "5.00")));
        assertEquals(List.of(PaymentState.SUBMITED, PaymentState.UNKNOWN), states(twins));
    }

    @Test
    void paymentIsUnknownOnAHeadErrorAndNotSentWithoutTheClearingNumber() throws Exception {
        // A failing head leaves the payment UNKNOWN. An other-bank payment without incomeCnaps is
        // refused before anything is sent.
        assertEquals(List.of(PaymentState.UNKNOWN), states(run("PaymentImpl", payment(1, "P1", "1.00", true) + reply("E500", ""))));
        Result noCnaps = run("PaymentImpl", payment(1, "P1", "1.00", false).replace("payment.1.incomeCnaps=102100099996\n", ""));
        assertTrue(noCnaps.error.getMessage().contains("联行号不能为空"));
        assertTrue(noCnaps.sent.isEmpty());
    }

    @Test
    void queryPaymentGivesEachRowsFinalStateAlsoToLookAlikeItems() throws Exception {
        // Payments 2 and 3 look alike and receive the two P2 rows in order, SUCCESS and then FAIL;
        // the FAIL row's ReturnMsg, mE20001, becomes payment 3's bank message. The query is keyed
        // by the batch id JB1, sent as HistoryERPJnlNo.
        Result r = run("QryPaymentImpl", payment(1, "P1", "100.50", true) + payment(2, "P2", "20.00", true)
                + payment(3, "P2", "20.00", true) + reply("000000", row("000000", "P1", "100.50") + row("000000", "P2", "20.00")
                + row("E20001", "P2", "20.00")));
        assertEquals(List.of(PaymentState.SUCCESS, PaymentState.SUCCESS, PaymentState.FAIL), states(r));
        assertEquals("mE20001", ((PaymentInfo) r.items.get(2)).getBankMsg());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2EBatchTrsResQry</TrsCode>") && r.sent.get(0).contains("<HistoryERPJnlNo>JB1</HistoryERPJnlNo>"));
        // A failing head on the query leaves the state UNKNOWN rather than FAIL.
        assertEquals(List.of(PaymentState.UNKNOWN), states(run("QryPaymentImpl", payment(1, "P1", "1.00", true) + reply("E500", ""))));
    }

    @Test
    void pretreatmentRoutesPaymentsAndRejectsOtherTypes() throws Exception {
        // pay and pay_for_salary are both accepted. The package key joins accNo, sameBank and
        // urgent, salary payments are marked as going to individuals, and an income type is
        // refused.
        Result r = run("PretreatmentImpl", payment(1, "P1", "1.00", true) + payment(2, "P2", "1.00", false).replace("=pay\n", "=pay_for_salary\n"));
        PaymentInfo pay = (PaymentInfo) r.items.get(0);
        PaymentInfo salary = (PaymentInfo) r.items.get(1);
        assertEquals("kd.ebg.aqap.banks.jxnx.dc.services.payment.PaymentImpl", pay.getImplClassName());
        assertEquals(List.of("accNo=A1;sameBank=true;urgent=false;", "accNo=A1;sameBank=false;urgent=false;"),
                List.of(pay.getPackageKey(), salary.getPackageKey()));
        assertTrue(salary.is2Individual());
        Result other = run("PretreatmentImpl", payment(1, "P1", "1.00", true).replace("=pay\n", "=income\n"));
        assertTrue(other.error.getMessage().contains("income"));
    }
}

/*
 * Runs each registered GSB_DC service through ServiceRunner with a scripted reply. Each test then
 * checks the parsed items, the raised error, the request paths and the request text that was sent.
 * run adds the customer number and one account, A1 in CNY, to every request. reply derives the
 * Head message from the code, so an error can be traced to the Head by its "h-" prefix.
 */
package kd.ebg.aqap.banks.gsb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of GSB_DC, run the platform's way against the front-end stand-in. */
class GsbDcServicesTest {
    private static Result run(String service, String request) throws Exception {
        // The "bank.cif_no" entry supplies the CIF_NO login parameter, which Packer copies into
        // Head/CifNo. The text after the two fixed lines adds dates or the scripted reply.
        return ServiceRunner.run("GSB_DC", service, Request.parse("bank.cif_no=CIF1\naccount=A1 CNY\n" + request));
    }

    /**
     * maps are inserted raw inside Body/List, so a test can give zero, one or several Map records.
     * ReturnMsg is "h-" plus the code, so code E1 gives "h-E1".
     */
    private static String reply(String code, String maps) {
        return "--- reply\n<Transaction><Head><ReturnCode>" + code + "</ReturnCode><ReturnMsg>h-" + code + "</ReturnMsg></Head>"
                + "<Body><List>" + maps + "</List></Body></Transaction>\n";
    }

    @Test
    void balanceReadsBookAndAvailableBalances() throws Exception {
        Result r = run("BalanceImpl", reply("000000",
                "<Map><ReturnCode>000000</ReturnCode><Currency>CNY</Currency><Balance>2500.75</Balance><AvailBal>2400</AvailBal></Map>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("2500.75"), b.getCurrentBalance());
        assertEquals(new BigDecimal("2400"), b.getAvailableBalance());
        // Packer.configFactory sets the URI to "/" plus the transaction code, so a single balance
        // call yields exactly this one path.
        assertEquals(List.of("/B2EActBalQry"), r.paths);
        assertTrue(r.sent.get(0).contains("<Head><TrsCode>B2EActBalQry</TrsCode><CifNo>CIF1</CifNo>")
                && r.sent.get(0).contains("<Body><List><Map><AcNo>A1</AcNo></Map></List></Body>"));
    }

    @Test
    void balanceRaisesTheHeadsOrTheRecordsError() throws Exception {
        // The first case fails in the Head. The second passes the Head but fails in the record,
        // and the error must carry the record's own ReturnMsg.
        assertTrue(run("BalanceImpl", reply("E1", "")).error.getMessage().contains("h-E1"));
        assertTrue(run("BalanceImpl", reply("000000", "<Map><ReturnCode>E2</ReturnCode><ReturnMsg>closed</ReturnMsg></Map>"))
                .error.getMessage().contains("closed"));
    }

    @Test
    void historyBalanceKeepsBookAvailableAndLastDayBalances() throws Exception {
        Result r = run("HisBalanceImpl", "startDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000",
                "<Map><AcctNo>A1</AcctNo><TransDate>2026-12-02</TransDate><TransTime>235959</TransTime><Avaibal>950.00</Avaibal>"
                        + "<Balance>1050.00</Balance><Avalcredit>900.00</Avalcredit></Map>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        // Balance maps to the current balance, Avaibal to the available balance, and Avalcredit to
        // the last day's available balance.
        assertEquals(new BigDecimal("1050.00"), b.getCurrentBalance());
        assertEquals(new BigDecimal("950.00"), b.getAvailableBalance());
        assertEquals(new BigDecimal("900.00"), b.getLastDayAvlBalance());
        // TransDate and TransTime 235959 combine into one timestamp at 23:59:59.
        assertEquals("2026-12-02T23:59:59", b.getBalanceDateTime().toString());
        assertTrue(r.sent.get(0).contains("<BeginDate>2026-12-01</BeginDate><EndDate>2026-12-02</EndDate>"));
    }

    /**
     * Template for one detail line with three placeholders, in order: TransTime, Amount and
     * DCFlag. The other fields are fixed.
     */
    private static final String LINE = "<Map><TransDate>2026-12-01</TransDate><TransTime>%s</TransTime><Amount>%s</Amount><DCFlag>%s</DCFlag>"
            + "<Remark>r</Remark><TrsJnlNo>J</TrsJnlNo></Map>";

    @Test
    void detailReadsTheAccountsLinesAndSkipsBadOnes() throws Exception {
        Result r = run("DetailImpl", "startDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000",
                "<Map><AcNo>A1</AcNo><ReturnCode>000000</ReturnCode><List>" + String.format(LINE, "101112000", "50.00", "D")
                        + String.format(LINE, "080000", "20.50", "C") + String.format(LINE, "080000", "20.50", "C")
                        + String.format(LINE, "090000", "", "C") + String.format(LINE, "090000", "1", "X") + "</List></Map>"
                        + "<Map><AcNo>B9</AcNo><ReturnCode>000000</ReturnCode><List>" + String.format(LINE, "090000", "7", "C") + "</List></Map>"));
        assertNull(r.error);
        // Two of A1's five lines are dropped without an error: the blank-amount line and the
        // DCFlag X line. The B9 map's line belongs to another account and is not returned, which
        // leaves three items.
        assertEquals(3, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("50.00"), debit.getDebitAmount());
        // The nine-digit time 101112000 still yields 10:11:12.
        assertEquals("2026-12-01T10:11:12", debit.getTransTime().toString());
        assertEquals(new BigDecimal("20.50"), ((DetailInfo) r.items.get(1)).getCreditAmount());
        // the same line twice gets its receipt number suffixed
        assertEquals(((DetailInfo) r.items.get(1)).getReceiptNo() + "-0001", ((DetailInfo) r.items.get(2)).getReceiptNo());
        assertTrue(r.sent.get(0).contains("<AcNo>A1</AcNo><Currency>CNY</Currency><BeginDate>2026-12-01</BeginDate>"));
    }

    @Test
    void detailRaisesTheHeadsOrTheAccountsError() throws Exception {
        assertTrue(run("DetailImpl", reply("E1", "")).error.getMessage().contains("h-E1"));
        assertTrue(run("DetailImpl", reply("000000", "<Map><AcNo>A1</AcNo><ReturnCode>E3</ReturnCode><ReturnMsg>no rights</ReturnMsg></Map>"))
                .error.getMessage().contains("no rights"));
    }
}

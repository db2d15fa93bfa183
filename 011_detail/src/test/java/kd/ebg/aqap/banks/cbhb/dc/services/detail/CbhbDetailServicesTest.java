/*
 * Drives the two CBHB_DC detail services through ServiceRunner with scripted replies, and checks
 * both what is parsed and what is sent. Each reply is built by reply() around a run of record()
 * elements. The requests are read back from r.sent in the order they were sent. The cases cover
 * paging by record offset, the single-page today query, a bank error code, matching records to
 * payments, numbering identical records and an unknown debit-credit flag.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** The detail services of CBHB_DC, run the platform's way against the front-end stand-in. */
class CbhbDetailServicesTest {

    /**
     * The request text gives the account, the currency and optional dates, followed by one "---
     * reply" block for each request the service is expected to send.
     */
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("CBHB_DC", service, Request.parse(request));
    }

    /**
     * count and total are raw head elements, so passing an empty string leaves RecordCount or
     * RecordTotal out of the reply.
     */
    private static String reply(String code, String count, String total, String records) {
        return "--- reply\n<CBHB><head><RespCode>" + code + "</RespCode><RespMsg>msg " + code + "</RespMsg>" + count + total
                + "</head><body><TransList>" + records + "</TransList></body></CBHB>\n";
    }

    /**
     * extra is placed inside the record, for optional fields such as TranTime, TranBrief or
     * MemoCode.
     */
    private static String record(String flag, String amount, String serSeqNo, String extra) {
        return "<Record><TranDate>2026-12-01</TranDate><TranAmt>" + amount + "</TranAmt><TranCcy>CNY</TranCcy><CDFlag>" + flag
                + "</CDFlag><AcctBal>100</AcctBal><SerSeqNo>" + serSeqNo + "</SerSeqNo>" + extra + "</Record>";
    }

    @Test
    void hisDetailFollowsRecordOffsetsUntilTheTotalIsRead() throws Exception {
        // Page one holds 2 of 3 records, so a second request starts at offset 2 and returns the
        // third; 2 + 1 reaches the total, and no third request follows.
        Result r = run("HisDetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n"
                + reply("000000", "<RecordCount>2</RecordCount>", "<RecordTotal>3</RecordTotal>",
                        record("D", "1.50", "S1", "<TranTime>09:15:00</TranTime>") + record("C", "2", "S2", ""))
                + reply("000000", "<RecordCount>1</RecordCount>", "<RecordTotal>3</RecordTotal>", record("C", "3", "S3", "")));
        assertNull(r.error);
        assertEquals(3, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        assertEquals(new BigDecimal("1.50"), debit.getDebitAmount());
        // The side that does not apply is 0.00, not null.
        assertEquals(new BigDecimal("0.00"), debit.getCreditAmount());
        assertEquals("2026-12-01T09:15", debit.getTransTime().toString());
        // A record without TranTime takes midnight of its date.
        assertEquals("2026-12-01T00:00", ((DetailInfo) r.items.get(1)).getTransTime().toString());
        assertEquals("S3", ((DetailInfo) r.items.get(2)).getBankDetailNo());
        String first = r.sent.get(0);
        // The first page starts at offset 0 under transaction code QRACHS.
        assertTrue(first.contains("<TransCode>QRACHS</TransCode>") && first.contains("<BeginNum>0</BeginNum>"));
        assertTrue(first.contains("<QueryType>1</QueryType><AcctNo>A1</AcctNo><BeginDate>2026-12-01</BeginDate><EndDate>2026-12-03</EndDate>"));
        assertTrue(r.sent.get(1).contains("<BeginNum>2</BeginNum>"));
    }

    @Test
    void todayDetailSendsNoDatesAndStopsWithoutATotal() throws Exception {
        // Without RecordTotal only one page is taken, so exactly one request goes out.
        Result r = run("TodayDetailImpl", "account=A1 CNY\n"
                + reply("000000", "<RecordCount>1</RecordCount>", "", record("C", "5", "S1", "")));
        assertEquals(1, r.items.size());
        assertEquals(new BigDecimal("5"), ((DetailInfo) r.items.get(0)).getCreditAmount());
        assertEquals(1, r.sent.size());
        assertTrue(r.sent.get(0).contains("<QueryType>0</QueryType><AcctNo>A1</AcctNo><Ccy>CNY</Ccy>"));
        assertFalse(r.sent.get(0).contains("BeginDate"));
    }

    @Test
    void aBankErrorCodeFailsTheQuery() throws Exception {
        // The error text carries both RespCode and RespMsg.
        Result r = run("TodayDetailImpl", "account=A1 CNY\n" + reply("E100", "", "", ""));
        assertTrue(r.error.getMessage().contains("E100 msg E100"));
    }

    @Test
    void recordsArePairedWithPaymentsFailTheQueryWhenBadAndNumberedApartWhenAlike() throws Exception {
        String same = record("C", "7", "S9", "");
        // A TranBrief that begins with a payment number before _KD_ links the record to that
        // payment. The second record carries MemoCode 2014 and gets no link despite the same
        // pattern. The last two records are identical.
        Result r = run("TodayDetailImpl", "account=A1 CNY\n" + reply("000000", "<RecordCount>4</RecordCount>", "",
                record("D", "1", "S1", "<TranBrief>P0001_KD_rent</TranBrief>")
                        + record("D", "1", "S2", "<TranBrief>P0002_KD_x</TranBrief><MemoCode>2014</MemoCode>")
                        + same + same));
        assertEquals(4, r.items.size());
        assertEquals("P0001", ((DetailInfo) r.items.get(0)).getPayBankDetailSeqID());
        assertNull(((DetailInfo) r.items.get(1)).getPayBankDetailSeqID());
        String receipt = ((DetailInfo) r.items.get(2)).getReceiptNo();
        // The later of two identical records gets a -0001 suffix on its receipt number.
        assertEquals(receipt + "-0001", ((DetailInfo) r.items.get(3)).getReceiptNo());
        Result bad = run("TodayDetailImpl", "account=A1 CNY\n" + reply("000000", "<RecordCount>1</RecordCount>", "", record("X", "1", "S3", "")));
        assertTrue(bad.error.getMessage().contains("未知的借贷标志DCFlag=X"));
    }
}

/*
 * Runs each SFRCB_DC service through ServiceRunner. For every call the sign server is asked first,
 * and its signature then accompanies the request to the bank's front-end. Bank replies are
 * pipe-separated: status, a URL-encoded message, then "#" and a QLBankData XML body. Only status
 * 0000 is read further, and any other status raises an error naming that status and its decoded
 * message. The detail tests also cover paging: a turnPageTotalQnt in the reply makes the service
 * request further pages, each signed again, while a reply without a total ends after one page.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SFRCB_DC, run the platform's way: the sign server first, then the front-end. */
class SfrcbDcServicesTest {
    /**
     * One detail row template. The "%%20" in the comment becomes "%20" after String.format and is
     * expected back decoded as "a b".
     */
    private static final String ROW = "<row><currencyType>CNY</currencyType><loanFlag>%s</loanFlag><cadDebit>%s</cadDebit>"
            + "<cadCredit>%s</cadCredit><balance>100</balance><transferDate>20261201</transferDate><hostSeqNb>%s</hostSeqNb>"
            + "<comment>a%%20b</comment></row>";

    private static Result run(String service, String request) throws Exception {
        // Every request carries customer C01, account A1 in CNY, and the dates 2026-12-01 to
        // 2026-12-02.
        return ServiceRunner.run("SFRCB_DC", service, Request.parse("bank.custNo=C01\naccount=A1 CNY\n"
                + "startDate=2026-12-01\nendDate=2026-12-02\n" + request));
    }

    /** The sign server's reply, then the bank's. */
    private static String signedReply(String sign, String reply) {
        // Two reply sections per call: the sign server's signed_data first, then the bank's reply.
        return "--- reply\n<msg><msg_body><signed_data>" + sign + "</signed_data></msg_body></msg>\n--- reply\n" + reply + "\n";
    }

    private static String page(String total, String rows) {
        // Status 0000 with message "ok", wrapping the optional total element and the rows.
        return "0000|ok|#<QLBankData><opRep>" + total + "<opResult><list>" + rows + "</list></opResult></opRep></QLBankData>";
    }

    @Test
    void balanceIsSignedAndReadFromTheDecodedReply() throws Exception {
        Result r = run("TodayBalanceImpl", signedReply("S1", "0000|%E6%88%90%E5%8A%9F|#<QLBankData><opRep><opResult>"
                + "<balance>10.50</balance><balanceAvailable>9</balanceAvailable><currencyTyp>CNY</currencyTyp></opResult></opRep></QLBankData>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10.50"), b.getCurrentBalance());
        assertEquals(new BigDecimal("9"), b.getAvailableBalance());
        // The data handed to the sign server is sent to the bank unchanged as signDataStr, next to
        // the returned signature S1.
        assertTrue(r.sent.get(0).contains("<origin_data>C01|A1|2200</origin_data>"));
        // Index 1 is the bank request, since index 0 went to the sign server.
        assertEquals("/corporbank/httpAccess", r.paths.get(1));
        assertTrue(r.sent.get(1).startsWith("CBE002|#<QLBankData>"));
        assertTrue(r.sent.get(1).contains("<signDataStr>C01|A1|2200</signDataStr><signData>S1</signData>"));
    }

    @Test
    void detailFollowsPagesUntilTheTotalIsRead() throws Exception {
        // Both pages report a total of 201, and the run reads two pages, one row each.
        Result r = run("DetailImpl", signedReply("S1", page("<turnPageTotalQnt>201</turnPageTotalQnt>", String.format(ROW, "D", "5", "0", "H1")))
                + signedReply("S2", page("<turnPageTotalQnt>201</turnPageTotalQnt>", String.format(ROW, "C", "0", "8", "H2"))));
        assertNull(r.error);
        assertEquals(2, r.items.size());
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("5"), debit.getDebitAmount());
        assertEquals("a b", debit.getExplanation());
        assertEquals(new BigDecimal("8"), credit.getCreditAmount());
        assertEquals("H2", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<origin_data>A1|CNY|20261201|20261202</origin_data>"));
        // Sent messages alternate sign and bank (indexes 0 to 3), so the bank requests at 1 and 3
        // start at positions 1 and 201.
        assertTrue(r.sent.get(1).contains("<turnPageBgnPos>1</turnPageBgnPos>") && r.sent.get(3).contains("<turnPageBgnPos>201</turnPageBgnPos>"));
        assertEquals("/corporbank/httpAccess", r.paths.get(3));
    }

    @Test
    void detailWithoutATotalIsOnePage() throws Exception {
        Result r = run("DetailImpl", signedReply("S1", page("", String.format(ROW, "D", "5", "0", "H1"))));
        assertEquals(1, r.items.size());
        // With no total, the run sends only one sign request and one bank request.
        assertEquals(2, r.sent.size());
    }

    @Test
    void aStatusOtherThan0000RaisesTheBanksCodeAndMessage() throws Exception {
        // The error carries the status and the URL-decoded message; the second case shows a plain
        // message passing through as is.
        Result balance = run("TodayBalanceImpl", signedReply("S1", "E001|%E8%B4%A6%E6%88%B7%E4%B8%8D%E5%AD%98%E5%9C%A8|"));
        assertTrue(balance.error.getMessage().contains("E001") && balance.error.getMessage().contains("账户不存在"));
        Result detail = run("DetailImpl", signedReply("S1", "E002|date range|"));
        assertTrue(detail.error.getMessage().contains("E002") && detail.error.getMessage().contains("date range"));
    }
}

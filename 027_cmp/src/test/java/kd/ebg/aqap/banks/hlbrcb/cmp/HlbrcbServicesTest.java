/*
 * Runs each registered service of HLBRCB_CMP through ServiceRunner against scripted replies, and
 * checks returned items, raised errors and the messages sent. LOGIN supplies three bank parameters
 * that every request head must carry. reply wraps RspCode and RspMsg in the head around a given
 * body. fileReply models the file-fetch answer, with its own rspcode, a SUCCESS status and the
 * file content. record and pad build the fixed-width statement lines that the detail service reads
 * from that file.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of HLBRCB_CMP, run the platform's way against the front-end stand-in. */
class HlbrcbServicesTest {
    private static final String LOGIN = "bank.TranSourceId=S01\nbank.InitiatorId=I01\nbank.TranGroupId=G01\n";
    /**
     * The same-bank and other-bank payment classes share the simple name PayImpl, so both are
     * named in full.
     */
    private static final String SAME = "kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.samebank.PayImpl";
    private static final String DIFF = "kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.diffbank.PayImpl";
    /**
     * The amount 12.345 has three decimals, and the payment test expects it sent as 12.35.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D0000001\n"
            + "payment.1.accNo=6229001\npayment.1.accName=Payer\npayment.1.incomeAccNo=6229002\n"
            + "payment.1.incomeAccName=Receiver\npayment.1.currency=CNY\npayment.1.amount=12.345\npayment.1.useCN=rent\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("HLBRCB_CMP", service, Request.parse(request));
    }

    private static String reply(String code, String body) {
        return "--- reply\n<Message><Head><RspCode>" + code + "</RspCode><RspMsg>msg " + code + "</RspMsg></Head><Body>"
                + body + "</Body></Message>\n";
    }

    private static String fileReply(String rspcode, String content) {
        return "--- reply\n<simulator><head><rspcode>" + rspcode + "</rspcode><rspMsg>m</rspMsg></head><body><rspPara>"
                + "<status><code>SUCCESS</code></status><fileContent>" + content + "</fileContent></rspPara></body></simulator>\n";
    }

    private static String pad(String value, int width) {
        // Right-pads with spaces to the width. A value longer than the width gives repeat a
        // negative count, which throws.
        return value + " ".repeat(width - value.length());
    }

    /** One statement record: the fields up to the balance, then blanks up to the opposite account, its name, then the remark. */
    private static String record(String date, String transNo, String amount, String flag, String balance) {
        // Layout: 01, 1, the date padded to 10, the transaction number, 000001, CNY, 0, the
        // 15-digit amount, the D/C flag and a 15-digit balance. Then come 145 blanks
        // (1+5+40+5+40+1+3+32+6+6+6), the opposite account in 22, 6 blanks, its name in 62, 5
        // blanks, the remark in 42 and one trailing blank.
        return "01" + "1" + pad(date, 10) + transNo + "000001" + "CNY" + "0" + amount + flag + balance
                + " ".repeat(1 + 5 + 40 + 5 + 40 + 1 + 3 + 32 + 6 + 6 + 6) + pad("6229009", 22) + " ".repeat(6)
                + pad("Other Co", 62) + " ".repeat(5) + pad("salary", 42) + " ";
    }

    @Test
    void balanceReadsTheAccountAndMapsCurrency01ToCny() throws Exception {
        // The bank answers with currency 01, and the test expects CNY on the balance, while the
        // request itself sends CNY.
        Result r = run("TodayBalanceImpl", LOGIN + "account=6229001 CNY\n" + reply("000000",
                "<AcctNo>6229001</AcctNo><Currency>01</Currency><Balance>1234.56</Balance><AvailBal>1200.00</AvailBal>"));
        assertNull(r.error);
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1234.56"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1200.00"), b.getAvailableBalance());
        assertEquals("CNY", b.getCurrency());
        String sent = r.sent.get(0);
        // The three login parameters go into the head alongside TranCode 100002.
        assertTrue(sent.contains("<TranSourceId>S01</TranSourceId>") && sent.contains("<TranCode>100002</TranCode>")
                && sent.contains("<InitiatorId>I01</InitiatorId><TranGroupId>G01</TranGroupId>"));
        assertTrue(sent.contains("<Body><AcctNo>6229001</AcctNo><Currency>CNY</Currency></Body>"));
    }

    @Test
    void balanceRaisesTheBanksError() throws Exception {
        Result r = run("TodayBalanceImpl", LOGIN + "account=6229001 CNY\n" + reply("E2001", ""));
        assertTrue(r.error.getMessage().contains("E2001") && r.error.getMessage().contains("msg E2001"));
    }

    @Test
    void detailFetchesTheNamedFileFromTheProxyAndReadsItsRecords() throws Exception {
        // the records are space-padded fixed-width fields, which the platform's reader hands back trimmed
        Result r = run("DetailImpl", LOGIN + "account=6229001 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("000000", "<FileName>D6229001.txt</FileName>")
                + fileReply("BIZ_SUCCESS", record("20261201", "00001234", "000000000012345", "C", "000000000112345") + "\n"
                        + record("20261202", "00001240", "000000000002000", "D", "               ")));
        assertNull(r.error);
        DetailInfo credit = (DetailInfo) r.items.get(0);
        DetailInfo debit = (DetailInfo) r.items.get(1);
        // Amounts carry two implied decimals: 000000000012345 reads as 123.45, and the balance
        // 000000000112345 as 1123.45.
        assertEquals(new BigDecimal("123.45"), credit.getCreditAmount());
        assertEquals(new BigDecimal("1123.45"), credit.getBalance());
        assertEquals(LocalDate.of(2026, 12, 1), credit.getTransDate());
        assertEquals("00001234", credit.getBankDetailNo());
        // The opposite account and name come from the fields after the 145 blanks.
        assertEquals("6229009", credit.getOppAccNo());
        assertEquals("Other Co", credit.getOppAccName());
        assertEquals(new BigDecimal("20.00"), debit.getDebitAmount());
        // A balance field of only blanks yields a null balance, not zero.
        assertNull(debit.getBalance());
        // Two messages go out: the statement query with TranCode 100003 and the date range as
        // yyyyMMdd, then a fetchFile request naming the file the bank returned.
        assertTrue(r.sent.get(0).contains("<TranCode>100003</TranCode>")
                && r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate>"));
        assertTrue(r.sent.get(1).contains("<bizType>fetchFile</bizType>") && r.sent.get(1).contains("<fileName>D6229001.txt</fileName>"));
    }

    @Test
    void detailFailsOnTheBanksErrorOrAFailedFileFetchAndAnEmptyFileIsNoRows() throws Exception {
        String request = LOGIN + "account=6229001 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n";
        // A bank error stops after the first message, so no file is fetched.
        Result bank = run("DetailImpl", request + reply("E3001", ""));
        assertTrue(bank.error.getMessage().contains("查询交易明细失败") && bank.error.getMessage().contains("E3001"));
        assertEquals(1, bank.sent.size());
        // A file answer other than BIZ_SUCCESS, here NO_FILE, is raised as 获取文件失败, with the file
        // error as its cause.
        Result file = run("DetailImpl", request + reply("000000", "<FileName>F</FileName>") + fileReply("NO_FILE", ""));
        assertTrue(file.error.getMessage().contains("获取文件失败"));
        assertTrue(file.error.getCause().getMessage().contains("NO_FILE"));
        // An empty file is not an error; it gives no rows.
        Result empty = run("DetailImpl", request + reply("000000", "<FileName>F</FileName>") + fileReply("BIZ_SUCCESS", ""));
        assertNull(empty.error);
        assertTrue(empty.items.isEmpty());
    }

    @Test
    void sameBankPaymentIsSubmittedUnderItsDetailSeqIdAndKeepsTheSendTime() throws Exception {
        // The same-bank payment treats code 0000 as accepted and becomes SUBMITED.
        Result r = run(SAME, PAYMENT + reply("0000", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.SUBMITED, p.getState());
        String sent = r.sent.get(0);
        // TraceNo is the detail serial D0000001, and the TranTime sent equals the value stored as
        // bankRefID.
        assertTrue(sent.contains("<TranCode>200009</TranCode>") && sent.contains("<TraceNo>D0000001</TraceNo>"));
        assertTrue(sent.contains("<TranTime>" + p.getBankRefID() + "</TranTime>"));
        assertTrue(sent.contains("<PayeeAcctNo>6229002</PayeeAcctNo>") && sent.contains("<Amount>12.35</Amount>"));
    }

    @Test
    void otherBankPaymentNotAcceptedIsUnknown() throws Exception {
        // The other-bank payment uses TranCode 200006 and Drawmode 1. Code E1001 leaves it
        // UNKNOWN, with E1001 kept as its bank status.
        Result r = run(DIFF, PAYMENT + reply("E1001", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(0);
        assertEquals(PaymentState.UNKNOWN, p.getState());
        assertEquals("E1001", p.getBankStatus());
        assertTrue(r.sent.get(0).contains("<TranCode>200006</TranCode>") && r.sent.get(0).contains("<Drawmode>1</Drawmode>"));
    }

    private static PaymentInfo query(String reply) throws Exception {
        // The query is keyed on the original send: PrimTranDate is the date of submitSuccessTime
        // as yyyyMMdd, PrimTranTime is 102030 and PrimTraceNo is the detail serial.
        Result r = run("QuerypayImpl", PAYMENT + "payment.1.submitSuccessTime=2026-12-01 10:20:30\npayment.1.bankRefID=102030\n" + reply);
        assertTrue(r.sent.get(0).contains("<TranCode>100006</TranCode>") && r.sent.get(0).contains(
                "<PrimTranDate>20261201</PrimTranDate><PrimTranTime>102030</PrimTranTime><PrimTraceNo>D0000001</PrimTraceNo>"));
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void queryPaymentMapsTheTransferStates() throws Exception {
        // TranState 0 is FAIL with origerrmsg as the bank message, 1 is SUCCESS and 9 is SUBMITED.
        // Any other state, such as 5, is UNKNOWN, as is a rejected query code.
        PaymentInfo failed = query(reply("000000", "<TranState>0</TranState><origerrmsg>no funds</origerrmsg>"));
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("no funds", failed.getBankMsg());
        assertEquals(PaymentState.SUCCESS, query(reply("000000", "<TranState>1</TranState>")).getState());
        assertEquals(PaymentState.SUBMITED, query(reply("000000", "<TranState>9</TranState>")).getState());
        assertEquals(PaymentState.UNKNOWN, query(reply("000000", "<TranState>5</TranState>")).getState());
        assertEquals(PaymentState.UNKNOWN, query(reply("E9", "")).getState());
    }
}

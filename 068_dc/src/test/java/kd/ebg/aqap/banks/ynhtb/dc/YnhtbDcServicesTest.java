/*
 * Drives each YNHTB_DC service through ServiceRunner. Bank XML replies are scripted inline, and
 * statement and result files go through a temporary folder that the sftp.root property points at.
 * Files the bank "returns" are written under down before a run, and files the service uploads are
 * read back from up. Both are GBK-encoded with "|!" separators and CRLF line ends. The tests cover
 * balances, detail, single, batch and salary payments, and payment queries, checking transaction
 * codes, field mapping and the PaymentState chosen for each bank status.
 */
package kd.ebg.aqap.banks.ynhtb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of YNHTB_DC, run the platform's way; statement and result files come over the SFTP folder. */
class YnhtbDcServicesTest {
    /**
     * Every file the tests write or read uses this charset, matching the XML declaration in the
     * replies.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * The CorpId and the SFTP settings, with upload path /up and download path /down under the
     * temporary root, plus payer account A1.
     */
    private static final String LOGIN = "bank.CorpId=CORP01\nbank.sftpHost=h\nbank.sftpPort=22\nbank.sftpUserName=u\nbank.sftpPwd=p\n"
            + "bank.sftpUploadPath=/up\nbank.sftpDownloadPath=/down\naccount=A1 CNY\nacnt.accName=Payer\n";
    /**
     * The first payment is cross-bank (sameBank=false) to an individual, with a CNAPS code. Its
     * insert time supplies the date used in batch file names and in OldTermDate.
     */
    private static final String PAYMENT = LOGIN + "payment.1.bankBatchSeqID=HB1\npayment.1.bankDetailSeqID=HD1\n"
            + "payment.1.detailSeqID=S1\npayment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Payee\npayment.1.incomeCnaps=313100000013\n"
            + "payment.1.incomeBankName=Bank\npayment.1.isoCurrencyCode=CNY\npayment.1.amount=1200.50\npayment.1.sameBank=false\n"
            + "payment.1.individual=true\npayment.1.explanation=goods\npayment.1.insertTime=2026-12-10 09:00:00\n";
    /**
     * The second payment is same-bank and corporate. With the first it makes up batch HB1 and the
     * total 1300.00.
     */
    private static final String SECOND = "payment.2.bankBatchSeqID=HB1\npayment.2.bankDetailSeqID=HD2\npayment.2.detailSeqID=S2\n"
            + "payment.2.subBizType=pay\npayment.2.accNo=A1\npayment.2.incomeAccNo=R2\npayment.2.isoCurrencyCode=CNY\n"
            + "payment.2.amount=99.50\npayment.2.sameBank=true\npayment.2.individual=false\npayment.2.insertTime=2026-12-10 09:00:00\n";

    /**
     * Static so that the single folder exists before setUp runs and is shared by every test in the
     * class.
     */
    @TempDir
    static Path sftp;

    @BeforeAll
    static void setUp() throws Exception {
        // Points the SFTP root at the temporary folder. The down directory is created up front so
        // bankFile can write into it.
        System.setProperty("sftp.root", sftp.toString());
        Files.createDirectories(sftp.resolve("down"));
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("YNHTB_DC", service, Request.parse(request));
    }

    /**
     * Builds a reply with RspHead nested inside RspData and any Result element after it. The
     * salary test uses its own reply with the head at root level instead.
     */
    private static String reply(String code, String msg, String result) {
        return "--- reply\n<?xml version=\"1.0\" encoding=\"GBK\"?><HTBankData><RspData><RspHead><RspCode>" + code
                + "</RspCode><RspMsg>" + msg + "</RspMsg></RspHead>" + result + "</RspData></HTBankData>\n";
    }

    private static void bankFile(String name, String content) throws Exception {
        Files.write(sftp.resolve("down").resolve(name), content.getBytes(GBK));
    }

    private static PaymentInfo payment(Result r, int i) {
        return (PaymentInfo) r.items.get(i);
    }

    @Test
    void todayBalanceReadsBalancesAndRaisesTheBanksCode() throws Exception {
        // The today-balance request uses TranCode 500001 and carries the CorpId. A non-success
        // RspCode raises an error containing that code.
        Result r = run("TodayBalanceImpl", LOGIN + reply("000000", "ok",
                "<Result><AcctNo>A1</AcctNo><Balance>12345.67</Balance><AvailBal>12000</AvailBal></Result>"));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("12345.67"), b.getCurrentBalance());
        assertEquals(new BigDecimal("12000"), b.getAvailableBalance());
        assertTrue(r.sent.get(0).contains("<TranCode>500001</TranCode>") && r.sent.get(0).contains("<CorpId>CORP01</CorpId>"));
        Result refused = run("TodayBalanceImpl", LOGIN + reply("E10001", "no account", ""));
        assertTrue(refused.error.getMessage().contains("E10001"));
    }

    @Test
    void hisBalanceGivesOneBalancePerDay() throws Exception {
        // One BalanceInfo is built per TranInfo. Its AvailBal becomes the current balance and its
        // TranDate sets the balance date.
        Result r = run("HisBalanceImpl", LOGIN + "startDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000", "ok",
                "<Result><List><TranInfo><TranDate>2026-12-01</TranDate><AvailBal>100</AvailBal></TranInfo>"
                        + "<TranInfo><TranDate>2026-12-02</TranDate><AvailBal>250.50</AvailBal></TranInfo></List></Result>"));
        assertEquals(2, r.items.size());
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("250.50"), second.getCurrentBalance());
        assertEquals(2, second.getBalanceDateTime().getDayOfMonth());
        assertTrue(r.sent.get(0).contains("<BeginDate>20261201</BeginDate><EndDate>20261202</EndDate>"));
    }

    @Test
    void detailReadsTheStatementFileTheBankNames() throws Exception {
        // The sign column (ninth field) is 0 for a debit and 1 for a credit. The time "101112000"
        // is read as hour 10, and an empty time gives midnight. The tenth field becomes the bank
        // detail number and the eleventh the pay detail sequence.
        bankFile("D_A1.txt", "A1|!20261201|!101112000|!300.00|!700.00|!O1|!Opp|!goods|!0|!SN1|!CERT1|!|!OppBank|!O1\r\n"
                + "A1|!20261201|!|!50.00|!750.00|!O2|!Opp2|!refund|!1|!SN2|!|!|!OppBank|!O2\r\n");
        // The reply only names the statement file, and the service reads that file from the
        // download folder.
        Result r = run("DetailImpl", LOGIN + "startDate=2026-12-01\nendDate=2026-12-02\n"
                + reply("000000", "ok", "<Result><TotalNum>2</TotalNum><FileName>D_A1.txt</FileName></Result>"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("300.00"), debit.getDebitAmount());
        assertEquals("CERT1", debit.getPayBankDetailSeqID());
        assertEquals(10, debit.getTransTime().getHour());
        assertEquals(new BigDecimal("50.00"), credit.getCreditAmount());
        assertEquals(0, credit.getTransTime().getHour());
        assertEquals("SN2", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("<TranCode>500002</TranCode>"));
    }

    @Test
    void singlePayIsSubmittedUnderItsBatchSequence() throws Exception {
        // A submitted single payment is dated with the current day as its finish date. Its message
        // uses TranCode 510001, the batch sequence as SeqNo and the detail sequence as CertNo.
        Result r = run("SinglePayImpl", PAYMENT + reply("000000", "ok", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 0).getState());
        assertEquals(java.time.LocalDate.now(), payment(r, 0).getPayFinishDate());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<TranCode>510001</TranCode>") && sent.contains("<SeqNo>HB1</SeqNo>"));
        // For this payment, TfrType is 1 and the CNAPS code is sent as BranchNo1. CustType is 0
        // for the individual payee.
        assertTrue(sent.contains("<TfrType>1</TfrType>") && sent.contains("<BranchNo1>313100000013</BranchNo1>"));
        assertTrue(sent.contains("<Amount>1200.50</Amount><CustType>0</CustType><CertNo>HD1</CertNo>"));
        // A non-success code on submission leaves the payment UNKNOWN rather than failed.
        Result busy = run("SinglePayImpl", PAYMENT + reply("E99", "busy", ""));
        assertEquals(PaymentState.UNKNOWN, payment(busy, 0).getState());
    }

    /**
     * Runs the single query with a finish date set. OldTermDate is that date in compact form, and
     * OldSeqNo is the batch sequence.
     */
    private static PaymentState singleQuery(String status) throws Exception {
        Result r = run("SingleQueryPayImpl", PAYMENT + "payment.1.payFinishDate=2026-12-11\n" + reply("000000", "ok",
                "<Result><TranStatus>" + status + "</TranStatus><TranStatusDesc>d</TranStatusDesc></Result>"));
        assertTrue(r.sent.get(0).contains("<OldTermDate>20261211</OldTermDate><OldSeqNo>HB1</OldSeqNo>"));
        return payment(r, 0).getState();
    }

    @Test
    void singleQueryMapsTheBanksStates() throws Exception {
        // TranStatus 2 maps to SUCCESS, 3 to FAIL and 4 to UNKNOWN.
        assertEquals(PaymentState.SUCCESS, singleQuery("2"));
        assertEquals(PaymentState.FAIL, singleQuery("3"));
        assertEquals(PaymentState.UNKNOWN, singleQuery("4"));
    }

    @Test
    void batchPayUploadsTheFileAndNamesItInTheMessage() throws Exception {
        Result r = run("BatchPayImpl", PAYMENT + SECOND + reply("000000", "ok", ""));
        assertEquals(PaymentState.SUBMITED, payment(r, 1).getState());
        String sent = r.sent.get(0);
        // The batch message uses TranCode 510003, counts both payments and sums 1200.50 + 99.50 =
        // 1300.00.
        assertTrue(sent.contains("<TranCode>510003</TranCode>") && sent.contains("<TotalNum>2</TotalNum><TotalAmt>1300.00</TotalAmt>"));
        // The file name is batch sequence_insert date_account_Batch_Req.txt. The same name appears
        // in the message and under the upload folder.
        assertTrue(sent.contains("<FileName>HB1_20261210_A1_Batch_Req.txt</FileName>"));
        String file = Files.readString(sftp.resolve("up/HB1_20261210_A1_Batch_Req.txt"), GBK);
        // Each row reads: detail sequence, payer account and name, transfer type, payee account
        // and name, CNAPS, bank, currency, amount, customer type, bank detail sequence and
        // explanation.
        assertTrue(file.startsWith("S1|!A1|!Payer|!1|!R1|!Payee|!313100000013|!Bank|!CNY|!1200.50|!0|!HD1|!goods\r\nS2|!A1|!"));
    }

    @Test
    void salaryPayRefusedWithARootLevelHeadIsUnknown() throws Exception {
        // A refusal whose RspHead sits directly under the root must still be read. The code is
        // kept as the bank status and the state is UNKNOWN.
        Result r = run("SalaryPayImpl", PAYMENT + "payment.1.useCN=salary\n" + "--- reply\n<?xml version=\"1.0\" encoding=\"GBK\"?>"
                + "<HTBankData><RspHead><RspCode>E00012</RspCode><RspMsg>bad file</RspMsg></RspHead></HTBankData>\n");
        assertEquals(PaymentState.UNKNOWN, payment(r, 0).getState());
        assertEquals("E00012", payment(r, 0).getBankStatus());
        assertTrue(r.sent.get(0).contains("<TranCode>510006</TranCode>") && r.sent.get(0).contains("_Salary_Req.txt"));
    }

    @Test
    void batchQueryReadsEachResultFromTheFileAndWaitsOnAudit() throws Exception {
        // The result file rows carry the detail sequences S1 and S2. Status 2 maps to SUCCESS, and
        // status 1 maps to FAIL with the last field as the bank message.
        bankFile("R_HB1.txt", "20261210|!S1|!T1|!R1|!1200.50|!2|!done\r\n20261210|!S2|!T2|!R2|!99.50|!1|!frozen\r\n");
        String result = reply("000000", "ok", "<Result><FileName>R_HB1.txt</FileName></Result>");
        Result r = run("BatchQueryPayImpl", PAYMENT + SECOND + result + result);
        assertEquals(PaymentState.SUCCESS, payment(r, 0).getState());
        assertEquals(PaymentState.FAIL, payment(r, 1).getState());
        assertEquals("frozen", payment(r, 1).getBankMsg());
        assertTrue(r.sent.get(0).contains("<TranCode>510004</TranCode>") && r.sent.get(0).contains("<OldTermDate>20261210</OldTermDate>"));
        // Code 999999 with the awaiting-audit message leaves the state unset and raises no error.
        // The same code with any other message raises an error.
        Result waiting = run("BatchQueryPayImpl", PAYMENT + reply("999999", "批次待审核", ""));
        assertNull(waiting.error);
        assertNull(payment(waiting, 0).getState());
        assertTrue(run("BatchQueryPayImpl", PAYMENT + reply("999999", "refused", "")).error.getMessage().contains("refused"));
    }
}

/*
 * Runs each SRB_CMP service through ServiceRunner with scripted replies, then checks what the
 * service sent and how it read the reply. A test script is key=value request lines followed by
 * "--- reply" sections, each framed the way Common frames a request. The temporary sftp folder is
 * where files pass to and from the bank. The tests cover inline and file-borne detail records, the
 * bank's error code, the salary upload and submit, and the salary query's state for each payee.
 */
package kd.ebg.aqap.banks.srb.cmp;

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

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SRB_CMP, run the platform's way against the front-end stand-in. */
class SRBCMPServicesTest {
    @TempDir
    static Path sftp;

    @BeforeAll
    static void proxyFolder() {
        // This is set before any test runs, so the files the tests write under downloadFile and
        // read under uploadFile sit where the services look for them.
        System.setProperty("sftp.root", sftp.toString());
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SRB_CMP", service, Request.parse(request));
    }

    /** A reply frame: 10-digit byte length of "00" + XML, "00", the XML. */
    private static String reply(String head, String body) {
        // The length counts the GBK bytes of "00" plus the XML. Common.parseRecvMsg then drops the
        // first 12 characters: the 10 digits and "00".
        String xml = "00<ap><head>" + head + "</head><body>" + body + "</body></ap>";
        return "--- reply\n" + String.format("%010d", xml.getBytes(Charset.forName("GBK")).length) + xml + "\n";
    }

    /**
     * A successful head: succ_flag 0 and ret_code 0000, which Common.parseBankResponse joins into
     * "0_0000".
     */
    private static final String OK = "<succ_flag>0</succ_flag><ret_code>0000</ret_code><ret_info>ok</ret_info>";
    /**
     * Eight field names, then two rows of eight values, every value ending in '|'. This matches
     * record_num 2 and field_num 8 in the replies.
     */
    private static final String DETAIL_ROWS = "tr_acdt|tr_time|host_serial_no|crdr_flag|amt|balance|opp_acno|remark|"
            + "20261201|093015|H1|D|100.50|899.50|B1|goods|20261202|101112|H2|C|20|919.50|B2|refund|";

    @Test
    void detailReadsTheInlineRecordsByTheirFieldNames() throws Exception {
        // "A1 CNY" gives the account number and its currency. The two dates are the query range.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + reply(OK, "<record_num>2</record_num><field_num>8</field_num><serial_record>" + DETAIL_ROWS + "</serial_record>"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        // The debit row's amount becomes the debit amount, and its date and time fields join into
        // the transaction time. The credit amount keeps the scale of "20".
        assertEquals(new BigDecimal("100.50"), debit.getDebitAmount());
        assertEquals("2026-12-01T09:30:15", debit.getTransTime().toString());
        assertEquals(new BigDecimal("20"), credit.getCreditAmount());
        assertEquals("H2", credit.getBankDetailNo());
        assertEquals("B2", credit.getOppAccNo());
        String sent = r.sent.get(0);
        // The 10-digit prefix must equal the GBK byte length of the rest of the frame, as
        // Common.createCommonMsg computes it.
        assertEquals(sent.substring(10).getBytes(Charset.forName("GBK")).length, Integer.parseInt(sent.substring(0, 10)));
        assertTrue(sent.substring(10).startsWith("00<ap>") && sent.contains("<tr_code>200110</tr_code>"));
        assertTrue(sent.contains("<acno>A1</acno><cur_code>CNY</cur_code><start_date>20261201</start_date><end_date>20261202</end_date>"));
    }

    @Test
    void detailReadsTheBanksFileAndRaisesTheBanksError() throws Exception {
        // The reply gives file_flag 1 and file_name D1.txt instead of serial_record, so the same
        // rows are placed in downloadFile for the service to read.
        Files.createDirectories(sftp.resolve("downloadFile"));
        Files.writeString(sftp.resolve("downloadFile/D1.txt"), DETAIL_ROWS);
        Result file = run("DetailImpl", "account=A1 CNY\n" + reply(OK + "<file_flag>1</file_flag>",
                "<record_num>2</record_num><field_num>8</field_num><file_name>D1.txt</file_name>"));
        assertEquals(2, file.items.size());
        assertEquals("H1", ((DetailInfo) file.items.get(0)).getBankDetailNo());

        Result error = run("DetailImpl", "account=A1 CNY\n"
                + reply("<succ_flag>1</succ_flag><ret_code>E101</ret_code><ret_info>no account</ret_info>", ""));
        // The error message carries the joined code "1_E101" and the bank's ret_info.
        assertTrue(error.error.getMessage().contains("1_E101") && error.error.getMessage().contains("no account"));
    }

    /**
     * %1$d is the payment's index; %2$s to %4$s are the payee account, name and amount. Every
     * payment shares package P1, which becomes the upload file name and batch_no, and the stored
     * serial S1.
     */
    private static final String SALARY = "payment.%1$d.packageId=P1\npayment.%1$d.bankBatchSeqID=B1\npayment.%1$d.bankDetailSeqID=D%1$d\n"
            + "payment.%1$d.subBizType=pay_for_salary\npayment.%1$d.accNo=A1\npayment.%1$d.accName=Payer\npayment.%1$d.currency=CNY\n"
            + "payment.%1$d.incomeAccNo=%2$s\npayment.%1$d.incomeAccName=%3$s\npayment.%1$d.amount=%4$s\npayment.%1$d.explanation=pay\n"
            + "payment.%1$d.sys.SRBSerialNo=S1\npayment.%1$d.submitSuccessTime=2026-12-12 10:00:00\n";
    /**
     * Two payees totalling 10.00 + 2.5 = 12.50.
     */
    private static final String TWO = String.format(SALARY, 1, "R1", "Zhang", "10.00") + String.format(SALARY, 2, "R2", "Li", "2.5");

    @Test
    void salaryUploadsThePayeeFileAndIsSubmitted() throws Exception {
        Result r = run("SalaryPaymentImpl", TWO + reply(OK + "<serial_no>S9</serial_no>", ""));
        PaymentInfo p = (PaymentInfo) r.items.get(1);
        assertEquals(PaymentState.SUBMITED, p.getState());
        assertEquals("S9", p.getSysFields().get("SRBSerialNo"));
        // The upload has a header row and then one CRLF-separated row per payee, with an empty
        // cardflag and amounts at two decimals (2.5 becomes 2.50). It is written under the
        // packageId as uploadFile/P1.txt.
        assertEquals("acno|cur_code|acname|cardflag|amt|postscript|\r\nR1|CNY|Zhang||10.00|pay|\r\nR2|CNY|Li||2.50|pay|",
                Files.readString(sftp.resolve("uploadFile/P1.txt")));
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<tr_code>300002</tr_code>") && sent.contains("<file_flag>1</file_flag>"));
        // The request carries the count 2, the total 12.50 and the name of the uploaded file.
        assertTrue(sent.contains("<count>2</count><amt>12.50</amt>") && sent.contains("<file_name>P1.txt</file_name>"));
    }

    @Test
    void salaryRejectedByTheBankStaysUnknown() throws Exception {
        Result r = run("SalaryPaymentImpl", TWO + reply("<succ_flag>1</succ_flag><ret_code>E9</ret_code><ret_info>busy</ret_info>", ""));
        // A submit the bank refuses leaves the payment UNKNOWN rather than FAIL.
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) r.items.get(0)).getState());
    }

    private static String rows(String... rows) {
        StringBuilder records = new StringBuilder("seq|acno|cur|acname|card|amt|memo|date|host|stat|err_msg|batch_no|");
        for (String row : rows) {
            records.append(row);
        }
        // record_num is the number of rows passed in, and field_num matches the 12 header names.
        return reply(OK, "<record_num>" + rows.length + "</record_num><field_num>12</field_num><serial_record>" + records + "</serial_record>");
    }

    @Test
    void salaryQueryMapsEachPayeesState() throws Exception {
        // stat 9 is expected to give SUCCESS; stat 6 gives FAIL, with err_msg as the bank message.
        Result r = run("QrySalaryPaymentImpl", TWO + rows("1|R1|CNY|Zhang||10.00|pay|d|h|9||P1|", "2|R2|CNY|Li||2.50|pay|d|h|6|closed|P1|"));
        assertEquals(PaymentState.SUCCESS, ((PaymentInfo) r.items.get(0)).getState());
        PaymentInfo failed = (PaymentInfo) r.items.get(1);
        assertEquals(PaymentState.FAIL, failed.getState());
        assertEquals("closed", failed.getBankMsg());
        // The query sends the packageId as batch_no, the stored SRBSerialNo, and the submit date
        // as yyyyMMdd.
        assertTrue(r.sent.get(0).contains("<batch_no>P1</batch_no><serial_no>S1</serial_no><tr_acdt>20261212</tr_acdt>"));
    }

    @Test
    void salaryQueryGivesLikePayeesEachTheirOwnRowsState() throws Exception {
        // Both payments share payee account, name and value (10.00 and 10). The rows can't be told
        // apart by content, yet each payment must get its own row's state: the first FAIL, the
        // second SUBMITED from stat A.
        String same = String.format(SALARY, 1, "R1", "Zhang", "10.00") + String.format(SALARY, 2, "R1", "Zhang", "10");
        Result r = run("QrySalaryPaymentImpl", same + rows("1|R1|CNY|Zhang||10.00|pay|d|h|6|closed|P1|", "2|R1|CNY|Zhang||10.00|pay|d|h|A||P1|"));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(0)).getState());
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(1)).getState());
    }

    @Test
    void salaryQueryIsUnknownOnTheBanksErrorOrNoRecordsAndNeedsTheSerial() throws Exception {
        // An error head, a reply with no records, and a payment missing its serial each get their
        // own check. A missing serial must fail before anything is sent.
        Result error = run("QrySalaryPaymentImpl", TWO + reply("<succ_flag>1</succ_flag><ret_code>E1</ret_code>", ""));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) error.items.get(0)).getState());
        Result none = run("QrySalaryPaymentImpl", TWO + reply(OK, "<record_num>0</record_num>"));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) none.items.get(1)).getState());
        Result noSerial = run("QrySalaryPaymentImpl", TWO.replace("payment.1.sys.SRBSerialNo=S1\n", ""));
        assertTrue(noSerial.error.getMessage().contains("serial_no"));
        assertTrue(noSerial.sent.isEmpty());
    }
}

package kd.ebg.aqap.banks.gdb.opb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of GDB_OPB, run the platform's way against the front-end stand-in. */
class GdbOpbServicesTest {
    private static final String LOGIN;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            LOGIN = "bank.cst_no=C100\nbank.app_id=APP1\nbank.op_no=op01\nbank.op_pd=secret\ncert.private_key="
                    + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("GDB_OPB", service, Request.parse(LOGIN + request));
    }

    private static String reply(String sysRetCode, String body) {
        return "--- reply\n{\"Header\":{\"sysRetCode\":\"" + sysRetCode + "\",\"sysRetInfo\":\"h-" + sysRetCode + "\"},\"Body\":{" + body + "}}\n";
    }

    @Test
    void balanceSendsTheHeaderAndReadsBothBalances() throws Exception {
        Result r = run("BalanceImpl", "account=A1 CNY\n" + reply("000000",
                "\"bizRetCode\":\"000000\",\"balance\":\"10500.55\",\"usableBal\":\"10000.00\",\"ccyType\":\"CNY\""));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("10500.55"), b.getCurrentBalance());
        assertEquals(new BigDecimal("10000.00"), b.getAvailableBalance());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("\"tradeCode\":\"0001\"") && sent.contains("\"entCstNo\":\"C100\"") && sent.contains("\"account\":\"A1\""));
        // the operator password goes as its SHA-256 digest
        assertTrue(sent.contains("\"password\":\"2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\""));
    }

    @Test
    void balanceRaisesAFailedHeaderOrBody() throws Exception {
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("E1", "")).error.getMessage().contains("h-E1"));
        assertTrue(run("BalanceImpl", "account=A1 CNY\n" + reply("000000", "\"bizRetCode\":\"B2\",\"bizRetInfo\":\"no account\""))
                .error.getMessage().contains("no account"));
    }

    @Test
    void historyBalanceGivesOneBalancePerDay() throws Exception {
        Result r = run("HisBalanceImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n" + reply("000000",
                "\"bizRetCode\":\"000000\",\"acctHisBalanceList\":[{\"balance\":\"800.00\",\"ccyType\":\"CNY\",\"balDate\":\"20261201\"},"
                        + "{\"balance\":\"950.10\",\"ccyType\":\"CNY\",\"balDate\":\"20261202\"}]"));
        BalanceInfo second = (BalanceInfo) r.items.get(1);
        assertEquals(new BigDecimal("950.10"), second.getAvailableBalance());
        assertEquals("2026-12-02T00:00", second.getBalanceDateTime().toString());
        assertTrue(r.sent.get(0).contains("\"beginDate\":\"20261201\"") && r.sent.get(0).contains("\"endDate\":\"20261202\""));
    }

    private static String page(String last, String line) {
        return reply("000000", "\"bizRetCode\":\"000000\",\"ttlCnt\":\"2\",\"lastPageFlag\":\"" + last + "\",\"acctTrxDetailList\":[" + line + "]");
    }

    @Test
    void detailFollowsPagesAndReadsTheKdRemark() throws Exception {
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-02\n"
                + page("N", "{\"trxDate\":\"20261201\",\"trxTime\":\"101112\",\"hostDate\":\"20261201\",\"loanSign\":\"D\",\"amount\":\"50.00\","
                        + "\"balance\":\"950.00\",\"remark\":\"KD12345678_KD_\",\"postscript\":\"rent\",\"absCodeMsg\":\"transfer\",\"uniqueCode\":\"U1\"}")
                + page("Y", "{\"trxDate\":\"20261202\",\"trxTime\":\"080000\",\"hostDate\":\"20261202\",\"loanSign\":\"C\",\"amount\":\"20.50\","
                        + "\"absCodeMsg\":\"interest\",\"uniqueCode\":\"U2\"}"));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("50.00"), debit.getDebitAmount());
        assertEquals("KD12345678", debit.getPayBankDetailSeqID());
        assertEquals("rent-transfer", debit.getExplanation());
        assertEquals(new BigDecimal("20.50"), credit.getCreditAmount());
        assertEquals("U2", credit.getBankDetailNo());
        assertTrue(r.sent.get(0).contains("\"pageNo\":\"0\"") && r.sent.get(0).contains("\"ttlCnt\":\"0\""));
        assertTrue(r.sent.get(1).contains("\"pageNo\":\"1\"") && r.sent.get(1).contains("\"ttlCnt\":\"2\""));
    }

    @Test
    void detailEndsOnNoLinesAndRejectsAnUnknownDirection() throws Exception {
        Result none = run("DetailImpl", "account=A1 CNY\n" + reply("000000", "\"bizRetCode\":\"000000\",\"ttlCnt\":\"0\""));
        assertTrue(none.items.isEmpty() && none.error == null && none.sent.size() == 1);
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + page("Y", "{\"loanSign\":\"X\",\"amount\":\"1\"}")).error.getMessage().contains("loanSign=X"));
    }

    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\npayment.1.subBizType=pay\n"
            + "payment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\n"
            + "payment.1.incomeBankName=Bank X\npayment.1.amount=12.34\npayment.1.explanation=goods\n";

    private static PaymentState paid(String extra, String reply) throws Exception {
        return ((PaymentInfo) run("SinglePayImpl", PAYMENT + extra + reply).items.get(0)).getState();
    }

    @Test
    void paymentIsSubmittedUnderItsBatchSerial() throws Exception {
        Result r = run("SinglePayImpl", PAYMENT + reply("000000", "\"bizRetCode\":\"000000\",\"bizRetInfo\":\"accepted\""));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("\"entBizId\":\"B1\"") && sent.contains("\"payeeBkFlag\":\"T\"") && sent.contains("\"payeeBkName\":\"Bank X\""));
        assertTrue(sent.contains("\"amount\":\"12.34\"") && sent.contains("\"postscript\":\"goods\"") && sent.contains("\"remark\":\"\""));
    }

    @Test
    void paymentIsLeftUnknownOnAnyRefusalAndCarriesTheKdFlagWhenSet() throws Exception {
        assertEquals(PaymentState.UNKNOWN, paid("", reply("E1", "")));
        assertEquals(PaymentState.UNKNOWN, paid("", reply("000000", "\"bizRetCode\":\"B9\"")));
        Result flagged = run("SinglePayImpl", PAYMENT + "property.isAddKDFlagToPay=addKDFlag\n" + reply("000000", "\"bizRetCode\":\"000000\""));
        assertTrue(flagged.sent.get(0).contains("\"remark\":\"D1_KD_\""), flagged.sent.get(0));
        assertTrue(run("SinglePayImpl", PAYMENT.replace("explanation=goods", "explanation=")).error.getMessage().contains("付款摘要不能为空"));
    }

    private static PaymentState queried(String reply) throws Exception {
        Result r = run("QuerySinglePayImpl", PAYMENT + "payment.1.submitSuccessTime=2026-12-10T10:00:00\n" + reply);
        assertTrue(r.sent.get(0).contains("\"oriEntBizId\":\"B1\"") && r.sent.get(0).contains("\"oriEntBizDt\":\"20261210\""));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryMapsTheOriginalTransfersState() throws Exception {
        assertEquals(PaymentState.SUCCESS, queried(reply("000000", "\"bizRetCode\":\"000000\",\"oriBizSts\":\"1\"")));
        assertEquals(PaymentState.FAIL, queried(reply("000000", "\"bizRetCode\":\"000000\",\"oriBizSts\":\"0\"")));
        assertEquals(PaymentState.SUBMITED, queried(reply("000000", "\"bizRetCode\":\"000000\",\"oriBizSts\":\"2\"")));
        assertEquals(PaymentState.FAIL, queried(reply("000000", "\"bizRetCode\":\"DEIBISEEER0201\"")));
        assertEquals(PaymentState.UNKNOWN, queried(reply("000000", "\"bizRetCode\":\"B9\"")));
        assertEquals(PaymentState.UNKNOWN, queried(reply("E1", "")));
    }
}

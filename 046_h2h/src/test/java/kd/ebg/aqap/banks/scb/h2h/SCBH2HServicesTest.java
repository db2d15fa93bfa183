/*
 * Runs each service for the SCB_H2H bank code through ServiceRunner with a scripted front-proxy
 * reply. Each test checks both the XML sent and what the service made of the reply. reply builds a
 * simulator reply with a response code, a message of m- plus that code, and a body only when
 * rspPara is given, so error paths can be tried with a head alone. PAYMENT and line hold the
 * payment fields and list entries shared by the payment and query tests.
 */
package kd.ebg.aqap.banks.scb.h2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.scb.h2h.service.payment.company.PayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SCB_H2H, run the platform's way against the front-end stand-in. */
class SCBH2HServicesTest {
    /**
     * The oversea service is named by its class name, because the imported PayImpl is the company
     * one.
     */
    private static final String OVERSEA = "kd.ebg.aqap.banks.scb.h2h.service.payment.oversea.PayImpl";
    private static final String COMPANY = PayImpl.class.getName();

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SCB_H2H", service, Request.parse(request));
    }

    /**
     * The "--- reply" block supplies the reply the service parses. The m- prefix lets tests tell
     * the message apart from the code in error text.
     */
    private static String reply(String code, String rspPara) {
        return "--- reply\n<simulator><head><rspcode>" + code + "</rspcode><rspMsg>m-" + code + "</rspMsg></head>"
                + (rspPara == null ? "" : "<body><rspPara>" + rspPara + "</rspPara></body>") + "</simulator>\n";
    }

    private static final String BALANCE = "<acntNo>A1</acntNo><currency>CNY</currency><balance>1500.25</balance>"
            + "<availableBalance>1400</availableBalance><balanceDate>20261212</balanceDate><balanceTime>093000</balanceTime>";

    @Test
    void balanceReadsTheBanksBalanceAndTime() throws Exception {
        // account=A1 CNY sets the requested account and currency.
        Result r = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("BIZ_SUCCESS", BALANCE));
        BalanceInfo b = (BalanceInfo) r.items.get(0);
        assertEquals(new BigDecimal("1500.25"), b.getCurrentBalance());
        assertEquals(new BigDecimal("1400"), b.getAvailableBalance());
        // balanceDate and balanceTime are joined into one date-time. Its seconds are zero, so they
        // do not print.
        assertEquals("2026-12-12T09:30", b.getBalanceDateTime().toString());
        // The head carries an empty token, and reqPara holds just the account and currency.
        assertTrue(r.sent.get(0).contains("<bizType>BALANCE</bizType><token />")
                && r.sent.get(0).contains("<reqPara><acntNo>A1</acntNo><currency>CNY</currency></reqPara>"));
    }

    @Test
    void balanceAsksForTheBalanceFileWhenSetAndRaisesTheBanksError() throws Exception {
        // With query_new_balance set to new, the head asks for NEW_BALANCE as its subBizType.
        Result file = run("TodayBalanceImpl", "property.query_new_balance=new\naccount=A1 CNY\n" + reply("BIZ_SUCCESS", BALANCE));
        assertTrue(file.sent.get(0).contains("<subBizType>NEW_BALANCE</subBizType>"));
        Result missing = run("TodayBalanceImpl", "account=A1 CNY\n" + reply("ACNT_NOT_EXIST", null));
        // The error text holds both the response code and its message.
        assertTrue(missing.error.getMessage().contains("ACNT_NOT_EXIST") && missing.error.getMessage().contains("m-ACNT_NOT_EXIST"));
    }

    @Test
    void detailReadsCreditAndDebitLines() throws Exception {
        String lines = "<list><serialNo>S1</serialNo><txDate>20261202</txDate><txTime>101112</txTime><dcFlag>DEBIT</dcFlag>"
                + "<txAmt>50.00</txAmt><balance>950.00</balance><oppAcntNo>R1</oppAcntNo><explanation>rent</explanation></list>"
                + "<list><serialNo>S2</serialNo><txDate>20261203</txDate><txTime>080000</txTime><dcFlag>CREDIT</dcFlag><txAmt>20.5</txAmt></list>";
        // Dates given with dashes are sent as eight-digit dates.
        Result r = run("DetailImpl", "account=A1 CNY\nstartDate=2026-12-01\nendDate=2026-12-03\n" + reply("BIZ_SUCCESS", lines));
        assertNull(r.error);
        DetailInfo debit = (DetailInfo) r.items.get(0);
        DetailInfo credit = (DetailInfo) r.items.get(1);
        assertEquals(new BigDecimal("50.00"), debit.getDebitAmount());
        assertEquals(new BigDecimal("950.00"), debit.getBalance());
        assertEquals("S1", debit.getBankDetailNo());
        assertEquals("2026-12-02T10:11:12", debit.getTransTime().toString());
        assertEquals(new BigDecimal("20.5"), credit.getCreditAmount());
        // The second line has no balance element, so its balance stays null.
        assertNull(credit.getBalance());
        assertTrue(r.sent.get(0).contains("<bizType>DETAIL</bizType>")
                && r.sent.get(0).contains("<startDate>20261201</startDate><endDate>20261203</endDate>"));
    }

    @Test
    void detailRejectsAnUnknownDirectionAndRaisesTheBanksError() throws Exception {
        // An unknown flag X fails the parse with X in the message. A non-success head fails with
        // its code.
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + reply("BIZ_SUCCESS", "<list><txDate>20261202</txDate><txTime>000000</txTime>"
                + "<dcFlag>X</dcFlag><txAmt>1</txAmt></list>")).error.getMessage().contains("X"));
        assertTrue(run("DetailImpl", "account=A1 CNY\n" + reply("ACNT_EXIST_MANY", null)).error.getMessage().contains("ACNT_EXIST_MANY"));
    }

    /**
     * One payment with subBizType pay, which the company service takes. The oversea test switches
     * it to overseaPay.
     */
    private static final String PAYMENT = "payment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=KD0000001\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.incomeCnaps=313100000013\n"
            + "payment.1.amount=12.34\npayment.1.actualAmount=12.34\npayment.1.explanation=Supplier Payment May\n";

    /**
     * A list entry whose status code is always C and whose msg repeats the txStatus.
     */
    private static String line(String sequence, String txStatus) {
        return "<list><sequence>" + sequence + "</sequence><txStatus>" + txStatus + "</txStatus><status><code>C</code><msg>"
                + txStatus + "</msg></status></list>";
    }

    @Test
    void companyPaymentIsSubmittedOnTheBanksAcceptance() throws Exception {
        // BCC_PAY_SUBMT_SUCCESS in the payment reply leaves the payment SUBMITED.
        Result r = run(COMPANY, PAYMENT + reply("BIZ_SUCCESS", line("KD0000001", "BCC_PAY_SUBMT_SUCCESS")));
        assertEquals(PaymentState.SUBMITED, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        assertTrue(sent.contains("<bizType>BATCH_PAY</bizType>") && sent.contains("<batchSequence>B1</batchSequence>"));
        assertTrue(sent.contains("<serialNo>KD0000001</serialNo><txAmt>12.34</txAmt>") && sent.contains("<oppBankCnapsNo>313100000013</oppBankCnapsNo>"));
    }

    @Test
    void overseaPaymentSendsCountryAndPurposeAndMapsTheHeader() throws Exception {
        String oversea = PAYMENT.replace("=pay\n", "=overseaPay\n") + "payment.1.incomeCountry=SGP\npayment.1.incomeSwiftCode=SCBLSGSG\n";
        // A BIZ_FAIL head fails the payment. COMM_FAIL leaves it UNKNOWN. A successful head whose
        // entry says BCC_PAY_FAIL also gives UNKNOWN.
        Result r = run(OVERSEA, oversea + reply("BIZ_FAIL", null));
        assertEquals(PaymentState.FAIL, ((PaymentInfo) r.items.get(0)).getState());
        String sent = r.sent.get(0);
        // The country SGP goes out as SG, the SWIFT code travels in oppBankCnapsNo, and payPurpose
        // is SUP.
        assertTrue(sent.contains("<bizType>OVERSEA_PAY</bizType>") && sent.contains("<oppAcntCountry>SG</oppAcntCountry>"));
        assertTrue(sent.contains("<oppBankCnapsNo>SCBLSGSG</oppBankCnapsNo>") && sent.contains("<payPurpose>SUP</payPurpose>"));
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run(OVERSEA, oversea + reply("COMM_FAIL", null)).items.get(0)).getState());
        assertEquals(PaymentState.UNKNOWN, ((PaymentInfo) run(OVERSEA, oversea
                + reply("BIZ_SUCCESS", line("KD0000001", "BCC_PAY_FAIL"))).items.get(0)).getState());
        // A country that cannot be mapped raises an error naming it; no reply is scripted for this
        // run.
        assertTrue(run(OVERSEA, oversea.replace("=SGP", "=Nowhere")).error.getMessage().contains("Nowhere"));
    }

    @Test
    void eachPaymentServiceTakesItsOwnSubBizType() {
        PaymentInfo oversea = new PaymentInfo();
        oversea.setSubBizType("overseaPay");
        // overseaPay goes to the oversea service and, because the company match negates it, never
        // to the company one.
        assertTrue(new kd.ebg.aqap.banks.scb.h2h.service.payment.oversea.PayImpl().match(oversea));
        assertFalse(new PayImpl().match(oversea));
    }

    private static PaymentState queried(String rspcode, String rspPara) throws Exception {
        // Each query sends QUERY_BATCH_PAY with the batch sequence and a single serialNo.
        Result r = run("QueryPayImpl", PAYMENT + reply(rspcode, rspPara));
        assertTrue(r.sent.get(0).contains("<bizType>QUERY_BATCH_PAY</bizType>")
                && r.sent.get(0).contains("<batchSequence>B1</batchSequence><list><serialNo>KD0000001</serialNo></list>"));
        return ((PaymentInfo) r.items.get(0)).getState();
    }

    @Test
    void queryMapsTheBanksStates() throws Exception {
        // Entries with empty sequences still map, and BIZ_FAIL with no body gives UNKNOWN.
        assertEquals(PaymentState.SUCCESS, queried("BIZ_SUCCESS", line("", "BCC_PAY_SUCCESS")));
        assertEquals(PaymentState.FAIL, queried("BIZ_SUCCESS", line("", "BCC_PAY_ID_NOT_EXIST")));
        assertEquals(PaymentState.SUBMITED, queried("BIZ_SUCCESS", line("", "BCC_PAY_SUBMTTING")));
        assertEquals(PaymentState.UNKNOWN, queried("BIZ_SUCCESS", line("", "BCC_PAY_UNKNOWN")));
        assertEquals(PaymentState.UNKNOWN, queried("BIZ_FAIL", null));
    }
}

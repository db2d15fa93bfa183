/*
 * Runs each SZNS_DC service through ServiceRunner and checks the state it produces, the request
 * path (Result.paths) and the XML it sends. Replies are a Message holding a Head with
 * IBSReturnCode and IBSReturnMsg, then a Body. "000000" is the successful code. Cross-bank and
 * same-bank transfers are two classes with the same simple name, so they are run by full class
 * name. The query, balance and detail services are run by short name.
 */
package kd.ebg.aqap.banks.szns.dc.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.banks.szns.dc.services.payment.otherbank.PaymentImpl;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/** Each registered service of SZNS_DC, run the platform's way against the front-end stand-in. */
class SznsDcServicesTest {
    private static final String CROSS = PaymentImpl.class.getName();
    /**
     * Written out in full because the other PaymentImpl is imported.
     */
    private static final String SAME = kd.ebg.aqap.banks.szns.dc.services.payment.samebank.PaymentImpl.class.getName();
    private static final String OK = "<Head><IBSReturnCode>000000</IBSReturnCode><IBSReturnMsg>ok</IBSReturnMsg></Head>";
    /**
     * bank.OpNo is the value expected in the path's userPassword parameter. The amount 12.30 is
     * sent as it stands, in yuan.
     */
    private static final String PAYMENT = "bank.OpNo=pw1\naccount=A1 CNY\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.accName=Payer\npayment.1.currency=CNY\npayment.1.amount=12.30\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=Receiver\npayment.1.incomeBankName=Other Bank\n"
            + "payment.1.incomeCnaps=102100000001\npayment.1.explanation=fee\n";

    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("SZNS_DC", service, Request.parse(request));
    }

    private static String reply(String head, String body) {
        return "--- reply\n<Message>" + head + "<Body>" + body + "</Body></Message>\n";
    }

    private static PaymentInfo paid(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void crossBankTransferNamesThePayeesBankByItsCnapsNumber() throws Exception {
        // ReturnCode "00" in the first Map of the List gives SUBMITED.
        Result r = run(CROSS, PAYMENT + reply(OK, "<List><Map><ReturnCode>00</ReturnCode><ReturnMsg>accepted</ReturnMsg></Map></List>"));
        assertEquals(PaymentState.SUBMITED, paid(r).getState());
        assertEquals("/eweb/B2ECrossBankTransfer.do?userPassword=pw1&SIGDATA=1", r.paths.get(0));
        String sent = r.sent.get(0);
        // ERPJnlNo carries the batch serial B1, not the detail serial.
        assertTrue(sent.contains("<ERPJnlNo>B1</ERPJnlNo>") && sent.contains("<Amount>12.30</Amount>"));
        // UnionDeptId is the payee's CNAPS number, sent next to the payee bank's name.
        assertTrue(sent.contains("<UnionDeptId>102100000001</UnionDeptId><PayeeBankName>Other Bank</PayeeBankName>"));
    }

    @Test
    void sameBankTransferSendsThePayersName() throws Exception {
        // ReturnCode "03" also counts as submitted for a same-bank transfer. The path differs, and
        // no UnionDeptId is sent.
        Result r = run(SAME, PAYMENT + reply(OK, "<List><Map><ReturnCode>03</ReturnCode><ReturnMsg>m</ReturnMsg></Map></List>"));
        assertEquals(PaymentState.SUBMITED, paid(r).getState());
        assertEquals("/eweb/B2EBankInnerTransfer.do?userPassword=pw1&SIGDATA=1", r.paths.get(0));
        assertTrue(r.sent.get(0).contains("<PayerAcName>Payer</PayerAcName>") && !r.sent.get(0).contains("UnionDeptId"));
    }

    @Test
    void aPaymentIsLeftUnknownOnAHeaderErrorOrAnotherReturnCode() throws Exception {
        // A Head code other than 000000 leaves the payment UNKNOWN, with that code kept as the
        // bank status.
        Result head = run(CROSS, PAYMENT + reply("<Head><IBSReturnCode>EB01</IBSReturnCode><IBSReturnMsg>busy</IBSReturnMsg></Head>", ""));
        assertEquals(PaymentState.UNKNOWN, paid(head).getState());
        assertEquals("EB01", paid(head).getBankStatus());
        // A successful Head with ReturnCode "99" is also UNKNOWN rather than FAIL.
        Result code = run(SAME, PAYMENT + reply(OK, "<List><Map><ReturnCode>99</ReturnCode><ReturnMsg>m</ReturnMsg></Map></List>"));
        assertEquals(PaymentState.UNKNOWN, paid(code).getState());
    }

    @Test
    void paymentsAreRoutedBySameBankAndCurrency() {
        // Routing: the cross-bank class matches until sameBank is set. The same-bank class matches
        // a same-bank CNY payment but not USD.
        PaymentInfo info = new PaymentInfo();
        info.setSubBizType("pay");
        info.setIsoCurrencyCode("CNY");
        assertTrue(new PaymentImpl().match(info));
        info.setSameBank(true);
        assertFalse(new PaymentImpl().match(info));
        assertTrue(new kd.ebg.aqap.banks.szns.dc.services.payment.samebank.PaymentImpl().match(info));
        info.setIsoCurrencyCode("USD");
        assertFalse(new kd.ebg.aqap.banks.szns.dc.services.payment.samebank.PaymentImpl().match(info));
    }

    private static PaymentState query(String head, String state) throws Exception {
        // ReturnCode "0" with the given TrsStateCode. Only the state code varies between calls.
        return paid(run("QryPaymentImpl", PAYMENT + reply(head, "<ReturnCode>0</ReturnCode><TrsStateCode>" + state + "</TrsStateCode><TrsStateMsg>m</TrsStateMsg>"))).getState();
    }

    @Test
    void queryPaymentMapsTheBanksStates() throws Exception {
        // "01" is success. The query names the transfer by its batch serial in HistoryERPJnlNo,
        // under TrsCode B2ETrsResultQry.
        Result r = run("QryPaymentImpl", PAYMENT + reply(OK, "<ReturnCode>0</ReturnCode><TrsStateCode>01</TrsStateCode><TrsStateMsg>m</TrsStateMsg>"));
        assertEquals(PaymentState.SUCCESS, paid(r).getState());
        assertTrue(r.sent.get(0).contains("<TrsCode>B2ETrsResultQry</TrsCode>") && r.sent.get(0).contains("<HistoryERPJnlNo>B1</HistoryERPJnlNo>"));
        // "00" and "03" are failures, "04" is still in process, and an unlisted code such as "09"
        // is UNKNOWN.
        assertEquals(PaymentState.FAIL, query(OK, "00"));
        assertEquals(PaymentState.FAIL, query(OK, "03"));
        assertEquals(PaymentState.SUBMITED, query(OK, "04"));
        assertEquals(PaymentState.UNKNOWN, query(OK, "09"));
        // A Head error makes the payment UNKNOWN even when the state code is "01".
        assertEquals(PaymentState.UNKNOWN, query("<Head><IBSReturnCode>EB01</IBSReturnCode><IBSReturnMsg>busy</IBSReturnMsg></Head>", "01"));
    }

    @Test
    void balanceAndDetailAreConfiguredMessagesNamedByTheirCodes() throws Exception {
        // No reply is given. Both services must fail with their message code in the error, and
        // send nothing.
        Result balance = run("BalanceImpl", "account=A1 CNY\n");
        assertTrue(balance.error.getMessage().contains("B2EActBalQry"));
        Result detail = run("DetailImpl", "account=A1 CNY\n");
        assertTrue(detail.error.getMessage().contains("B2EActTrsQry"));
        assertTrue(balance.sent.isEmpty() && detail.sent.isEmpty());
    }
}

package kd.ebg.aqap.banks.mufgb.chn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ebg.aqap.common.model.PaymentInfo;
import standin.Request;
import standin.ServiceRunner;
import standin.ServiceRunner.Result;

/**
 * The services of MUFGB_CHN that the platform stand-in can run now; the ones that exchange messages
 * wait for the stand-in's JDomUtils to hang a body made with createRoot under the message root.
 */
class MufgbServicesTest {
    private static Result run(String service, String request) throws Exception {
        return ServiceRunner.run("MUFGB_CHN", service, Request.parse(request));
    }

    private static final String PAYMENT = "bank.check_code=CHK01\npayment.1.bankBatchSeqID=B1\npayment.1.bankDetailSeqID=D1\n"
            + "payment.1.subBizType=pay\npayment.1.accNo=A1\npayment.1.currency=CNY\npayment.1.amount=1500.00\n"
            + "payment.1.incomeAccNo=R1\npayment.1.incomeAccName=收款方\npayment.1.explanation=货款\npayment.1.urgent=true\n";

    private static PaymentInfo paid(Result r) {
        return (PaymentInfo) r.items.get(0);
    }

    @Test
    void pretreatmentRoutesYuanPaymentsAndRejectsOthers() throws Exception {
        Result r = run("PretreatmentImpl", PAYMENT);
        assertEquals("kd.ebg.aqap.banks.mufgb.chn.payment.PaymentImpl", paid(r).getImplClassName());
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("currency=CNY", "currency=USD")).error.getMessage().contains("外币"));
        assertTrue(run("PretreatmentImpl", PAYMENT.replace("subBizType=pay", "subBizType=pay_for_salary")).error.getMessage().contains("pay_for_salary"));
    }
}

/*
 * Reuses PayImpl's XML packing with a batch size of one, and takes TT or MEPS payments only when
 * BankBusinessConfig.singleOrBatch() is true.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.payment.tt;

import kd.ebg.aqap.banks.uobsg.dc.BankBusinessConfig;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SingleTTPayImpl extends PayImpl {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return ("TT".equalsIgnoreCase(paymentInfo.getUseCN())
                ||"MEPS".equalsIgnoreCase(paymentInfo.getUseCN()))
                &&  BankBusinessConfig.singleOrBatch();
    }
}

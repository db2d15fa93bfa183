/*
 * Single-payment variant of the FAST/GIRO packer: it reuses PayImpl's packing unchanged, but sends
 * one payment per batch and matches only when the configuration selects single mode.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.payment.fast;

import kd.ebg.aqap.banks.uobsg.dc.BankBusinessConfig;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SingleFastPayImpl extends PayImpl {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return ("FAST".equalsIgnoreCase(paymentInfo.getUseCN())
                || "GIRO".equalsIgnoreCase(paymentInfo.getUseCN()))
                && BankBusinessConfig.singleOrBatch();
    }
}

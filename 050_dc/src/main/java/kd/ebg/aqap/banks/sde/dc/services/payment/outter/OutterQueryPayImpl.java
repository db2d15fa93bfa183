package kd.ebg.aqap.banks.sde.dc.services.payment.outter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerQueryPayImpl;

/**
 * A cross-bank transfer's state is asked for the same way as one inside the bank.
 */
public class OutterQueryPayImpl extends InnerQueryPayImpl {

    @Override
    public String getBizDesc() {
        // Only the description changes; the transaction code stays B2EOneTrsStateQry.
        return ResManager.loadKDString("跨行转账结果查询", "OutterQueryPayImpl_0", "ebg-aqap-banks-sde-dc");
    }
}

/*
 * Reuses CompanyQueryPayImpl's query unchanged and only gives it its own business description.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.payment.company.CompanyQueryPayImpl;

/**
 * 资金划拨结果查询：与对外支付同用 200205 交易，按划拨时的包号查询。
 */
public class AllocationQueryPayImpl extends CompanyQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨结果查询", "AllocationQueryPayImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}

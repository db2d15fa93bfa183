/*
 * Queries allocation results through CompanyQueryPayImpl, changing only the description, so it
 * uses the same transaction and the same certificate-number key.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyQueryPayImpl;

/**
 * 资金划拨结果查询：与对外支付同用 200205 交易，按划拨时的凭证号查询。
 */
public class AllocationQueryPayImpl extends CompanyQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨结果查询 (200205交易)", "AllocationQueryPayImpl_0", "ebg-aqap-banks-hsb-dc");
    }
}

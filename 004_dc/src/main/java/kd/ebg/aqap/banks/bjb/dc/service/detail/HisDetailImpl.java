package kd.ebg.aqap.banks.bjb.dc.service.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;

/**
 * 北京银行历史明细查询: the same paged query as today's, over past dates.
 */
public class HisDetailImpl extends BjbDetailImpl implements IHisDetail {

    @Override
    public String getBizDesc() {
        // Only the description differs; packing, paging and parsing come from BjbDetailImpl.
        return ResManager.loadKDString("历史交易明细查询", "HisDetailImpl_0", "ebg-aqap-banks-bjb-dc");
    }
}

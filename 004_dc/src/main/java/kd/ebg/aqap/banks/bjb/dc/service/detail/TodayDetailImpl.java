/*
 * Gives today's statement query its own description; packing, paging and parsing all come from
 * BjbDetailImpl.
 */
package kd.ebg.aqap.banks.bjb.dc.service.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.IDetail;

/**
 * 北京银行当日明细查询.
 */
public class TodayDetailImpl extends BjbDetailImpl implements IDetail {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "TodayDetailImpl_0", "ebg-aqap-banks-bjb-dc");
    }
}

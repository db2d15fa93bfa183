/*
 * Detail service for current and historical statements, built on the codeless foreign detail base
 * class and implementing both IDetail and IHisDetail. Each override answers empty: pack, parse and
 * the three descriptive getters return null, and match answers false for any request, so nothing
 * in this class builds or reads a bank message.
 */
package kd.ebg.aqap.banks.hsbcind.dc.service.detail;

import kd.ebg.aqap.business.detail.atomic.AbstractCodelssForeignDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;

/**
 * 明细接口
 */
public class DetailImpl extends AbstractCodelssForeignDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest request) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String s) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(BankDetailRequest bankDetailRequest) {
        return false;
    }
}

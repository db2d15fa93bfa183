/*
 * Detail service for both current and historical queries, listed among the metadata's business
 * classes. Its overridden methods return null, and match returns false.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc.services.detail;

import kd.ebg.aqap.business.detail.atomic.AbstractCodelssForeignDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;

public class DetailImpl extends AbstractCodelssForeignDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String res) {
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
        // Returning false means this class declines every detail request, whether current or
        // historical.
        return false;
    }

}

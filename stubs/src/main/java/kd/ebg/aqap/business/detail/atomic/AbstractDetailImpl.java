package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/**
 * Stand-in for the platform's detail template: doBiz runs pack, one exchange and parse, and where
 * the connector supports paging, repeats them until parse leaves the last page set.
 */
public abstract class AbstractDetailImpl extends AbstractImpl implements IDetail, IHisDetail {
    private String currentPage = "0";
    private boolean lastPage = true;

    public abstract String pack(BankDetailRequest request);

    public abstract EBBankDetailResponse parse(BankDetailRequest request, String response);

    public boolean isSupportPage() {
        return false;
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        EBBankDetailResponse all = new EBBankDetailResponse();
        do {
            all.getDetails().addAll(parse(request, doExchange(pack(request))).getDetails());
        } while (isSupportPage() && !isLastPage());
        return all;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = String.valueOf(currentPage);
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}

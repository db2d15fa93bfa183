package kd.ebg.aqap.business.detail.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;

/**
 * Stand-in for the platform's detail template: doBiz runs pack, one exchange and parse (process),
 * and where the connector supports paging, starts at the first page tag and repeats them until parse
 * sets the last page.
 */
public abstract class AbstractDetailImpl extends AbstractImpl implements IBankService {
    /** Most pages one query may take before the template gives up on a connector that never ends. */
    private static final int MAX_PAGES = 10_000;

    private String currentPage = "0";
    private boolean lastPage;

    public abstract String pack(BankDetailRequest request);

    public abstract EBBankDetailResponse parse(BankDetailRequest request, String response);

    public boolean isSupportPage() {
        return false;
    }

    /** The template run of IDetail and IHisDetail, which the connector's class names. */
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        if (!isSupportPage()) {
            return orEmpty(process(request));
        }
        setCurrentPage(getFirstPageTag());
        setLastPage(false);
        List<DetailInfo> details = new ArrayList<>();
        for (int page = 0; !isLastPage(); page++) {
            if (page == MAX_PAGES) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "分页查询明细超过%d页仍未结束。", "AbstractDetailImpl_0", "ebg-aqap-business"), MAX_PAGES));
            }
            details.addAll(orEmpty(process(request)).getDetails());
        }
        return new EBBankDetailResponse(details);
    }

    private static EBBankDetailResponse orEmpty(EBBankDetailResponse response) {
        return response != null && response.getDetails() != null ? response : new EBBankDetailResponse();
    }

    /** Whether this service is the one for the request, where a bank version registers several. */
    public boolean match(BankDetailRequest request) {
        return true;
    }

    /** One round: pack, exchange with the front-end, parse. */
    public EBBankDetailResponse process(BankDetailRequest request) {
        return parse(request, doExchange(pack(request)));
    }

    /** Whether a reply is the last page; by default every reply is. */
    public boolean isLastPage(String response) {
        return true;
    }

    /** The page tag the first request of a paged query carries. */
    public String getFirstPageTag() {
        return "0";
    }

    /** Marks the current request as a statement query, for connectors that open connections themselves. */
    public void setDetailImpl() {
        EBContext.getContext().setBizName("detail");
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = String.valueOf(currentPage);
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}

package kd.ebg.aqap.business.balance.atomic;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the platform's balance template: doBiz runs pack, one exchange, then parse (process);
 * where the connector pages, it repeats them until parse sets the last page; for a past days' service
 * it keeps to limitDate and splits the range into queryDays days.
 */
public abstract class AbstractBalanceImpl extends AbstractImpl implements IBalance {
    /** Most pages one query may take before the template gives up on a connector that never ends. */
    private static final int MAX_PAGES = 10_000;

    private String currentPage = "0";
    private boolean lastPage;

    public abstract String pack(BankBalanceRequest request);

    public abstract EBBankBalanceResponse parse(BankBalanceRequest request, String response);

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        if (!(this instanceof IHisBalance) || request.getStartDate() == null || request.getEndDate() == null) {
            return pages(request);
        }
        IHisBalance history = (IHisBalance) this;
        LocalDate start = request.getStartDate();
        LocalDate end = request.getEndDate();
        LocalDate limit = history.limitDate();
        if (limit != null && start.isBefore(limit)) {
            if (end.isBefore(limit)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "银行只支持查询%s及以后的历史余额。", "AbstractBalanceImpl_0", "ebg-aqap-business"), limit));
            }
            start = limit;
        }
        int days = history.queryDays();
        List<BalanceInfo> balances = new ArrayList<>();
        try {
            if (days <= 0) {
                request.setStartDate(start);
                return pages(request);
            }
            for (LocalDate from = start; !from.isAfter(end); from = from.plusDays(days)) {
                LocalDate to = from.plusDays(days - 1L).isAfter(end) ? end : from.plusDays(days - 1L);
                request.setStartDate(from);
                request.setEndDate(to);
                balances.addAll(pages(request).getBalances());
            }
        } finally {
            request.setStartDate(start);
            request.setEndDate(end);
        }
        return new EBBankBalanceResponse(balances);
    }

    /** Runs process once, or page by page while the connector pages. */
    private EBBankBalanceResponse pages(BankBalanceRequest request) {
        if (!isSupportPage(request)) {
            return orEmpty(process(request));
        }
        setCurrentPage("0");
        setLastPage(false);
        List<BalanceInfo> balances = new ArrayList<>();
        for (int page = 0; !isLastPage(); page++) {
            if (page == MAX_PAGES) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "分页查询余额超过%d页仍未结束。", "AbstractBalanceImpl_1", "ebg-aqap-business"), MAX_PAGES));
            }
            balances.addAll(orEmpty(process(request)).getBalances());
        }
        return new EBBankBalanceResponse(balances);
    }

    private static EBBankBalanceResponse orEmpty(EBBankBalanceResponse response) {
        return response != null && response.getBalances() != null ? response : new EBBankBalanceResponse();
    }

    /** One round: pack, exchange with the front-end, parse. */
    public EBBankBalanceResponse process(BankBalanceRequest request) {
        return parse(request, doExchange(pack(request)));
    }

    /** Whether the bank answers this query page by page (parse then sets the last page). */
    public boolean isSupportPage(BankBalanceRequest request) {
        return false;
    }

    /** Whether the balance comes back later rather than in the reply. */
    public boolean async() {
        return false;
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

    public void setBankAcnt(BalanceInfo info, BankAcnt acnt) {
        BalanceUtil.setBankAcnt(info, acnt);
    }

    /** Sets the account of the query that the bank's account number names. */
    public void setBankAcnt(BalanceInfo info, List<BankAcnt> acnts, String accNo) {
        BalanceUtil.setBankAcnt(info, acnts, accNo);
    }

    public void setBankCurrency(BalanceInfo info, String currency) {
        BalanceUtil.setBankCurrency(info, currency);
    }

    /** The requested currency where one was asked for, else the one the bank gave. */
    public void setBankCurrency(BalanceInfo info, String requestCurrency, String bankCurrency) {
        BalanceUtil.setBankCurrency(info, requestCurrency, bankCurrency);
    }

    public void setCurrentBalance(BalanceInfo info, String amount) {
        BalanceUtil.setCurrentBalance(info, amount);
    }

    /** The bank's amount in units of 1/divisor (e.g. cents with 100). */
    public void setCurrentBalance(BalanceInfo info, String amount, int divisor) {
        BalanceUtil.setCurrentBalance(info, amount, divisor);
    }

    public void setAvailableBalance(BalanceInfo info, String amount) {
        BalanceUtil.setAvailableBalance(info, amount);
    }

    public void setLastDayAvlBalance(BalanceInfo info, String amount) {
        BalanceUtil.setLastDayAvlBalance(info, amount);
    }

    public void setBalanceDateTime(BalanceInfo info, LocalDateTime dateTime) {
        BalanceUtil.setBalanceDateTime(info, dateTime);
    }

    public void setBalanceDateTime(BalanceInfo info, String dateTime, DateTimeFormatter formatter) {
        BalanceUtil.setBalanceDateTime(info, dateTime, formatter);
    }
}

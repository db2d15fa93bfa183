package kd.ebg.aqap.proxy.oversea.repository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's table of oversea balances: in memory, one store for every instance,
 * filled by the oversea file handlers and read by the balance services. It keeps one customer's
 * records, so the customer given to a query does not narrow it.
 */
public class OverseaBalanceRepository {
    private static final List<OverseaBalance> BALANCES = new ArrayList<>();

    public void saveAll(List<OverseaBalance> balances) {
        synchronized (BALANCES) {
            BALANCES.addAll(balances);
        }
    }

    /**
     * The balance of the account in that bank version with the latest balance date (among equal
     * dates the one kept last), or null; a currency given narrows it to that currency.
     */
    public OverseaBalance getLastestBalance(String accNo, String customId, String bankVersionID, String currency) {
        synchronized (BALANCES) {
            return BALANCES.stream()
                    .filter(b -> Objects.equals(b.getNumber(), accNo) && Objects.equals(b.getBankVersion(), bankVersionID))
                    .filter(b -> StringUtils.isEmpty(currency) || currency.equalsIgnoreCase(b.getCurrency()))
                    .reduce((a, b) -> dateOf(b).compareTo(dateOf(a)) >= 0 ? b : a)
                    .orElse(null);
        }
    }

    private static LocalDateTime dateOf(OverseaBalance balance) {
        return balance.getBalanceDate() == null ? LocalDateTime.MIN : balance.getBalanceDate();
    }
}

package kd.ebg.aqap.business.balance.bank;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Stand-in for the platform: what a balance service returns. */
@Data
public class EBBankBalanceResponse {
    private List<BalanceInfo> balances = new ArrayList<>();

    public EBBankBalanceResponse() {
    }

    public EBBankBalanceResponse(List<BalanceInfo> balances) {
        this.balances = balances;
    }
}

package com.icbc.api.response;

import java.math.BigDecimal;
import java.util.List;

import com.icbc.api.IcbcResponse;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the account balance query reply, one row per account. */
@Getter
@Setter
public class MybankEnterpriseAccountQaccbalResponseV1 extends IcbcResponse {
    private List<MybankEnterpriseAccountQaccbalResponseV1Rd> rd;

    /** One account's balances, in cents. */
    @Getter
    @Setter
    public static class MybankEnterpriseAccountQaccbalResponseV1Rd {
        private BigDecimal balance;
        private BigDecimal usableBalance;
    }
}

package com.xwbank.sdk.entity.querybalance;

import lombok.Data;

/** Stand-in for the bank's open-platform SDK: the balance query; without bal_date it asks for today's balance. */
@Data
public class QueryBalanceInfo {
    private String appId;
    private String version;
    private String mcht_no;
    private String acct_no;
    private String bal_date;
}

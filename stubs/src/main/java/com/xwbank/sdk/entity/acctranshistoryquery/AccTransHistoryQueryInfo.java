package com.xwbank.sdk.entity.acctranshistoryquery;

import lombok.Data;

/** Stand-in for the bank's open-platform SDK: the account transaction history query. */
@Data
public class AccTransHistoryQueryInfo {
    private String appId;
    private String BASE_ACCT_NO;
    private String CCY;
    private String START_DATE;
    private String END_DATE;
    private String START_SEQ_NO;
}

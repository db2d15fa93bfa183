package com.xwbank.sdk.entity.singletransstatusquery;

import lombok.Data;

/** Stand-in for the bank's open-platform SDK: the status query of one earlier transaction. */
@Data
public class SingleTransStatusQueryInfo {
    private String appId;
    private String version;
    private String mcht_no;
    private String biz_type;
    private String acct_no;
    private String orig_tran_no;
}

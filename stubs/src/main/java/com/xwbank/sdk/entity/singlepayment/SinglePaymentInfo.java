package com.xwbank.sdk.entity.singlepayment;

import lombok.Data;

/** Stand-in for the bank's open-platform SDK: one payment. */
@Data
public class SinglePaymentInfo {
    private String appId;
    private String version;
    private String mcht_no;
    private String tran_no;
    private String priority;
    private String payer_acct_no;
    private String payer_acct_name;
    private String payee_acct_no;
    private String payee_acct_name;
    private String payee_acct_type;
    private String payee_op_bank_code;
    private String ccy;
    private String amt;
    private String remark;
    private String purpose;
    private String msg_spare;
}

/*
 * Holds the shared string constants for this bank: version and short names, line ending and
 * encoding, request business types, result and payment status codes, and account lookup outcomes.
 * The NEW_BALANCE code is sent as the sub-type on balance requests when the new balance source is
 * chosen.
 */
package kd.ebg.aqap.banks.scb.h2h;

public interface Constants {
    String BANKVERSIONID = "SCB_H2H";
    String BANKSHORTNAME = "SCB";
    String CREDIT = "CREDIT";
    String DEBIT = "DEBIT";

    String LINE_CRLF = "\r\n";
    String ENCODING_UTF8 = "UTF-8";
    String SCB_H2H = "SCB_H2H";

    /**
     * These business-type codes go into the bizType element of the request head.
     */
    String BALANCE = "BALANCE";
    String DETAIL = "DETAIL";
    String BATCH_PAY = "BATCH_PAY";
    String OVERSEA_PAY = "OVERSEA_PAY";
    String QUERY_BATCH_PAY = "QUERY_BATCH_PAY";

    String COMM_SUCCESS = "COMM_SUCCESS";
    String COMM_FAIL = "COMM_FAIL";
    String BIZ_SUCCESS = "BIZ_SUCCESS";
    String BIZ_FAIL = "BIZ_FAIL";

    /**
     * The BCC_PAY_* codes are payment status values, from receipt of the instruction through to a
     * final or unknown state.
     */
    String BCC_PAY_RCVED = "BCC_PAY_RCVED";//已收到付款指令
    String BCC_PAY_SUBMTTING = "BCC_PAY_SUBMTTING";//提交中
    String BCC_PAY_SUBMT_SUCCESS = "BCC_PAY_SUBMT_SUCCESS";//提交成功
    String BCC_PAY_SUCCESS = "BCC_PAY_SUCCESS";//交易成功(还是提交成功，需要看具体场景)
    String BCC_PAY_FAIL = "BCC_PAY_FAIL";//失败
    String BCC_PAY_UNKNOWN = "BCC_PAY_UNKNOWN";//其他
    String BCC_PAY_ID_NOT_EXIST = "BCC_PAY_ID_NOT_EXIST";//无此单号

    String ACNT_NOT_EXIST = "ACNT_NOT_EXIST";//帐户不存在
    String ACNT_EXIST_MANY = "ACNT_EXIST_MANY";//该帐户在多个系统账户下存在

    String NEW_BALANCE = "NEW_BALANCE";//新的余额报文
}

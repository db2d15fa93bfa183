/*
 * Holds the operation names, XML element names, return-code patterns and fixed header widths that
 * PackerHelper and ParserHelper share when they build requests and read responses.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

/**
 * SUCCESS_CODE and TIMEOUT_CODE are regular expressions used with Pattern.matches, so the whole
 * code must consist of one or more '0's (for example "0000") or one or more '9's (for example
 * "99"). A code such as "0001" matches neither. The header is serial C(23) + operation name C(25)
 * + length C(8), so REPORT_HANDER_LENGTH is 23+25+8 = 56, which is the number of characters
 * ParserHelper strips before it parses the XML.
 */
public class Constants {
    /**
     * 单笔内部转帐
     */
    public static final String INNER_BANK_TRANSFER = "enterpriseAccPay";
    /**
     * 跨行贷记交易
     */
    public static final String INTER_BANK_TRANSFER = "otherAccPay";
    /**
     * 跨行贷记交易结果查询
     */
    public static final String TRANS_RESULT = "otherAccQry";
    /**
     * 单笔调帐交易请求
     */
    public static final String SINGLE_ALLOCATION = "enterpriseAcctranPay";
    /**
     * 代理代销支付交易
     */
    public static final String PAYROLL_AGENCY = "agencyPay";
    /**
     * 代理代销支付交易结果查询
     */
    public static final String AGENCY_PAY_QUERY = "agencyPayQry";

    /**
     * 报文体元素
     */
    public static final String BANK_DATA = "BankData";
    /**
     * 签名元素
     */
    public static final String SIGN = "Sign";
    /**
     * 签名数据元素
     */
    public static final String SIGNED_DATA = "SignedData";
    /**
     * 公钥元素
     */
    public static final String PUBKEY = "PubKey";
    /**
     * 安全请求 操作 元素
     */
    public static final String OPNAME = "opname";
    /**
     * 用户代码元素
     */
    public static final String USER_NO = "userNo";
    /**
     * 请求序列号元素
     */
    public static final String SERIAL_NO = "serialNo";
    /**
     * 用户标识
     */
    public static final String USER_ID = "userId";
    /**
     * 请求时间 元素
     */
    public static final String REQ_TIME = "reqTime";
    /**
     * 请求参数元素
     */
    public static final String REQ_PARAM = "ReqParam";
    /**
     * 安全请求操作元素
     */
    public static final String OPREQ = "opReq";
    /**
     * 交易明细元素
     */
    public static final String TRANDETAIL = "tranDetail";
    /**
     * 汇总列表元素
     */
    public static final String ROW = "row";
    /**
     * 元素 总笔数 元素
     */
    public static final String TURN_PAGE_TOTAL_NUM = "turnPageTotalNum";

    /**
     * 元素 返回代码 元素
     */
    public static final String RETURN_CODE = "hostReturnCode";
    /**
     * 元素  错误信息 元素
     */
    public static final String ERRO_MSG = "hostErrorMessage";

    /**
     * 响应参数 元素
     */
    public static final String REP_PARAM = "RepParam";
    /**
     * 安全响应操作元素
     */
    public static final String OPREP = "opRep";
    /**
     * 成功代码
     */
    public static final String SUCCESS_CODE = "0+";
    /*超时代码*/
    public static final String TIMEOUT_CODE="9+";
    /**
     *请求序列号长度
     */
    public  static final int SERIAL_NO_LENGTH=23;
    /**
     *操作名字段长度
     */
    public  static final int OPNAME_LENGTH=25;
    /**
     *报文长度字段长度
     */
    public  static final int CONTENT_LENGTH=8;
    /**
     *报文头长度
     */
    public static final int REPORT_HANDER_LENGTH=56;

    /**
     * Key under which packParam reads the payment's own serial from PaymentInfoSysFiled; the value
     * is sent as orderFlowNo.
     */
    public static final String SERIAL="pay_serial";
}

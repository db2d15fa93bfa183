package kd.ebg.aqap.banks.arcu.dc.services.utils;

/**
 * Holds the bank's transaction codes and settings that the rest of the module uses. The codes
 * serve as message transaction codes and as business codes; SbankPaymentImpl returns
 * TRANSFER_PAY_CODE from getBizCode. There is also a page size for detail queries. The last three
 * values are the path and the two query parameter names that ARCU_DC_Packer.getURI joins into the
 * request URI. As interface fields, all of them are implicitly public static final.
 */
public interface Constant {
    /**
     * 查询账户余额
     */
    String BALANCE_CODE = "B2EACInfoQry";

    /**
     * 查询时点余额
     */
    String HISTORY_BALANCE_CODE = "B2EACHistoryBalanceQry";

    /**
     * 分页交易明细查询
     */
    String DETAIL_CODE = "B2EACTransQry";

    /**
     * 查询交易明细时的每页条数
     */
    int DETAIL_QUERY_NUM = 20;

    /**
     * 行内单笔转账交易
     */
    String TRANSFER_PAY_CODE = "B2EBankInnerTransfer";

    /**
     * 二代跨行业务
     */
    String FOREIGN_PAY_CODE = "B2ECrossBankTransfer";

    /**
     * 批量转账业务
     */
    String BATCH_TRANSFER_CODE = "B2EBatchTransfer";

    /**
     * 转账交易结果查询
     */
    String TRANSFER_RESULT_QUERY_CODE = "B2ETransResultQry";

    /**
     * 代发工资
     */
    String AGENT_PAYEE_SALARY_CODE = "B2EAgentPayeeSalary";

    /**
     * 代发工资明细查询
     */
    String AGENT_SALARY_DETAIL_CODE = "B2EAgentSalaryDetailQry";

    /**
     * 企业网银单笔提交
     */
    String GROUP_SIGN_UP_CODE = "B2EGroupSingleUp";

    /**
     * 企业网银批量提交
     */
    String GROUP_BATCH_UP_CODE = "B2EGroupBatchUp";

    /**
     * 单笔回执下载
     */
    String GROUP_DOWN_UP_CODE = "B2EGroupSingleDown";

    /**
     * 限额查询
     */
    String LIMIT_QRY_CODE = "B2ECifLimitQry";

    /**
     * 限额管理
     */
    String LIMIT_MANAGEMENT_CODE = "B2ECifLimitMang";

    String REQUSET_URI = "/bweb/b2econnect.do";

    String USER_CIPHER = "userPassword";

    String SIG_DATA = "SIGDATA";
}

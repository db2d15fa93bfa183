/*
 * Shared string constants for the bank connector: the kdExt key under which BOCUtil.responseBody
 * places a bank error code and message, and the request paths for payment, payment query, payment
 * detail, and agreement sign and query calls.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

public interface Constants {

    /**
     * 响应中扩展信息（错误码、错误信息）的键
     */
    String KD_EXT = "kdExt";

    /**
     * 银行请求API
     */
    interface API {
        // 平台企业付款
        String COMPANY_PAY = "/eztdg-framework/igtb/finance/v1/entRemitConsign";

        // 平台个人付款
        String INDIVIDUAL_PAY = "/eztdg-framework/igtb/finance/v1/psnRemitConsign";

        // 支付查询
        String QUERY_PAY = "/eztdg-framework/igtb/finance/v1/queryTransRecord";

        // 支付详情 (付款回执)
        String DETAIL = "/eztdg-framework/igtb/finance/v1/queryTransDetail";

        // 签协议
        String APPLY = "/eztdg-framework/igtb/sign/v1/signRequest";

        // 查协议
        String QUERY_APPLY = "/eztdg-framework/igtb/sign/v1/signQueryDetail";
    }
}

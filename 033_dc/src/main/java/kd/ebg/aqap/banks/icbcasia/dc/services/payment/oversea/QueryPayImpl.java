/*
 * Polls the bank's global pay query API for a submitted batch and updates each payment from the
 * per-detail results. doBiz sends one query keyed by the first payment's batch sequence id under a
 * fresh sequence number. It then matches every returned detail to a payment through
 * selectPaymentInfo, by the serial number PaymentImpl sent as iSeqNo. Payments the response does
 * not mention keep their current state, a failed call marks the whole batch unknown, and an
 * exception during the call is rethrown.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea;

import com.alibaba.fastjson.JSONObject;
import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.request.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1;
import com.icbc.api.response.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.RequestUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * @Description 状态查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    @Override
    public int getBatchSize() {
        // At most 10 payments per query; because only the first payment's batch sequence id is
        // queried, the payments in one query are expected to share that id.
        return 10;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String data) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Query business code, distinct from the GLOBALPAY code used for submission.
        return "QGLBPAY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("全球集中付款指令查询服务", "QueryPayImpl_0", "ebg-aqap-banks-icbcasia-dc");
    }

    /**
     * Unlike submission, an exception while executing the query is rethrown as a service exception
     * carrying the cause's message, so no states are written on that path.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest payRequest) {
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestBizV1 bizContent =
                new MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestBizV1();
        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1 request =
                new MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1();
        // 交易代码
        bizContent.setTransCode("QGLBPAY");
        // 交易日期时间
        LocalDateTime transDate = LocalDateTime.now();
        bizContent.setTranDate(transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        bizContent.setTranTime(transDate.format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        // 语言
        bizContent.setLanguage("zh_CN");
        // 流水
        bizContent.setfSeqNo(Sequence.gen14Sequence());
        // A new 14-character sequence identifies this query itself, while qryfSeqno names the
        // batch being asked about; details of other batches in the same call would not be
        // requested.
        bizContent.setQryfSeqno(paymentInfos.get(0).getBatchSeqId());

        DefaultIcbcClient client = RequestUtil.createClient(payRequest.getAcnt().getAccNo());

        String baseUrl = RequestContextUtils.getBankParameterValue("ip");
        // The ip parameter is concatenated straight onto the path, so it has to end with a slash.
        request.setServiceUrl(baseUrl + "api/mybank/ospay/enterprise/globalcashmanagement/moegglobalpayqry/V1");
        request.setBizContent(bizContent);
        // 同步单笔代发数据请求参数
        JSONObject reqStr2 = (JSONObject) JSONObject.toJSON(request);
        logger.info("同步付款银行请求参数:{}" + reqStr2);

        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1 response;
        try {
            response = client.execute(request);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("查询付款出现异常。", "QueryPayImpl_1", "ebg-aqap-banks-icbcasia-dc");
            // The message includes the exception text only when that text is non-empty; otherwise
            // the plain message is used.
            if (!StringUtils.isEmpty(e.getMessage())) {
                errorMsg = String.format(ResManager.loadKDString("查询付款出现异常:%s。", "QueryPayImpl_2", "ebg-aqap-banks-icbcasia-dc"), e.getMessage());
            }
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
        JSONObject reqStr3 = (JSONObject) JSONObject.toJSON(response);
        logger.info("同步付款银行响应数据:{}" + reqStr3);
        // 错误码
        int code = response.getReturnCode();
        // 错误信息描述
        String msg = response.getReturnMsg();
        // On a successful call, states are set per returned detail, not for the batch as a whole.
        if (response.isSuccess()) {
            // 响应明细
            List<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseRdV1> rds = response.getRd();
            for (MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseRdV1 rd : rds) {
                String seqno = rd.getiSeqNo();
                // Details whose serial number matches no payment in this batch are skipped after
                // selectPaymentInfo logs them.
                PaymentInfo paymentInfo = selectPaymentInfo(paymentInfos, seqno);
                if (null == paymentInfo) {
                    continue;
                }
                String result = rd.getResult();
                // 错误信息描述
                String retmsg = rd.getiRetMsg();
                // 处理状态
                if ("7".equals(result)) {
                    // Result 7 is the only code that marks a payment successful; 6 fails it and 9,
                    // 0 and 5 keep it submitted, each storing the detail's result and message.
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_3", "ebg-aqap-banks-icbcasia-dc"), result, retmsg);
                } else if ("6".equals(result)) {
                    // 失败
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_4", "ebg-aqap-banks-icbcasia-dc"), result, retmsg);
                } else if ("9".equals(result) || "0".equals(result) || "5".equals(result)) {
                    // 银行处理中
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_5", "ebg-aqap-banks-icbcasia-dc"), result, retmsg);
                } else {
                    // Any other result becomes unknown, so a code this mapping does not list never
                    // settles the payment.
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("状态未知", "QueryPayImpl_6", "ebg-aqap-banks-icbcasia-dc"), result + "", retmsg);
                }
            }
        } else {
            // 付款部分异常：，未确认情况。
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_7", "ebg-aqap-banks-icbcasia-dc"), code + "", msg);
        }
        // Returns the same list it was given, with states updated in place.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 代发明细的流水号定位到唯一的付款信息
     *
     * @param infos 付款信息
     * @param iSeqNo 明细流水号
     * @return 匹配的付款信息，未找到时为null
     */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> infos, String iSeqNo) {
        for (PaymentInfo info : infos) {
            // Compared case-insensitively against each payment's bank serial number; the first
            // match wins.
            if (info.getBankSerialNo().equalsIgnoreCase(iSeqNo)) {
                return info;
            }
        }
        // No match is only logged, and null is returned, so the caller skips the detail instead of
        // failing the batch.
        String errorMsg = String.format(ResManager.loadKDString("也许返回了意外的付款指令流水号:%s。", "QueryPayImpl_9", "ebg-aqap-banks-icbcasia-dc"), iSeqNo);
        logger.info(errorMsg);
        return null;
    }
}

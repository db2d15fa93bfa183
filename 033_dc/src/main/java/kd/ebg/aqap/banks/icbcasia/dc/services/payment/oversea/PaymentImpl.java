/*
 * Sends a batch of payments whose sub-business type is overseaPay to the bank's global pay submit
 * API, then records the bank's immediate reply on every payment in the batch. doBiz fills one
 * request header with the current time, the first payment's batch sequence id, the payment count
 * and the cent total. It adds one detail per payment, after checking the payer BIC and resolving
 * the payee country, and executes the request through an SDK client created for the payer account.
 * Final outcomes are left to QueryPayImpl, named by defaultQueryClass, which matches the returned
 * details back by the serial number sent here as iSeqNo.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea;

import com.alibaba.fastjson.JSONObject;
import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.request.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1;
import com.icbc.api.response.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.icbcasia.dc.utils.PayStatus;
import kd.ebg.aqap.banks.icbcasia.dc.utils.RequestUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 全球集中付款支持
 * 跨境及境内外汇代付
 */
public class PaymentImpl extends AbstractPayImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);
    /**
     * Scale-2 factor used by convertYuan2CentStr; its scale is added to the product's scale before
     * convertYuan2CentStr cuts it back to zero.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100.00");

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public int getBatchSize() {
        // Upper bound on payments per submission; doBiz sends all of them in one request, so the
        // header count and total cover up to 200 details.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status polling for payments submitted here is done by QueryPayImpl.
        return QueryPayImpl.class;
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
    public String getBizCode() {
        return "GLOBALPAY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("全球集中付款","PaymentImpl_0","ebg-aqap-banks-icbcasia-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 是否跨境或境外付款
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * Builds, sends and interprets one submission. An exception while building the details, such
     * as a missing BIC or an unknown country, stops the whole batch before anything is sent.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest payRequest) {
        // 当前付款信息
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        // 构造SDK入参
        DefaultIcbcClient client = RequestUtil.createClient(payRequest.getAcnt().getAccNo());
        // 请求体
        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestBizV1 bizContent =
                new MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestBizV1();
        // 请求实体类
        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1 request =
                new MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1();

        // 交易代码
        bizContent.setTransCode("GLOBALPAY");
        // 交易日期时间
        LocalDateTime transDate = LocalDateTime.now();
        // Date and time come from one now() value, so they cannot fall on different days; the time
        // keeps milliseconds, e.g. 14:03:07.045 gives 140307045.
        bizContent.setTranDate(transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        bizContent.setTranTime(transDate.format(DateTimeFormatter.ofPattern("HHmmssSSS")));

        // 语言
        bizContent.setLanguage("zh_CN");
        // 流水
        bizContent.setfSeqNo(paymentInfos.get(0).getBatchSeqID());
        bizContent.setZipFlag("0");

        // 总笔数
        bizContent.setTotalNum(paymentInfos.size());
        // The total is kept in yuan and converted once after the loop, e.g. 10.50 and 3.25 add to
        // 13.75, which is sent as 1375.
        BigDecimal totalAmt = new BigDecimal("0.00");

        List<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestRdV1> rds = new ArrayList<>(1);
        for (PaymentInfo info : paymentInfos) {
            MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestRdV1 rd =
                    new MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestRdV1();
            // The detail is added to the list before it is filled, so the setters below still
            // reach the object held in the list.
            rds.add(rd);
            // 唯一业务编号
            rd.setUniBusiId(info.getBankDetailSeqID());
            // 流水
            rd.setiSeqNo(info.getBankSerialNo());
            // 代发
            if (info.is2Merge()) {
                // Merged payments use settle mode 2 and carry the bank batch sequence id as agent
                // number; all other payments use mode 0.
                rd.setSettleMode("2");
                rd.setAgentNo(info.getBankBatchSeqId());
            } else {
                rd.setSettleMode("0");
            }
            //付款人账号
            rd.setPayerAccountNo(payRequest.getAcnt().getAccNo());
            //付款人户名
            rd.setPayerAccountName(info.getAccName());
            // The payer BIC is configured per account and looked up by the payment's own account
            // number; an empty value aborts the whole batch with a message pointing to the account
            // settings.
            String bicCode = BankBusinessConfig.getBicCode(info.getAccNo());
            if (StringUtils.isEmpty(bicCode)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未维护付款银行BIC swift code,请到银企账户内配置","PaymentImpl_1","ebg-aqap-banks-icbcasia-dc"));
            }
            //付款行BIC号
            rd.setPayerBankBic(bicCode);
            // 币种代码
            rd.setCurrency(info.getCurrency());
            logger.info("当前支付的币种为" + info.getIsoCurrencyCode());
            // Only CNY payments get a business type. The transaction remark is searched for inside
            // each localized label, and the first label containing it supplies the code, e.g.
            // remark STR matches the service trade label and sets 2. If nothing matches, the
            // business type stays unset, and when a remark occurs in several labels the pick
            // follows HashMap key order.
            if ("CNY".equalsIgnoreCase(info.getIsoCurrencyCode())) {
                Map<String, String> tmpMap = new HashMap<>(8);
                tmpMap.put(ResManager.loadKDString("GOD货物贸易 Cross-border Goods Trade。","PaymentImpl_2","ebg-aqap-banks-icbcasia-dc"), "1");
                tmpMap.put(ResManager.loadKDString("STR 服务贸易 Cross-border Service Trade","PaymentImpl_3","ebg-aqap-banks-icbcasia-dc"), "2");
                tmpMap.put(ResManager.loadKDString("CTF 资本项下跨境支付 Cross-border Capital Transfer。","PaymentImpl_4","ebg-aqap-banks-icbcasia-dc"), "3");
                tmpMap.put(ResManager.loadKDString("OCA其他经常项目 Other Current Account Transactions","PaymentImpl_5","ebg-aqap-banks-icbcasia-dc"), "4");
                tmpMap.put(ResManager.loadKDString("CDN慈善项目 Charity","PaymentImpl_6","ebg-aqap-banks-icbcasia-dc"), "6");
                tmpMap.keySet().stream().filter(key -> key.contains(info.getTransactionRemarks())).findFirst().
                        ifPresent(key -> rd.setBusType(tmpMap.get(key)));
            }
            // The amount is sent in cents as a long, e.g. 1234.56 becomes 123456.
            rd.setAmount(convertYuan2CentStr(info.getAmount()).longValue());
            // 是否为行内
            if (info.is2SameBank()) {
                // The system in/out flag is 1 when the payee is at the same bank and 2 otherwise.
                rd.setSysIoFlag("1");
            } else {
                rd.setSysIoFlag("2");
            }
            //收款人账号
            rd.setPayeeAccountNo(info.getIncomeAccNo());
            //收款人户名
            rd.setPayeeAccountName(info.getIncomeAccName());
            //收款人银行编码
            rd.setPayeeBankBic(info.getIncomeSwiftCode());
            // The country is looked up by name first, then by code; if both lookups miss, the
            // batch is stopped with a message naming the country.
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
            if (code == null) {
                code = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            }
            if (code == null) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("无法识别收款国别地区:","PaymentImpl_11","ebg-aqap-banks-icbcasia-dc") + info.getIncomeCountry());
            }
            //收款国别地区
            rd.setPayeeCountry(code.geteChart2());

            // Adds the original yuan amount, not the cent value set on the detail.
            totalAmt = totalAmt.add(info.getAmount());
        }
        // 支付总金额
        bizContent.setTotalAmt(convertYuan2CentStr(totalAmt).longValue());

        // The configured ip parameter is joined directly to the API path, so it must already end
        // with a slash.
        String baseUrl = RequestContextUtils.getBankParameterValue("ip");
        bizContent.setRd(rds);
        // 封装信息
        request.setServiceUrl(baseUrl + "api/mybank/ospay/enterprise/globalcashmanagement/moegglobalpaysubmit/V1");
        request.setBizContent(bizContent);
        // 代发数据请求参数
        JSONObject reqStr2 = (JSONObject) JSONObject.toJSON(request);
        // Logs the whole serialized request, including the account numbers and names of every
        // detail.
        logger.info("付款银行请求参数:{}" + reqStr2);

        MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1 response;
        try {
            response = client.execute(request);
        } catch (Exception e) {
            // A failure while sending is recorded on the context as a post-send error and null is
            // returned, so no payment state is changed here and the caller decides the outcome.
            EBContext.getContext().setThrowableAfterSend(e);
            return null;
        }
        JSONObject reqStr3 = (JSONObject) JSONObject.toJSON(response);
        logger.info("付款银行响应数据:{}" + reqStr3);
        // 错误码
        int code = response.getReturnCode();
        // 错误信息描述
        String msg = response.getReturnMsg();
        // When the call succeeds, the batch-level result decides the state of every payment: 6
        // fails them with the result as the code, while 0, 5 and 9 mark them submitted. Anything
        // else marks them unknown; both of those last two branches record the return code.
        if (response.isSuccess()) {
            String result = response.getResult();
            String returnMsg = response.getReturnMsg();
            String msgid = response.getMsgId();
            // The bank's message id is saved on each payment as a system field named msgid.
            PaymentInfoSysFiled.set(paymentInfos, "msgid", msgid);
            if ("6".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","PaymentImpl_7","ebg-aqap-banks-icbcasia-dc"), result, returnMsg);
            } else if ("0".equals(result) || "5".equals(result) || "9".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("工行接收了代发请求，请稍后查询状态。","PaymentImpl_8","ebg-aqap-banks-icbcasia-dc"), code + "", msg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("状态未知","PaymentImpl_9","ebg-aqap-banks-icbcasia-dc"), code + "", msg);
            }

        } else {
            // 付款部分异常：依据付款返回码定义为失败
            if (PayStatus.INSTANCE.isFail(code)) {
                // A failed call fails every payment only when PayStatus classifies the return code
                // as a failure; any other code leaves them unknown with the same message.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易未确认","PaymentImpl_10","ebg-aqap-banks-icbcasia-dc"), code + "", msg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","PaymentImpl_10","ebg-aqap-banks-icbcasia-dc"), code + "", msg);

            }
        }
        return new EBBankPayResponse(paymentInfos);
    }


    /**
     * 元转分
     *
     * @param yuan 元为单位
     * @return 以分为单位的金额
     */
    public static BigDecimal convertYuan2CentStr(BigDecimal yuan) {
        yuan = yuan.multiply(ONE_HUNDRED);
        // setScale(0) has no rounding mode, so it only succeeds when the product has no fractional
        // part: 12.34 times 100.00 gives 1234.0000 and becomes 1234, while 12.345 gives 1234.50000
        // and throws ArithmeticException.
        yuan = yuan.setScale(0);
        return yuan;
    }


}

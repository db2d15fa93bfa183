/*
 * Queries one account's balance through the ICBC API client and maps the reply into the platform's
 * balance response. balance builds the QACCBAL request from bank parameters and the request
 * context. It sends the request, or under a unit test builds the reply in memory, rejects an
 * unsuccessful reply, and reads the first returned record into a single BalanceInfo. pack and
 * parse return null because balance builds and parses its own messages. Any failure, including the
 * service exception raised for an unsuccessful reply, leaves as a service exception carrying the
 * message and any cause.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.request.MybankEnterpriseAccountQaccbalRequestV1;
import com.icbc.api.request.MybankEnterpriseAccountQaccbalRequestV1.MybankEnterpriseAccountQaccbalRequestBizV1;
import com.icbc.api.request.MybankEnterpriseAccountQaccbalRequestV1.MybankEnterpriseAccountQaccbalRequestRdV1;
import com.icbc.api.response.MybankEnterpriseAccountQaccbalResponseV1;
import com.icbc.api.response.MybankEnterpriseAccountQaccbalResponseV1.MybankEnterpriseAccountQaccbalResponseV1Rd;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.RequestUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtils;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 查询单个账户余额，返回可用余额、账面余额与查询日期
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
        return null;
    }

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest req) {
        EBContext ebContext = EBContext.getContext();
        logger.info("-------------工银亚洲查询余额流程开始-------------");
        String accNo = req.getAcnt().getAccNo();
        // RequestUtil builds the client from the account number on every call, so nothing is
        // shared between queries.
        com.icbc.api.DefaultIcbcClient client = RequestUtil.createClient(accNo);
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        try {
            /** 1.创建参数模型 */
            MybankEnterpriseAccountQaccbalRequestBizV1 bizContent = new MybankEnterpriseAccountQaccbalRequestBizV1();
            MybankEnterpriseAccountQaccbalRequestV1 request = new MybankEnterpriseAccountQaccbalRequestV1();

            /** 2.设置基本参数 */
            // 交易码
            bizContent.setTransCode("QACCBAL");
            // CIS客户号
            bizContent.setCis(RequestContextUtils.getBankParameterValue("cis"));
            // 核心编号
            bizContent.setBankCode(RequestContextUtils.getBankParameterValue("bankCode"));
            // 客户端交易日期
            LocalDateTime transDate = LocalDateTime.now();
            // Date and time are formatted from the same LocalDateTime, so both fields describe one
            // instant; for example 14:05:09.123 gives the time field 140509123.
            bizContent.setTranDate(transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // 客户端交易时间HHmmssSSS
            bizContent.setTranTime(transDate.format(DateTimeFormatter.ofPattern("HHmmssSSS")));
            // 服务请求方自定义的业务流水号
            bizContent.setfSeqno(RequestContextUtils.getRequestContext().getBankRequestSeq());
            // 在请求方系统中能够唯一确定柜员的线索信息
            bizContent.setLoginId(RequestContextUtils.getBankParameterValue("certificateId"));
            /** 3.设置明细数据集合 */
            List<MybankEnterpriseAccountQaccbalRequestRdV1> rds = new ArrayList<>();
            // Only one record is sent, with sequence "1", so the reply's matching record is read
            // at index 0 below; totalNum is taken from the list size, here 1.
            MybankEnterpriseAccountQaccbalRequestRdV1 rd = new MybankEnterpriseAccountQaccbalRequestRdV1();
            rd.setiSeqno("1");
            rd.setAccountNo(accNo);
            rd.setBankType("102");
            rd.setCurrency(req.getAcnt().getCurrency());
            rds.add(rd);
            bizContent.setRd(rds);
            bizContent.setTotalNum(rds.size());
            // 5 设置测试或生产环境地址URL
            String baseUrl = RequestContextUtils.getBankParameterValue("ip");
            // The "ip" bank parameter is joined to the path with no separator, so it must end with
            // a slash to form a valid URL.
            request.setServiceUrl(baseUrl + "api/mybank/enterprise/account/qaccbal/V1");
            // 6 设置请求参数
            request.setBizContent(bizContent);
            /** 5.输出拼接报文 */
            JSONObject requestJson = (JSONObject) JSONObject.toJSON(request);
            logger.info("余额查询银行请求参数:{}" + requestJson);
            /** 6.发送请求 */
            MybankEnterpriseAccountQaccbalResponseV1 response = new MybankEnterpriseAccountQaccbalResponseV1();
            // 是否为单元测试
            if (ebContext.isUnitTest()) {
                // Under a unit test no request is sent: the reply is built here with return code 0
                // and usable and book balances of 1000, and it then goes through the same success
                // check and parsing as a real reply.
                MybankEnterpriseAccountQaccbalResponseV1Rd responseV1Rd = new MybankEnterpriseAccountQaccbalResponseV1Rd();
                List<MybankEnterpriseAccountQaccbalResponseV1Rd> listRd = new ArrayList<>(1);
                responseV1Rd.setUsableBalance(new BigDecimal(1000));
                responseV1Rd.setBalance(new BigDecimal(1000));
                response.setReturnCode(0);
                response.setRd(listRd);
                response.getRd().add(responseV1Rd);
            } else {
                logger.info("不是单元测试");
                response = client.execute(request);
            }
            /** 7.输出报文详细信息 */
            JSONObject responseJson = (JSONObject) JSONObject.toJSON(response);
            logger.info("余额查询银行响应数据:" + responseJson);
            // The service exception thrown here is caught by the catch below and wrapped again.
            if (!response.isSuccess()) {
                throw EBExceiptionUtil
                    .serviceException(String.format(
                        ResManager.loadKDString("网关返回码描述：%1$s，业务返回码：%2$s，业务返回码描述：%3$s。", "BalanceImpl_6",
                            "ebg-aqap-banks-icbcasia-dc", new Object[] {}),
                        response.getReturnMsg(), response.getReturnCode(), response.getReturnMsg()));
            }
            // 解析银行报文并封装到eb标准响应模型中
            List<MybankEnterpriseAccountQaccbalResponseV1Rd> responseRds = response.getRd();
            MybankEnterpriseAccountQaccbalResponseV1Rd responseRd = responseRds.get(0);
            BalanceInfo info = new BalanceInfo();
            BigDecimal balance = responseRd.getUsableBalance();
            // Only the usable balance is tested. When it is present, both usable and book balance
            // are set, each passed to BigDecimalHelper.div with 100.00 as the divisor. Otherwise
            // the entry carries the currentBalanceVerification message instead of amounts.
            if (!Objects.isNull(balance) && !StringUtils.isEmpty(balance + "")) {
                info.setAvailableBalance(
                    BigDecimalHelper.div(responseRd.getUsableBalance(), new BigDecimal("100.00")));
                info.setCurrentBalance(BigDecimalHelper.div(responseRd.getBalance(), new BigDecimal("100.00")));
            } else {
                BalanceUtils.Verification verification = BalanceUtils.currentBalanceVerification;
                info.setError(verification.message());
            }
            // The balance time is the local time at parsing, not a time taken from the bank reply.
            setBalanceDateTime(info, LocalDateTime.now());
            setBankAcnt(info, req.getAcnt());
            setBankCurrency(info, req.getAcnt().getCurrency());
            logger.info("-------------解析完成，工银亚洲查询余额流程结束-------------");
            ebBankBalanceResponse.setBalances(Lists.newArrayList(info));
            return ebBankBalanceResponse;
        } catch (Exception e) {
            // When a cause exists, its toString is appended after "||", so the wrapped message
            // keeps both the exception message and the cause text.
            String causeMsg = Objects.nonNull(e.getCause()) ? "||" + e.getCause().toString() : "";
            throw EBExceiptionUtil.serviceException(String.format(
                ResManager.loadKDString("查询失败 %s。", "BalanceImpl_7", "ebg-aqap-banks-icbcasia-dc", new Object[] {}),
                e.getMessage() + causeMsg));
        }
    }

    @Override
    public String getDeveloper() {
        // Developer and business code are returned empty for this query, while getBizDesc gives
        // the localized description.
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "BalanceImpl_5", "ebg-aqap-banks-icbcasia-dc", new Object[] {});
    }

}

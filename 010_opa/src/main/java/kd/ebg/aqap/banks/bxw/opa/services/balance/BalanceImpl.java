/*
 * Queries account balances one day at a time over the request's start-to-end range, with both ends
 * included, and returns one BalanceInfo per day. For each day, doBiz builds a query with the
 * channel number and appID taken from the bank login parameters. It sends the query through
 * XWUtil.send with the context's customer ID, checks both the transport success flag and
 * deal_result, and then takes either the current or the historical available balance. pack, parse
 * and limitDate return null because doBiz runs the whole flow itself. Any failure inside the loop
 * is rethrown as one generic service exception that carries the original as its cause.
 */
package kd.ebg.aqap.banks.bxw.opa.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.entity.querybalance.QueryBalanceInfo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWBResponse;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * 余额查询业务实现类
 *
 */
public class BalanceImpl extends AbstractBalanceImpl implements IHisBalance, IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    /**
     * 真正的调用过程，并且对响应报文进行解析返回结构化的响应对象
     *
     * @param bankBalanceRequest 请求参数
     * @return 响应，查询区间内每天一笔余额信息
     */
    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest bankBalanceRequest) {
        // This is read once, outside the try, so a failure here is not wrapped by the catch below.
        String customID = EBContext.getContext().getCustomID();

        // Capacity 1 is only a starting size; the list grows by one entry per day queried.
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        try {
            BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
            // These keys match CANAL and APP_ID in BxwOpaMetaDataImpl.
            String canal = RequestContextUtils.getBankParameterValue("canal"); // 渠道编码
            String appID = RequestContextUtils.getBankParameterValue("appID"); // appID

            LocalDate currentDate = bankBalanceRequest.getStartDate();
            LocalDate endDate = bankBalanceRequest.getEndDate();
            LocalDate today = LocalDate.now();
            // Walks the range with both ends included. A range from two days ago through today
            // sends three requests: the first two with bal_date and the last without. If the start
            // is after the end, no request is sent and the response holds an empty list.
            while (!currentDate.isAfter(endDate)) {
                QueryBalanceInfo queryBalanceInfo = new QueryBalanceInfo();
                queryBalanceInfo.setVersion("1.0");
                queryBalanceInfo.setMcht_no(canal); // 渠道编号
                queryBalanceInfo.setAcct_no(bankAcnt.getAccNo()); // 银行账号
                // An end date that is not before today is sent without bal_date, so the bank reports
                // the current balance for it; every other day sends its date as yyyyMMdd.
                boolean current = currentDate.isEqual(endDate) && !endDate.isBefore(today);
                if (!current) {
                    queryBalanceInfo.setBal_date(currentDate.format(DateTimeFormatter.BASIC_ISO_DATE)); // 日期格式 yyyyMMdd
                }
                queryBalanceInfo.setAppId(appID); // appID

                // 发送请求
                XWBResponse xwbResponse = XWUtil.send(queryBalanceInfo, customID);
                if (!xwbResponse.isSuccess()) {
                    throw EBExceiptionUtil.serviceException(xwbResponse.getResponseMessage());
                }
                JSONObject data = xwbResponse.getData();
                String deal_result = data.getString("deal_result"); // 处理结果: 0 - 成功
                String return_message = data.getString("return_message"); //  处理结果说明信息
                // Any deal_result other than "0" is treated as an error, including a missing one,
                // since equalsIgnoreCase(null) is false. The bank's return_message is placed in
                // the error text.
                if (!"0".equalsIgnoreCase(deal_result)) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额出错，银行返回信息：%s。", "BalanceImpl_0", "ebg-aqap-banks-bxw-opa", new Object[0]), return_message));
                }
                String cur_avail_bal = data.getString("cur_avail_bal"); // 账户可用余额
                String his_avail_bal = data.getString("his_avail_bal"); // 历史可用余额

                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
                balanceInfo.setBankCurrency(bankBalanceRequest.getCurrency());
                // An end date that is not before today uses the current available balance and other
                // dates use the historical one, matching whether bal_date was sent.
                if (current) {
                    // new BigDecimal throws on a null or non-numeric balance string, and the catch
                    // below wraps that like any other failure.
                    balanceInfo.setCurrentBalance(new BigDecimal(cur_avail_bal));
                } else {
                    balanceInfo.setCurrentBalance(new BigDecimal(his_avail_bal));
                }
                // Each entry is stamped at midnight of its own day, including the current-balance
                // entry for today.
                balanceInfo.setBalanceDateTime(currentDate.atTime(0, 0, 0)); // 时间去掉时分秒

                balanceInfos.add(balanceInfo);

                currentDate = currentDate.plusDays(1);
            }
            return new EBBankBalanceResponse(balanceInfos);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("业务处理过程出现异常。", "BalanceImpl_1", "ebg-aqap-banks-bxw-opa", new Object[0]), e);
        }
    }

    /**
     * 废弃，直接在doBiz中实现所有流程
     *
     * @param bankBalanceRequest
     * @return
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
        return null;
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    /**
     * 开发者
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 对应服务定义中的业务Code
     *
     * @return
     */
    @Override
    public String getBizCode() {
        // Links this class to the queryBalance service code.
        return "queryBalance";
    }

    /**
     * 业务描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * 非异步
     *
     * @return
     */
    @Override
    public boolean async() {
        return false;
    }

}

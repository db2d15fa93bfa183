/*
 * Fetches the daily historical balances of one account over a date range. doBiz packs a JSON
 * message with a Packer Header and a Body holding the first account, the currency and the begin
 * and end dates, then sends it with SendUtil under the history business code. parse maps each
 * acctHisBalanceList entry to a BalanceInfo. Before that, parse lets Parser check the reply Header
 * and throws a service exception when bizRetCode is not the success code. Every exception leaves
 * doBiz as a service exception.
 */
package kd.ebg.aqap.banks.gdb.opb.service.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.constants.GDBOpbConstants;
import kd.ebg.aqap.banks.gdb.opb.util.Packer;
import kd.ebg.aqap.banks.gdb.opb.util.Parser;
import kd.ebg.aqap.banks.gdb.opb.util.SendUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest rqst) {
        try {
            String rqstStr = pack(rqst);
            String rspStr = SendUtil.send(getBizCode(), rqstStr);
            return parse(rqst, rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public String pack(BankBalanceRequest bankBalanceRequest) {
        JSONObject jsonObject = new JSONObject();

//        设置报文头
        jsonObject.put("Header", Packer.createHeader(getBizCode()));
        JSONObject body = new JSONObject();
//        设置报文体部分
        jsonObject.put("Body", body);
        // Only the first account of the request list is sent; an empty list throws and doBiz wraps
        // the error.
        body.put("account", bankBalanceRequest.getBankAcntList().get(0).getAccNo());
        body.put("ccyType", bankBalanceRequest.getBankCurrency());

        // Both dates go out as eight digits in yyyyMMdd form, with no separators; a null start or
        // end date throws before anything is sent.
        body.put("beginDate", bankBalanceRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("endDate", bankBalanceRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return jsonObject.toString();
    }

    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        JSONObject jsonObject = JSONObject.parseObject(rspStr);
        Parser.parseHeader(jsonObject.getJSONObject("Header"), getBizDesc());

        JSONObject body = jsonObject.getJSONObject("Body");
        String sysRetCode = body.getString("bizRetCode");
        String sysRetInfo = body.getString("bizRetInfo");
        // The return code is compared exactly with the success code, so a missing bizRetCode also
        // fails; the message is logged before throwing.
        if (!GDBOpbConstants.SUCCESS_CODE.equals(sysRetCode)) {
            String errorMsg = String.format(ResManager.loadKDString("本次%1$s业务失败，异常返回码:%2$s,异常信息：%3$s",
                    "HisBalanceImpl_4", "ebg-aqap-banks-gdb-opb", new Object[0]), getBizDesc(), sysRetCode, sysRetInfo);
            logger.info(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // With fastjson a missing acctHisBalanceList yields null and the loop below throws; an
        // empty list gives a response with no balances.
        JSONArray jsonArray = body.getJSONArray("acctHisBalanceList");

        List<BalanceInfo> balances = new ArrayList<>(16);

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            BalanceInfo info = new BalanceInfo();
            // Entries are added in the order the reply lists them, one per element.
            balances.add(info);
            String balance = json.getString("balance");
            String ccyType = json.getString("ccyType");
            String balDate = json.getString("balDate");

            info.setCurrentBalance(new BigDecimal(balance));
            // Available balance copies the same balance value, because only one amount is read
            // from each history entry.
            info.setAvailableBalance(new BigDecimal(balance));
            info.setBankCurrency(ccyType);
            // Currency comes from each entry, but the account is always the one in the request.
            info.setBankAcnt(bankBalanceRequest.getAcnt());

            // 只取日期,时分秒为00:00:00
            info.setBalanceDateTime(LocalDateUtil.date2LocalDateTime(DateUtil.string2Date(balDate, "yyyyMMdd")));
        }
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return GDBOpbConstants.BIZ_CODE_HIS_BALANCE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询历史余额", "HisBalanceImpl_3", "ebg-aqap-banks-gdb-opb", new Object[0]);
    }
}

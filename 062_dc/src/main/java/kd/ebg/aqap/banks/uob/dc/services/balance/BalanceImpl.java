/*
 * Queries one account's balance from UOB. pack builds a JSON payload with a fresh transaction
 * reference and the account's number, currency and type. doBiz turns that payload into a JWT and
 * sends it as an HTTP GET to the balance endpoint. parse then reads the first returned account's
 * current and available amounts into a single BalanceInfo. Process flags on the shared EBContext
 * are set before packing and before connecting, and any exception, including a parse failure, is
 * rethrown as a localized balance-query service exception.
 */
package kd.ebg.aqap.banks.uob.dc.services.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uob.dc.services.Api;
import kd.ebg.aqap.banks.uob.dc.utils.UOBUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.lang.MultiLang;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.Sequence;

import org.apache.http.client.methods.HttpGet;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        try {
            // The pack flag must be set before pack runs, so a packing failure is recorded against
            // the pack stage.
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);

            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            // The null check comes after the flag switch, so a null payload is reported at the
            // connect stage with the empty-request tip.
            Preconditions.checkNotNull(requestStr, MultiLang.getBankRequestDataEmptyTip());
            // HttpGet carries no body, so the payload reaches the request only as the JWT built by
            // generateJWT.
            String response = UOBUtil.request(new HttpGet(UOBUtil.url(Api.BALANCE.getName())), UOBUtil.generateJWT(requestStr));
            return parse(request, response);
        } catch (Exception e) {
            // The original exception is stored on the context before it is wrapped, so its details
            // remain alongside the localized message.
            EBContext.getContext().setExceptionMsg(e);
            //查询余额出现异常。
            String errorMsg = ResManager.loadKDString("查询余额出现异常。", "BalanceImpl_0", "ebg-aqap-banks-uob-dc");
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // No business code or description is supplied; both methods return null.
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt acnt = bankBalanceRequest.getAcnt();

        JSONObject root = new JSONObject();
        // A new sequence from gen16Sequence is generated on every call, so a repeated query sends
        // a different reference.
        root.put("transactionReference", Sequence.gen16Sequence());
        JSONArray accounts = new JSONArray();

        JSONObject account = new JSONObject();
        account.put("accountNumber", acnt.getAccNo());
        account.put("accountCurrency", bankBalanceRequest.getBankCurrency());
        // The account type is looked up by account number from the per-account property
        // configuration, not taken from the request.
        account.put("accountType", BankAcntPropertyConfig.getAccType(acnt.getAccNo()));

        accounts.add(account);
        root.put("accounts", accounts);

        String r = root.toJSONString();

        logger.info("Payload为{}", r);
        return r;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
        // The capacity of 1 matches the single balance this method can return.
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        JSONObject root = JSONObject.parseObject(s);

        JSONArray accounts = root.getJSONArray("accounts");
        if (accounts != null && !accounts.isEmpty()) {
            // Only the first entry is read, matching the single account sent by pack; any extra
            // entries are ignored.
            JSONObject account = accounts.getJSONObject(0);
            JSONObject availableBalance = account.getJSONObject("availableBalance");
            // If availableBalance or accountBalance is absent, the dereference throws, and doBiz
            // turns that into its balance-query service exception.
            BigDecimal availableBalanceMoney = availableBalance.getBigDecimal("amount");

            JSONObject accountBalance = account.getJSONObject("accountBalance");
            BigDecimal accountBalanceMoney = accountBalance.getBigDecimal("amount");

            BalanceInfo info = new BalanceInfo();
            info.setBankCurrency(bankBalanceRequest.getBankCurrency());
            info.setBankAcnt(bankBalanceRequest.getAcnt());
            // accountBalance becomes the current balance and availableBalance the available one;
            // for example, amounts 1000.00 and 800.00 give current 1000.00 and available 800.00.
            info.setCurrentBalance(accountBalanceMoney);
            info.setAvailableBalance(availableBalanceMoney);
            // The timestamp comes from the local clock at parse time, not from the bank response.
            info.setBalanceDateTime(LocalDateTime.now());
            balanceInfos.add(info);
            return new EBBankBalanceResponse(balanceInfos);
        } else {
            // A missing or empty accounts array, for example {"accounts":[]}, is logged and raised
            // as a no-balance-found error.
            logger.info("accounts {}", accounts);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未查询到当前账户余额信息。", "", "ebg-aqap-banks-uob-dc"));
        }
    }
}

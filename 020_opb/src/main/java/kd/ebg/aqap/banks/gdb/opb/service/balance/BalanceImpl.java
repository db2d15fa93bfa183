/*
 * Fetches the current balance of one account. doBiz packs a JSON message whose Header comes from
 * Packer and whose Body carries the account number and currency, sends it with SendUtil under the
 * balance business code, and turns the reply into one BalanceInfo. parse lets Parser check the
 * reply Header before reading the Body, and any bizRetCode other than the success code aborts with
 * a service exception.
 */
package kd.ebg.aqap.banks.gdb.opb.service.balance;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.constants.GDBOpbConstants;
import kd.ebg.aqap.banks.gdb.opb.util.Packer;
import kd.ebg.aqap.banks.gdb.opb.util.Parser;
import kd.ebg.aqap.banks.gdb.opb.util.SendUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);


    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest rqst) {
        try {
            String rqstStr = pack(rqst);
            String rspStr = SendUtil.send(getBizCode(), rqstStr);
            return parse(rqst, rspStr);
        } catch (Exception e) {
            // Failures from pack, send and parse all leave as a service exception, including the
            // business-error exception that parse throws.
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
        // Only the first account of the request list is sent; an empty list throws here and doBiz
        // wraps the error.
        body.put("account", bankBalanceRequest.getBankAcntList().get(0).getAccNo());
        body.put("ccyType", bankBalanceRequest.getBankCurrency());
        return jsonObject.toString();
    }

    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        JSONObject jsonObject = JSONObject.parseObject(rspStr);
        Parser.parseHeader(jsonObject.getJSONObject("Header"), getBizDesc());

        JSONObject body = jsonObject.getJSONObject("Body");
        String sysRetCode = body.getString("bizRetCode");
        String sysRetInfo = body.getString("bizRetInfo");
        // The return code is compared exactly with the success code, so a missing bizRetCode also
        // counts as failure; the message is logged before throwing.
        if (!GDBOpbConstants.SUCCESS_CODE.equals(sysRetCode)) {
            String errorMsg = String.format(ResManager.loadKDString("本次%1$s业务失败，异常返回码:%2$s,异常信息：%3$s",
                    "BalanceImpl_4", "ebg-aqap-banks-gdb-opb", new Object[0]), getBizDesc(), sysRetCode, sysRetInfo);
            logger.info(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // One BalanceInfo is built from the Body's top-level fields, so the response always holds
        // exactly one entry.
        List<BalanceInfo> balances = new ArrayList<BalanceInfo>(16);
        BalanceInfo info = new BalanceInfo();
        balances.add(info);
        String account = body.getString("account");
        String balance = body.getString("balance");
        String usableBal = body.getString("usableBal");
        String ccyType = body.getString("ccyType");

        // A missing balance or usableBal makes new BigDecimal throw, which doBiz reports as a
        // service exception.
        info.setCurrentBalance(new BigDecimal(balance));
        info.setAvailableBalance(new BigDecimal(usableBal));
        info.setBankCurrency(ccyType);
        info.setBankAcnt(bankBalanceRequest.getAcnt());
        // The balance time is the local clock at parse time, not a time taken from the reply.
        info.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(balances);

    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return GDBOpbConstants.BIZ_CODE_BALANCE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "BalanceImpl_3", "ebg-aqap-banks-gdb-opb", new Object[0]);
    }
}

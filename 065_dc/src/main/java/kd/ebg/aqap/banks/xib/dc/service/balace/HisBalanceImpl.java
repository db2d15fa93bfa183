/*
 * Queries the daily balances of an account over a date range. pack sends the account number and
 * the start and end dates, each formatted as yyyyMMdd. parse checks the header code against the
 * same success rule as the current-balance query. It then turns every element of
 * body.balanceInfoList into one BalanceInfo. Each entry's account is looked up by the returned
 * account number among the request's accounts, and its date comes from the entry, not the clock.
 */
package kd.ebg.aqap.banks.xib.dc.service.balace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    /**
     * One logger is shared by all instances, because it is static.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public String getDeveloper() {
        return "567";
    }

    @Override
    public String getBizCode() {
        // This is the same code string that pack passes into the header.
        return "IESI109020";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_0",
                "ebg-aqap-banks-xib-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest req) {
        BankAcnt bankAcnt = req.getAcnt();

        JsonObject body = new JsonObject();
        body.addProperty("accountNo", bankAcnt.getAccNo());
        // BASIC_ISO_DATE writes eight digits with no separators. A null start or end date throws
        // before any request is built.
        body.addProperty("startDate", req.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        body.addProperty("endDate", req.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));

        String reqstMsg = XMB_Packer.createHeadRoot("IESI109020", body);
        return XMB_Packer.sign(reqstMsg);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest req, String retMsgDecoded) {
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();

        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析余额成功！");
        // "000000" or "00000" is accepted; any other code, or null, throws with the bank's code
        // and message.
        if (!"000000".equalsIgnoreCase(rsp.getResponseCode()) && !"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%1$s；返回码描述：%2$s。", "BalanceImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // The list goes into the response as built, one entry per array element, in bank order.
        bankBalanceResponse.setBalances(getBalance(req, retMsgDecoded));
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析余额成功！");
        return bankBalanceResponse;
    }

    private List<BalanceInfo> getBalance(BankBalanceRequest req, String retMsgDecoded) {
        // The capacity of 1 is only a sizing hint; the list grows with the array.
        List<BalanceInfo> result = new ArrayList<>(1);

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        JsonObject body = jsonObject.get("body").getAsJsonObject();

        JsonElement balanceInfoList = body.get("balanceInfoList");
        // A missing list stops parsing with a service exception. An empty array passes and yields
        // an empty result.
        if (balanceInfoList == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的【金额列表】缺失", "", "ebg-aqap-banks-xib-dc", new Object[]{}));
        }
        JsonArray list = balanceInfoList.getAsJsonArray();
        // Each element adds exactly one BalanceInfo, either filled or marked with an error.
        for (int i = 0; i < list.size(); i++) {
            BalanceInfo balanceInfo = new BalanceInfo();
            try {
                JsonObject item = list.get(i).getAsJsonObject();
                // A missing field makes get return null, so getAsString throws a
                // NullPointerException, which the catch below turns into an error entry. A JSON
                // null value or a non-object element throws a different exception, which is not
                // caught and ends the parse.
                String bal = item.get("acctBal").getAsString();
                String d = item.get("balDate").getAsString();
                String currency = item.get("currency").getAsString();
                String accountNo = item.get("accountNo").getAsString();

                // set account
                setBankAcnt(balanceInfo, req.getBankAcntList(), accountNo);
                // set current balance
                setCurrentBalance(balanceInfo, bal);
                // set balance date
                setBalanceDateTime(balanceInfo, d + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                // set currency
                setBankCurrency(balanceInfo, req.getBankCurrency(), currency);
            } catch (NullPointerException e) {
                // The entry keeps whatever fields were set before the failure, plus this error
                // text.
                balanceInfo.setError("Balance Data Error");
            } finally {
                // The finally block adds the entry on success and after a caught
                // NullPointerException alike.
                result.add(balanceInfo);
            }
        }
        return result;
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }
}

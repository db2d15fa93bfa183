/*
 * Queries the current balance of a single account over a JSON interface. pack puts the account
 * number in a body, wraps it in a header with the code "IESI109001" and signs the result. parse
 * reads the header of the decoded reply and throws unless the response code counts as success. It
 * then reads two body fields into one BalanceInfo. configFactory sets the endpoint path and HTTP
 * headers used for the exchange.
 */
package kd.ebg.aqap.banks.xib.dc.service.balace;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The path and headers are the same in HisBalanceImpl and DetailImpl. Accept-Charset asks
        // for replies in GBK.
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public String getDeveloper() {
        return "HSQ";
    }

    @Override
    public String getBizCode() {
        return null;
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

        // The code string and the body go into the header root. XMB_Packer.sign then turns that
        // message into the request text that is returned.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109001", body);
        return XMB_Packer.sign(reqstMsg);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest req, String retMsgDecoded) {
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析余额成功！");
        // Either "000000" or "00000" counts as success. A null code fails both equalsIgnoreCase
        // checks, so it throws like any other code, and the exception carries the bank's code and
        // message.
        if (!"000000".equalsIgnoreCase(rsp.getResponseCode()) && !"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%1$s；返回码描述：%2$s。", "BalanceImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // This is reached only on a success code, and the decoded reply is parsed a second time
        // here for its body.
        BalanceInfo balanceInfo = getBalance(req, retMsgDecoded);
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析余额成功！");
        // The response always holds exactly one balance entry, for the requested account.
        bankBalanceResponse.setBalances(Lists.newArrayList(balanceInfo));
        return bankBalanceResponse;
    }

    private BalanceInfo getBalance(BankBalanceRequest req, String retMsgDecoded) throws EBServiceException {
        BalanceInfo balanceInfo = new BalanceInfo();

        JsonParser jsonParser = new JsonParser();
        // If "body" or either balance field is missing, get returns null and the next call throws
        // a NullPointerException. That exception is not caught in this class.
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        JsonObject body = jsonObject.get("body").getAsJsonObject();

        // onlineActualBal becomes the available balance and acctBal the current balance. Both are
        // passed on as strings.
        String availableBalance = body.get("onlineActualBal").getAsString();
        String currentBalance = body.get("acctBal").getAsString();
        // set account
        setBankAcnt(balanceInfo, req.getAcnt());
        // set available balance
        setAvailableBalance(balanceInfo, availableBalance);
        // set balance date
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        // set currency
        setBankCurrency(balanceInfo, req.getBankCurrency());
        // set current balance
        setCurrentBalance(balanceInfo, currentBalance);

        return balanceInfo;
    }
}

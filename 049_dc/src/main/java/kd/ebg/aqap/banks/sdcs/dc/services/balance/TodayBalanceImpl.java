/*
 * Runs the current-balance query for one account. pack puts the account number, the currency and a
 * fixed currIden of 0 into a map and hands it with the enterpriseQry code to PackerHelper.packXML,
 * and configFactory sets the connection URI from PackerHelper.addUrl. parse turns the bank reply
 * into a single BalanceInfo, or throws when the reply carries no balance data.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        Map<String, String> map = new HashMap<>(8);
        map.put("accountNo", request.getAcnt().getAccNo());
        map.put("currencyType", request.getBankCurrency());
        map.put("currIden","0");
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        // The first 56 characters of the response are dropped before XML parsing, so a shorter
        // response fails here with StringIndexOutOfBoundsException.
        Element root = JDomUtils.string2Root(responseStr.substring(56), EBContext.getContext().getCharsetName());
        Element opRep = root.getChild("opRep");
        //RepParam
        Element repBody = opRep.getChild("RepParam");
        // A RepParam that is absent or has no content falls through to the service exception at
        // the end.
        if (repBody != null && !repBody.getContent().isEmpty()){
            String balance = repBody.getChildText("balance");
            String balanceAvailable = repBody.getChildText("balanceAvailable");
            // The currency stored on the result is the one the bank returns, not the request's
            // bankCurrency.
            String currencyType = repBody.getChildText("currencyType");

            BalanceInfo balanceInfo = new BalanceInfo();
            setCurrentBalance(balanceInfo, balance);
            setAvailableBalance(balanceInfo, balanceAvailable);
            setBankAcnt(balanceInfo, request.getAcnt());
            setBankCurrency(balanceInfo, currencyType);
            // The balance time is the local clock when the reply is parsed; no time field from the
            // reply is used.
            setBalanceDateTime(balanceInfo, LocalDateTime.now());

            return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询失败，银行返回为空。", "TodayBalanceImpl_0", "ebg-aqap-banks-sdcs-dc", new Object[0]));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The same value pack passes to packXML.
        return "enterpriseQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当前余额查询情况", "TodayBalanceImpl_1", "ebg-aqap-banks-sdcs-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }

}

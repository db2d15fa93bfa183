/*
 * Builds the balance query for one account and currency and hands the reply to TodayBalanceParser.
 * pack puts ZHHA and BIZH under opReq/ReqParam of the root that OCBC_DC_Packer creates, then wraps
 * the serialized XML in the packer's message head. configFactory points the connection at a path
 * built from getBizCode and sends a form-encoded content type in the request's charset.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Today's balance of one account (ZHHA) in one currency (BIZH); TodayBalanceParser reads the reply.
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        Element root = OCBC_DC_Packer.createRoot();
        // Expects createRoot to already hold opReq with a ReqParam child; JDOM's getChild returns
        // null for a missing child, and the addChild calls would then fail.
        Element reqParam = root.getChild("opReq").getChild("ReqParam");
        JDomUtils.addChild(reqParam, "ZHHA", request.getAcnt().getAccNo());
        JDomUtils.addChild(reqParam, "BIZH", request.getBankCurrency());
        // Serializes in the request charset, the same one that configFactory declares in the
        // Content-Type header, so the body and its declared charset agree.
        return OCBC_DC_Packer.createMessageWithHead(JDomUtils.root2String(root, RequestContextUtils.getCharset()));
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        return TodayBalanceParser.parseTodayBalance(request, response);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The path comes from the business code, here /srv001_balanceQuery.
        factory.setUri("/" + getBizCode());
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "srv001_balanceQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_0", "ebg-aqap-banks-ocbc-dc");
    }
}

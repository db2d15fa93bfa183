/*
 * Queries current balances for several accounts in one round trip with the CebankQueryAllBalanceOp
 * operation. pack lists every account of the request under opReqSet and records their count in the
 * head. parse checks the return code and builds one BalanceInfo for each opResult element the bank
 * returns. match picks this class for non-collection accounts only when previous-day querying is
 * switched off in BankBusinessConfig, so it never reads hisBal and leaves the previous-day field
 * unset.
 */
package kd.ebg.aqap.banks.bjb.dc.service.balance;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {


    @Override
    public String pack(BankBalanceRequest request) {
        Element root = new Element("BCCBEBankData");
        Element head = PackerUtil.createRequestHead("CebankQueryAllBalanceOp", Sequence.genSequence());
        List<BankAcnt> acntList = request.getBankAcntList();
        // queryNum is computed from the same list that feeds the opRequest loop below, so the two
        // stay equal, e.g. three accounts give "3" and three opRequest elements.
        JDomUtils.addChild(head,"queryNum",String.valueOf(acntList.size()));

        Element param = JDomUtils.addChild(head, "ReqParam");
        Element reqSet = JDomUtils.addChild(param, "opReqSet");

        // Accounts are written in list order, with one opRequest holding only accountNo for each.
        acntList.forEach(acnt -> {
            Element opRequest = JDomUtils
                    .addChild(reqSet, "opRequest");
            JDomUtils.addChild(opRequest, "accountNo", acnt.getAccNo());
        });
        JDomUtils.addChild(root,head);

        return PackerUtil.joinRequest(root,"CebankQueryAllBalanceOp");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = ParserUtil.parserRep(root);
        // A return code other than "0" aborts the whole batch with an IllegalStateException, so no
        // balance for any account is returned.
        Preconditions.checkState("0".equalsIgnoreCase(bankResponse.getResponseCode()),
                String.format(ResManager.loadKDString("余额查询失败，银行返回码:[%1$s],错误信息：[%2$s]","TodayBalanceImpl_3",
                        "ebg-aqap-banks-bjb-dc"),bankResponse.getResponseCode(), bankResponse.getResponseMessage()));

        Element opReq = JDomUtils.getChildElementNotNull(root, "opRep");
        Element resultSet = JDomUtils.getChildElementNotNull(opReq, "opResultSet");
        // getChildren yields a raw list here, hence the Element casts below; an empty opResultSet
        // gives an empty response list, not an error.
        List result = resultSet.getChildren("opResult");

        List<BalanceInfo> balanceInfos = Lists.newArrayListWithCapacity(result.size());
        result.forEach(element -> {
            BankAcnt acnt = new BankAcnt();
            BalanceInfo balanceInfo = new BalanceInfo();
            // This reply uses the capitalised tags Balance, Acct and AcctName, unlike the
            // single-account replies, while acctCur stays lowercase.
            String balance = JDomUtils.getChildTextNotNull((Element)element, "Balance");
            // Account number and name come from the reply, not from the request, so results follow
            // the bank's order and are not matched back to the requested accounts.
            acnt.setAccNo(JDomUtils.getChildTextNotNull((Element)element, "Acct"));
            acnt.setAccName(JDomUtils.getChildTextNotNull((Element)element, "AcctName"));
            balance = balance.replaceAll(",", "");
            balanceInfo.setBankAcnt(acnt);
            balanceInfo.setBankCurrency(JDomUtils.getChildTextNotNull((Element)element, "acctCur"));
            balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, false));
            // Available balance mirrors the current balance text, because the reply is read for
            // one amount only.
            balanceInfo.setAvailableBalance(new BigDecimal(balance));
            // Each entry is stamped with the local clock at parse time.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            balanceInfos.add(balanceInfo);
        });

        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return "developerA";
    }

    @Override
    public String getBizCode() {
        return "CebankQueryAllBalanceOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量查询余额","TodayBalanceImpl_2",
                "ebg-aqap-banks-bjb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Session setup is the same LoginImpl call, with false, used by the other two balance
        // classes.
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Both negations must hold; collection accounts go to CollectAccNoTodayBalanceImpl, and
        // with the previous-day switch on, the rest go to LastDayBalanceImpl.
        return !BankBusinessConfig.isCollectAcnt(request.getAcnt().getAccNo())
                && !BankBusinessConfig.queryLastDayBalance();
    }
}

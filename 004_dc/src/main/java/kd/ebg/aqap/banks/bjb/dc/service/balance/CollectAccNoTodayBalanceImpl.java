/*
 * Queries the balance of one collection account: pack builds a single-account XML request, the
 * framework sends it over the session set up in configFactory, and parse turns the GB18030 reply
 * into one BalanceInfo. match sends here only accounts that BankBusinessConfig reports as
 * collection accounts, and the match methods of the other two balance classes both reject those
 * accounts. Unlike the plain balance queries, it reads current, available and previous-day
 * balances, plus account name and currency, from the reply.
 */
package kd.ebg.aqap.banks.bjb.dc.service.balance;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CollectAccNoTodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CollectAccNoTodayBalanceImpl.class);


    @Override
    public String pack(BankBalanceRequest request) {
        Element root = new Element("BCCBEBankData");
        // The same operation name goes into the request head and into joinRequest, and getBizCode
        // returns it as well, so all three must be changed together.
        String opName = "CebankQueryAvailableBalanceOp";
        Element head = PackerUtil.createRequestHead(opName, Sequence.genSequence());
        Element param = JDomUtils.addChild(head, "ReqParam");

        // Only the single account from getAcnt is sent, even though the other balance classes read
        // a list from the same request type.
        JDomUtils.addChild(param, "accountNo", request.getAcnt().getAccNo());

        JDomUtils.addChild(root, head);
        return PackerUtil.joinRequest(root,opName);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = ParserUtil.parserRep(root);
        // Any return code other than "0" stops parsing with an IllegalStateException carrying the
        // bank's code and message, so no partial balance is returned.
        Preconditions.checkState("0".equalsIgnoreCase(bankResponse.getResponseCode()),
                String.format(ResManager.loadKDString("余额查询失败，银行返回码:%1$s,错误信息:%2$s","CollectAccNoTodayBalanceImpl_0",
                        "ebg-aqap-banks-bjb-dc"),bankResponse.getResponseCode(), bankResponse.getResponseMessage()));

        Element opReq = JDomUtils.getChildElementNotNull(root, "opRep");
        Element element = JDomUtils.getChildElementNotNull(opReq, "opResult");
        BankAcnt acnt = new BankAcnt();
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        String balance = JDomUtils.getChildTextNotNull(element, "balance");
        String availableBalance = JDomUtils.getChildTextNotNull(element, "AvailableBalance");
        String hisBalance = JDomUtils.getChildTextNotNull(element, "hisBal"); //查询昨日记账余额
        // The values are logged as received, before commas are stripped.
        log.info("账号：{} 解析到的当日余额：{} 可用余额：{} 昨日余额：{}",request.getAcnt().getAccNo(),balance,availableBalance,hisBalance);
        acnt.setAccNo(request.getAcnt().getAccNo());
        acnt.setAccName(JDomUtils.getChildTextNotNull(element, "acctName"));

        // Thousands separators are removed before numeric conversion, e.g. "1,234.50" becomes
        // "1234.50"; new BigDecimal would throw NumberFormatException on the comma.
        balance = balance.replaceAll(",", "");
        availableBalance = availableBalance.replaceAll(",", "");
        hisBalance = hisBalance.replaceAll(",", "");
        balanceInfo.setBankAcnt(acnt);
        balanceInfo.setBankCurrency(JDomUtils.getChildTextNotNull(element, "acctCur"));
        // Current balance goes through BigDecimalHelper, while the other two amounts use new
        // BigDecimal directly and are skipped when their text is empty, which leaves those fields
        // unset.
        balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, false));
        if(StringUtils.isNotEmpty(availableBalance)){
            balanceInfo.setAvailableBalance(new BigDecimal(availableBalance));
        }
        // The timestamp is the local clock at parse time, not a time sent by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        if(StringUtils.isNotEmpty(hisBalance)){
            balanceInfo.setLastDayAvlBalance(new BigDecimal(hisBalance));
        }
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return "developerA";
    }

    @Override
    public String getBizCode() {
        return "CebankQueryAvailableBalanceOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询余额","CollectAccNoTodayBalanceImpl_1",
                "ebg-aqap-banks-bjb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Session handling is delegated to the LoginImpl singleton with the same false flag used
        // by the other two balance queries.
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Routing depends only on the account number from getAcnt.
        return BankBusinessConfig.isCollectAcnt(request.getAcnt().getAccNo());
    }

}

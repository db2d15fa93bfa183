/*
 * Queries one account's balance with the CebankQueryBalanceOp operation and keeps the previous-day
 * balance that the reply carries. pack sends the first account of the request list. parse checks
 * the return code, reads balance, hisBal and currency from opRep/opResult, and returns a single
 * BalanceInfo attached to the request's own BankAcnt object. match selects this class only when
 * BankBusinessConfig switches previous-day querying on and the account is not a collection
 * account, which makes it the counterpart of TodayBalanceImpl under the same switch.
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
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LastDayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element root = new Element("BCCBEBankData");
        Element head = PackerUtil.createRequestHead("CebankQueryBalanceOp", Sequence.genSequence());
        List<BankAcnt> acntList = bankBalanceRequest.getBankAcntList();

        Element param = JDomUtils.addChild(head, "ReqParam");

        // Only the first account is sent: an empty account list makes get(0) throw
        // IndexOutOfBoundsException, and any further accounts are ignored.
        JDomUtils.addChild(param, "accountNo", acntList.get(0).getAccNo());

        JDomUtils.addChild(root, head);
        return PackerUtil.joinRequest(root,"CebankQueryBalanceOp");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = ParserUtil.parserRep(root);
        // A return code other than "0" stops parsing with an IllegalStateException that quotes the
        // bank's code and message.
        Preconditions.checkState("0".equalsIgnoreCase(bankResponse.getResponseCode()),
                String.format(ResManager.loadKDString("余额查询失败，银行返回码:%1$s,错误信息:%2$s","LastDayBalanceImpl_1",
                        "ebg-aqap-banks-bjb-dc"),bankResponse.getResponseCode(), bankResponse.getResponseMessage()));

        Element opReq = JDomUtils.getChildElementNotNull(root, "opRep");
        Element element = JDomUtils.getChildElementNotNull(opReq, "opResult");

        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        String balance = JDomUtils.getChildTextNotNull(element, "balance");
        String hisBalance = JDomUtils.getChildTextNotNull(element, "hisBal");

        // The request's own account object is reused, so the account name is not taken from the
        // reply, unlike in the collection-account query.
        BankAcnt bankAcnt = request.getBankAcntList().get(0);

        balanceInfo.setBankAcnt(bankAcnt);
        balanceInfo.setBankCurrency(JDomUtils.getChildTextNotNull(element, "acctCur"));
        // An empty balance is rejected here, before comma stripping and conversion, with an
        // EBServiceException instead of being left unset.
        if(StringUtils.isEmpty(balance)){
            throw new EBServiceException(ResManager.loadKDString("银行返回当前余额为空","LastDayBalanceImpl_0",
                    "ebg-aqap-banks-bjb-dc"));
        }
        balance = balance.replaceAll(",", "");
        balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, false));
        // Available balance is set to the same value as current balance, because this reply is
        // read only for balance and hisBal.
        balanceInfo.setAvailableBalance(new BigDecimal(balance));
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // Previous-day balance is optional: empty text leaves the field unset, and otherwise
        // commas are removed first, e.g. "9,800.00" becomes 9800.00.
        if(StringUtils.isNotEmpty(hisBalance)){
            hisBalance = hisBalance.replaceAll(",", "");
            balanceInfo.setLastDayAvlBalance(new BigDecimal(hisBalance));
        }
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return "developerB";
    }

    @Override
    public String getBizCode() {
        return "CebankQueryBalanceOp";
    }

    @Override
    public String getBizDesc() {
        // Returns null where the other two balance classes return a localized description.
        return null;
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // Both conditions must hold; with the switch off, non-collection accounts go to
        // TodayBalanceImpl instead.
        return BankBusinessConfig.queryLastDayBalance()
                && !BankBusinessConfig.isCollectAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

}

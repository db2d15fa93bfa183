/*
 * Queries one account's current balance. pack builds a DealQueryCurBal XML request on the head
 * from Packer, doBiz sends it through Packer.getMessage, and parse turns the reply into a single
 * BalanceInfo. The request and the response both use the charset from the request context. Any
 * failure, including a bank code that is not a success, surfaces from doBiz as one service
 * exception.
 */
package kd.ebg.aqap.banks.nyb.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.util.Packer;
import kd.ebg.aqap.banks.nyb.dc.service.util.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    @Override
    public String pack(BankBalanceRequest request) {
        String accNo = request.getAcnt().getAccNo();
        // Each call builds a new head with its own sequence, and the body element inside that head
        // receives the account entity.
        Element root = Packer.buildHead(Sequence.gen18Sequence(), "DealQueryCurBal");
        Element body = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.addChild(body, "entity");
        JDomUtils.addChild(entity, "accountCode", accNo);
        // The account sequence number is always sent as 0.
        JDomUtils.addChild(entity, "acct_seqno","0");
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Any response code other than 000000 is treated as a failure and reported with the bank's
        // code and message.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。","TodayBalanceImpl_4","ebg-aqap-banks-nyb-dc",new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        Element body = JDomUtils.getChildElement(root, "body");
        // Only the first entity under body is read, so the result always holds exactly one
        // balance.
        Element record = JDomUtils.getChildElement(body, "entity");
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankCurrency(record.getChildText("currencyCode"));
        balanceInfo.setBankAcnt(request.getAcnt());
        // The balance is stamped with the local clock at parse time, not with a time taken from
        // the reply.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // remainMoney becomes the current balance and usableMoney the available balance, and both
        // are converted by the inherited setters.
        setCurrentBalance(balanceInfo, record.getChildText("remainMoney"));
        setAvailableBalance(balanceInfo, record.getChildText("usableMoney"));
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DEAL0006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户当前余额查询","TodayBalanceImpl_2","ebg-aqap-banks-nyb-dc",new Object[0]);
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        try {
            String requestStr = pack(request);
            String responseStr = Packer.getMessage(requestStr);
            return parse(request, responseStr);
        }catch (Exception e){
            // Every exception is rewrapped here, including the service exception thrown by parse,
            // so a bank error message appears nested inside this generic one.
            String errorMsg = String.format(ResManager.loadKDString("查询余额出现异常:%s。","TodayBalanceImpl_3","ebg-aqap-banks-nyb-dc",new Object[0]),e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg,e);
        }
    }
}

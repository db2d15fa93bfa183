/*
 * Runs the current-balance query for one account. pack wraps the account number in a QueryCurBal
 * envelope. parse checks the header code first, then turns each list entry of the response body
 * into a BalanceInfo for the requested account. Both directions use the charset from the request
 * context.
 */
package kd.ebg.aqap.banks.tfyh.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tfyh.dc.services.Packer;
import kd.ebg.aqap.banks.tfyh.dc.services.Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // A fresh sequence number is generated for each request and sent as the header serialId.
        Element request = Packer.buildTranHead("QueryCurBal", Sequence.genSequence());
        Element body = request.getChild("body");
        Element list = JDomUtils.addChild(body, "list");
        JDomUtils.addChild(list, "accountCode", bankBalanceRequest.getAcnt().getAccNo());
        return JDomUtils.root2String(request, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Only an empty header retCode counts as success here. Any other value, "0" included,
        // aborts the query with a service exception that logs and carries the code and message.
        if (!StringUtils.isEmpty(bankResponse.getResponseCode())) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%1$s，异常信息：%2$s。", "BalanceImpl_4", "ebg-aqap-banks-tfyh-dc", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
        Element resBody = JDomUtils.getChildElement(root, "body");
        // Each list element becomes one BalanceInfo tied to the requested account. A body with no
        // list elements gives a response with no balances.
        List<Element> list = resBody.getChildren("list");
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);

        for (int i = 0; i < list.size(); i++) {
            Element record = list.get(i);
            BalanceInfo balanceInfo = new BalanceInfo();
            String returnCode = record.getChildTextTrim("retCode");
            String returnMsg = record.getChildTextTrim("retMsg");
            balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
            // Each record carries its own trimmed retCode, and only the value "1" fails. A failing
            // record throws, which also discards records already built.
            if ("1".equals(returnCode)) {
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(returnCode, returnMsg));
            }
            String currency = record.getChildText("currencyCode");
            // The inherited helper receives both the currency requested and the currency code the
            // bank returned.
            setBankCurrency(balanceInfo, bankBalanceRequest.getBankCurrency(), currency);
            // The balance time is the local clock at parse time, not a time taken from the
            // response.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());

            String balance = record.getChildText("remainMoney");
            // remainMoney becomes the current balance, and usableMoney below becomes the available
            // balance.
            setCurrentBalance(balanceInfo, balance);
            String availBalance = record.getChildText("usableMoney");
            // 可用余额
            setAvailableBalance(balanceInfo, availBalance);
            balanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balanceInfos);

    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Same trade code that pack writes into the request header.
        return "QueryCurBal";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账号余额查询", "BalanceImpl_3", "ebg-aqap-banks-tfyh-dc", new Object[0]);
    }

}

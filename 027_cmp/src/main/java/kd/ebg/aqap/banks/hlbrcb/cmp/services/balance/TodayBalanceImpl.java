/*
 * Performs the bank's current-balance query under transaction code 100002. pack builds the request
 * message carrying the account number and currency, and the framework sends it. parse then reads
 * the reply's Head status and Body fields into one BalanceInfo. Both steps read and write XML with
 * the charset from RequestContextUtils, so the request and the reply use the same encoding.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.utils.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {

        BankAcnt acnt = bankBalanceRequest.getAcnt();

        // The root is built with the same code that getBizCode returns, 100002.
        Element root = Packer.createRoot("100002");

        //body
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcctNo", acnt.getAccNo());
        JDomUtils.addChild(body, "Currency", bankBalanceRequest.getBankCurrency());

        // The message is written without indentation or line separators.
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {

        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = root.getChild("Head");
        // The status code and message are read from Head before Body is touched, so a failed reply
        // never reaches the balance parsing.
        String respCode = head.getChildTextTrim("RspCode");
        String respInfo = head.getChildTextTrim("RspMsg");
        // Only 000000, compared case-insensitively, counts as success; any other code raises a
        // service exception carrying both the code and the message.
        if (!"000000".equalsIgnoreCase(respCode))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额失败，银行返回状态码:%1$s，错误信息:%2$s。","TodayBalanceImpl_1","ebg-aqap-banks-hlbrcb-cmp",new Object[0]),respCode, respInfo));

        Element body = root.getChild("Body");
        String accNo=body.getChildTextTrim("AcctNo");
        String currency = body.getChildTextTrim("Currency");
        String balanceStr = body.getChildTextTrim("Balance");
        String availableBalanceStr  = body.getChildTextTrim("AvailBal");

        BalanceInfo balance = new BalanceInfo();;
        // Both the current balance and the available balance are taken from the reply text.
        setCurrentBalance(balance, balanceStr.trim());
        setAvailableBalance(balance,  availableBalanceStr.trim());
        logger.info("解析到返回的'币种'为" + currency);
        // The bank reports renminbi as 01, so 01 is rewritten to CNY; any other code, such as USD,
        // passes through unchanged.
        if ("01".equals(currency)) {
            currency = "CNY";
            logger.info("在插件中特殊处理将'币种'转换为" + currency);
        }
        // The account is matched by the AcctNo returned in the reply against the accounts listed
        // in the request.
        setBankAcnt(balance, bankBalanceRequest.getBankAcntList(), accNo);
        setBankCurrency(balance, currency);
        // The balance time is the local clock at parse time; the reply carries no timestamp.
        setBalanceDateTime(balance, LocalDateTime.now());

        // Each reply yields one account balance, wrapped in a single-element list.
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "100002";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}

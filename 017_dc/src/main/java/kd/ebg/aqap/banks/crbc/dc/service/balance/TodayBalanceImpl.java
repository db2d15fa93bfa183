/*
 * Fetches the current balances of one account. pack sends the account, the currency and an empty
 * ACC_TYPE under the TODAY_BALANCE code. parse reads every STRUCT of the reply but keeps only
 * those whose ACC_NO equals the requested account. Each kept record maps the ledger, available,
 * last-day and pledged amounts onto a BalanceInfo stamped with the local time of parsing. It
 * shares its URI with HistoryBalanceImpl, and getBizCode matches the code used in pack.
 */
package kd.ebg.aqap.banks.crbc.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    /**
     * The logger is used only to note records that are skipped because they belong to another
     * account.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);


    @Override
    public String pack(BankBalanceRequest request) {
        Element body = new Element("BODY");

        JDomUtils.addChild(body, "ACCT_NO", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CCY", request.getBankCurrency());
        JDomUtils.addChild(body, "ACC_TYPE", "");

        String requestStr = CommonUtil.getPackerData(Constants.TODAY_BALANCE, body);

        return requestStr;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String res) {
        Element element = CommonUtil.resSuccessCheck(res);
        Element body = element.getChild("BODY");
        Element array = body.getChild("ARRAY");
        // BODY and ARRAY are read outside the per-record try, so a reply missing either makes
        // parse throw instead of returning error records.
        List<Element> list = array.getChildren("STRUCT");

        ArrayList<BalanceInfo> balanceInfoList = new ArrayList<>(1);
        for (Element balanceElement : list) {
            BalanceInfo balanceInfo = new BalanceInfo();
            try {
                // 判断是否是请求的账号
                String accNo = balanceElement.getChildText("ACC_NO");
                // If ACC_NO is missing, getChildText returns null and equals is false, so the
                // record is skipped; a null requested account number throws instead and ends up as
                // an error record.
                if (!bankBalanceRequest.getAcnt().getAccNo().equals(accNo)) {
                    logger.info("银行返回的账户不是查询的账户，不取余额");
                    // The continue skips the adding of the record below, so the response may hold
                    // fewer balances than the reply's STRUCTs, or none at all.
                    continue;
                }
                String balance = balanceElement.getChildText("LEDGER_BAL");//账面余额
                String availBal = balanceElement.getChildText("AVAIL_BAL");//可用余额
                String freezeAmt = balanceElement.getChildText("PLEDGED_AMT");//质押金额
                String lastDayBal = balanceElement.getChildText("LASTDAY_BAL");//上日余额
                // The ledger balance is converted with the flag false, while the available,
                // last-day and pledged amounts use true.
                balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, false));
                balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimalForBalance(availBal, true));
                balanceInfo.setLastDayAvlBalance(BigDecimalHelper.str2BigDecimalForBalance(lastDayBal, true));
                // The pledged amount from the bank is stored as the freeze balance.
                balanceInfo.setFreezeBalance(BigDecimalHelper.str2BigDecimalForBalance(freezeAmt, true));
                // The bank currency the request was packed with, as in HistoryBalanceImpl.
                balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
                // The reply carries no balance time, so the local clock at parse time is used.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
            } catch (Exception e) {
                // On failure the record carries only the error message and, from the line below,
                // the account; unlike HistoryBalanceImpl, no currency is set on this path.
                balanceInfo.setError(e.getMessage());
            }
            // This line runs after both a successful parse and a caught failure, so every added
            // record has the requested account.
            balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
            balanceInfoList.add(balanceInfo);
        }
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        ebBankBalanceResponse.setBalances(balanceInfoList);
        return ebBankBalanceResponse;
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }


    @Override
    public String getBizCode() {
        // This must stay the same constant as the one passed to CommonUtil.getPackerData in pack.
        return Constants.TODAY_BALANCE;

    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("今日余额", "TodayBalanceImpl_1", "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/presystem/access");
    }

}

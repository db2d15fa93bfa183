/*
 * Queries an account's balances over a date range. pack builds a BODY from the account, currency
 * and start and end dates and hands it to CommonUtil.getPackerData under the HIS_BALANCE code.
 * parse turns each STRUCT of the reply into one BalanceInfo. getBizCode returns the same
 * HIS_BALANCE constant used in pack. configFactory points the connection at the same path that
 * TodayBalanceImpl uses.
 */
package kd.ebg.aqap.banks.crbc.dc.service.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    EBGLogger logger = EBGLogger.getInstance().getLogger(HistoryBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        Element body = new Element("BODY");

        JDomUtils.addChild(body, "ACCT_NO", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CCY", request.getBankCurrency());
        // Both range ends go out as yyyyMMdd, so only the date part of the request reaches the
        // bank.
        JDomUtils.addChild(body, "FROM_DATE", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "TO_DATE", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // ACC_TYPE is always sent as an empty element.
        JDomUtils.addChild(body, "ACC_TYPE", "");

        String requestStr = CommonUtil.getPackerData(Constants.HIS_BALANCE, body);

        return requestStr;

    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String res) {
        Element element = CommonUtil.resSuccessCheck(res);
        // These lookups sit outside the per-record try, so a reply without BODY or ARRAY makes
        // parse throw instead of recording an error on a BalanceInfo.
        Element body = element.getChild("BODY");
        Element array = body.getChild("ARRAY");
        List<Element> list = array.getChildren("STRUCT");

        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        // Each STRUCT yields exactly one BalanceInfo, a failed one included, so an ARRAY with no
        // STRUCT gives an empty balance list.
        for (Element struct : list) {
            BalanceInfo balanceInfo = new BalanceInfo();
            try {
                String balDate = struct.getChildText("BAL_DATE");
                String currentBal = struct.getChildText("LEDGER_BAL");//账面余额
                setCurrentBalance(balanceInfo, currentBal);
                // BAL_DATE carries only a date, so six zeros are appended for hours, minutes and
                // seconds before the string is parsed as a date-time.
                LocalDateTime localDateTime = LocalDateUtil.parseDateTime(balDate + "000000");
                setBalanceDateTime(balanceInfo, localDateTime);
                balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
                balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());

            } catch (Exception e) {
                // The account and currency are set again here because the exception may be thrown
                // before the lines that set them in the try.
                balanceInfo.setError(e.getMessage());
                balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
                balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
            }
            balanceInfos.add(balanceInfo);
        }
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
    }


    @Override
    public LocalDate limitDate() {
        // Returns null instead of a date, so this class supplies no limit date.
        return null;
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }


    @Override
    public String getBizCode() {
        return Constants.HIS_BALANCE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HistoryBalanceImpl_2", "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Both balance services post to this one path, and they differ only in the body and code
        // handed to CommonUtil.getPackerData.
        factory.setUri("/presystem/access");
    }
}

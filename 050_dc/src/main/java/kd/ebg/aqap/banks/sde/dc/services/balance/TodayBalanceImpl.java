/*
 * Builds the current-day balance query (transaction code B2EActBalQry) for one account and
 * currency, and turns the bank's XML reply into one balance record. pack writes a GBK-encoded XML
 * body with the account number, currency and the userPassword bank parameter. configFactory sets
 * the XML content type and an /eweb/B2EActBalQry.do path that carries the same password and
 * SIGDATA=1. parse first checks the reply's header code, then scans the Body/List/Map entries for
 * the first one that both succeeded and names the requested account. A failing header, an empty
 * entry list or no matching entry each end in a service exception.
 */
package kd.ebg.aqap.banks.sde.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.utils.SDEPackerUtils;
import kd.ebg.aqap.banks.sde.dc.utils.SDEParserUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // The request sequence ID from the request header goes into the message head with the
        // transaction code, which must stay the same as getBizCode.
        Element root = SDEPackerUtils.createRootWithHead(bankBalanceRequest.getHeader().getRequestSeqID(), "B2EActBalQry");
        Element body = JDomUtils.addChild(root, "Body");
        Element list = JDomUtils.addChild(body, "List");
        Element map = JDomUtils.addChild(list, "Map");
        JDomUtils.addChild(map, "AcNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(map, "Currency", bankBalanceRequest.getBankCurrency());
        JDomUtils.addChild(map, "TrsPassword", RequestContextUtils.getParameter().getBankParameter("userPassword"));
        return JDomUtils.root2String(root, "GBK");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String bankResponse) {
        Element root = SDEParserUtils.parseRspToRoot(bankResponse);
        BankResponse response = SDEParserUtils.parseResponse(root);
        String responseCode = response.getResponseCode();
        // Header-level result: any code other than "000000" aborts here before the body is read,
        // and the error text carries the bank's code and message.
        if (!"000000".equals(responseCode)) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败,银行返回码:%1$s,错误信息:%2$s",
                    "TodayBalanceImpl_12", "ebg-aqap-banks-sde-dc"), response.getResponseCode(), response.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element eleBody = JDomUtils.getChildElementNotNull(root, "Body");
        Element eleList = JDomUtils.getChildElement(eleBody, "List");
        // Each Map is one account's result; with no Map entries nothing can be matched, so this is
        // reported as bad bank data.
        List<Element> mapLst = eleList.getChildren("Map");
        if (mapLst == null || mapLst.size() == 0) {
            String errorMsg = ResManager.loadKDString("银行返回数据有误。返回报文中缺少<Message/BodyList/Map>节点，请联系银行。",
                    "TodayBalanceImpl_2", "ebg-aqap-banks-sde-dc");
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        String returnCode;
        String accNo;
        String currCode;
        String curBalance;
        String avlbBalance;
        // One BalanceInfo is filled at most once; its bank account stays null until a matching
        // entry is found, and the check after the loop relies on that.
        BalanceInfo balanceInfo = new BalanceInfo();
        Element eleMap;
        for (int i = 0; i < mapLst.size(); i++) {
            eleMap = mapLst.get(i);
            returnCode = JDomUtils.getChildTextNotNull(eleMap, "ReturnCode", ResManager.loadKDString("响应码", "TodayBalanceImpl_3", "ebg-aqap-banks-sde-dc"));
            // ReturnMsg is fetched but its value is not kept; all fields are read before the
            // filters below, so every entry up to the match passes through these reads.
            JDomUtils.getChildTextNotNull(eleMap, "ReturnMsg", ResManager.loadKDString("响应消息", "TodayBalanceImpl_4", "ebg-aqap-banks-sde-dc"));
            accNo = JDomUtils.getChildTextNotNull(eleMap, "AcNo", ResManager.loadKDString("帐号", "TodayBalanceImpl_5", "ebg-aqap-banks-sde-dc"));
            currCode = JDomUtils.getChildTextNotNull(eleMap, "Currency", ResManager.loadKDString("币种代码", "TodayBalanceImpl_6", "ebg-aqap-banks-sde-dc"));
            curBalance = JDomUtils.getChildTextNotNull(eleMap, "Balance", ResManager.loadKDString("帐户余额", "TodayBalanceImpl_7", "ebg-aqap-banks-sde-dc"));
            avlbBalance = JDomUtils.getChildTextNotNull(eleMap, "AvailBal", ResManager.loadKDString("可用余额", "TodayBalanceImpl_8", "ebg-aqap-banks-sde-dc"));

            // Entries with a failed per-entry code or another account number are skipped, and the
            // loop breaks at the first match; for example Map 1 with ReturnCode 000001 is skipped
            // and Map 2 with 000000 and the requested account is used.
            if (!"000000".equals(returnCode)) {
                continue;
            }
            if (!bankBalanceRequest.getAcnt().getAccNo().equals(accNo)) {
                continue;
            }

            balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
            balanceInfo.setBankCurrency(currCode);
            // The balance time is the local clock at parse time, not a value from the bank.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            // Both balances are passed as the bank's text to the inherited setters.
            this.setCurrentBalance(balanceInfo, curBalance);
            this.setAvailableBalance(balanceInfo, avlbBalance);
            break;
        }

        // A null bank account means no entry passed both filters.
        if (null != balanceInfo.getBankAcnt()) {
            EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
            ebBankBalanceResponse.setBalances(Lists.newArrayList(balanceInfo));
            return ebBankBalanceResponse;
        } else {
            String errorMsg = String.format(ResManager.loadKDString("银行返回数据有误。未正确返回账号[%1$s,%2$s]的余额信息，请联系银行。",
                    "TodayBalanceImpl_13", "ebg-aqap-banks-sde-dc"), bankBalanceRequest.getAcnt().getAccName(),
                    bankBalanceRequest.getAcnt().getAccNo());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "TodayBalanceImpl_11", "ebg-aqap-banks-sde-dc");
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setHttpHeader("Content-Type", "application/xml");
        // 请求地址: /eweb/交易码.do?userPassword=密码&SIGDATA=1
        StringBuilder uri = new StringBuilder();
        // The transaction code in the path is written out literally and must match getBizCode.
        uri.append("/eweb/").append("B2EActBalQry").append(".do?");
        uri.append("userPassword=").append(RequestContextUtils.getBankParameterValue("userPassword"));
        uri.append("&SIGDATA=1");
        connectionFactory.setUri(uri.toString());
    }
}

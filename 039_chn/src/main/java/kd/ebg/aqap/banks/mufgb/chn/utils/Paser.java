/*
 * Turns the bank's SOAP reply to a balance query into BalanceInfo records. parseH2H finds the
 * inner h2h document by position in the envelope, Base64-decodes its responseXML text and parses
 * it. paserBalance then reads the respInfo header and the resp section. It rejects the reply
 * unless acceptFlag is "1", and it returns one blank record when statusFlag is "-1". Otherwise it
 * checks that the echoed account number matches the request and builds one record per row. A row
 * whose currency differs from the requested one is still added, but it carries an error instead of
 * amounts.
 */
package kd.ebg.aqap.banks.mufgb.chn.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Paser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Paser.class);

    public static List<BalanceInfo> paserBalance(BankBalanceRequest bankBalanceRequest, String rspStr) {
        Element root = parseH2H(rspStr);
        Element head = root.getChild("respInfo");
        String respCode = head.getChildTextTrim("respCode");
        String respMsg = head.getChildTextTrim("respMsg");
        String acceptFlag = head.getChildTextTrim("acceptFlag");
        // A missing acceptFlag gives null, which also fails this test, so the service exception
        // reports respCode and respMsg.
        if (!"1".equalsIgnoreCase(acceptFlag)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询余额异常，银行返回错误码:%1$s，错误信息:%2$s", "Paser_0", "ebg-aqap-banks-mufgb-chn"),
                            respCode, respMsg));
        }
        List<BalanceInfo> balances = new ArrayList<>(1);
        Element resp = root.getChild("resp");
        String statusFlag = resp.getChild("statusFlag").getTextTrim();
        // The returned record has no account, currency or amounts set, and the account check below
        // is skipped.
        if ("-1".equalsIgnoreCase(statusFlag)) {
            BalanceInfo balanceInfo = new BalanceInfo();
            balances.add(balanceInfo);
            return balances;
        }

        // The text is not trimmed and is compared with the requested account ignoring case.
        String acctNo = resp.getChildText("accNo");
        if (!bankBalanceRequest.getAcnt().getAccNo().equalsIgnoreCase(acctNo)) {
            throw EBExceiptionUtil.serviceException(String
                    .format(ResManager.loadKDString("银行返回账号%1$s与请求账号%2$s不一致", "Paser_1", "ebg-aqap-banks-mufgb-chn"), acctNo,
                            bankBalanceRequest.getAcnt().getAccNo()));
        }
        // With no row elements the result is an empty list.
        List<Element> rows = resp.getChildren("row");
        for (Element row : rows) {
            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());

            String currCode = row.getChildTextTrim("currCode");
            // For example, a request in CNY and a row in USD give a record with the account and an
            // error message, but no currency, amounts or time.
            if (!bankBalanceRequest.getBankCurrency().equalsIgnoreCase(currCode)) {
                balanceInfo.setError(String.format(
                        ResManager.loadKDString("银行返回余额币种%1$s与查询币种%2$s不一致，忽略该条记录。", "Paser_2", "ebg-aqap-banks-mufgb-chn"),
                        currCode, bankBalanceRequest.getBankCurrency()));
            } else {
                balanceInfo.setBankCurrency(currCode);
                String balance = row.getChildTextTrim("balance");
                // An empty balance sets an error, but initBalance, availablBalance and balanceTime
                // are still read into the same record. Non-numeric text makes the BigDecimal
                // constructor throw NumberFormatException.
                if (StringUtils.isNotEmpty(balance)) {
                    balanceInfo.setCurrentBalance(new BigDecimal(balance));
                } else {
                    balanceInfo.setError(String
                            .format(ResManager.loadKDString("银行返回的当前余额为空。", "Paser_3", "ebg-aqap-banks-mufgb-chn"),
                                    currCode, bankBalanceRequest.getBankCurrency()));
                }
                String initBalance = row.getChildTextTrim("initBalance");
                if (StringUtils.isNotEmpty(initBalance)) {
                    // initBalance is stored as the last day's available balance.
                    balanceInfo.setLastDayAvlBalance(new BigDecimal(initBalance));
                }
                String availablBalance = row.getChildTextTrim("availablBalance");
                if (StringUtils.isNotEmpty(availablBalance)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(availablBalance));
                }
                // balanceTime must be an ISO local date-time such as 2020-01-31T10:15:30,
                // otherwise DateTimeParseException propagates out of the method.
                balanceInfo.setBalanceDateTime(LocalDateTime.parse(row.getChildTextTrim("balanceTime")));
            }
            balances.add(balanceInfo);
        }
        return balances;
    }

    public static Element parseH2H(String response) {
        Element xmlroot = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        // Lookup is positional: the first child of the envelope root, then that element's first
        // child. An element placed before the body would be read in its place.
        Element Body = xmlroot.getChildren().get(0);
        Element invokeResponse = Body.getChildren().get(0);
        String responseXML = invokeResponse.getChildText("responseXML");
        // The decoded bytes are read in the request charset, the one the request was encoded in.
        String postBaseString = new String(java.util.Base64.getDecoder().decode(responseXML), java.nio.charset.Charset.forName(RequestContextUtils.getCharset()));
        logger.info("base64解码后响应报文:" + postBaseString);
        // The decoded text is parsed as the inner h2h document that paserBalance reads.
        return JDomUtils.string2Root(postBaseString, RequestContextUtils.getCharset());
    }

}

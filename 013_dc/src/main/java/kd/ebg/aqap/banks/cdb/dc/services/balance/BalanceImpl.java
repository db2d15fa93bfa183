/*
 * Queries the bank's instant (real-time) balance for one account. pack builds an XML request for
 * transaction STTQ0101 on the common header from TCommon. parse reads the bank's XML reply and
 * checks the status code. It then confirms that the reply is for the same account and returns a
 * single BalanceInfo. Both methods use the request-context charset, so the request is written and
 * the reply is read with the same encoding.
 */
package kd.ebg.aqap.banks.cdb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 即时账户余额查询
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    /**
     * Sends plain text to the URL that TCommon resolves for the "unsign" key and declares UTF-8 as
     * the accepted charset; HisBalanceImpl configures its factory the same way.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt acnt = bankBalanceRequest.getAcnt();

        // The transaction code picks the instant-balance service; the same header builder is given
        // STTQ0103 for history queries.
        String trCode = "STTQ0101";
        // 获取公共的请求报文
        Element packet = TCommon.createCommonHead(trCode);
        // 获取Data节点
        Element data = packet.getChild("Data");

        // 生成业务数据
        Element req = JDomUtils.addChild(data, "Req");
        String accNo = acnt.getAccNo();
        JDomUtils.addChild(req, "BASE_ACCT_NO", accNo);// 账号
        // The account type comes from the account number through BankBusinessConfig, so it depends
        // on the account alone and not on any field of the request.
        JDomUtils.addChild(req, "ACCT_TYPE", BankBusinessConfig.getAcnoType(accNo));
        JDomUtils.addChild(req, "CCY", bankBalanceRequest.getBankCurrency());//账户币种

        // CERTIFICATE_NO is always sent as an empty element.
        JDomUtils.addChild(req, "CERTIFICATE_NO", "");
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(packet, encoding);
        return xmlMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element packet = JDomUtils.string2Root(responseStr, encoding);
        Element data = packet.getChild("Data");
        Element pub = data.getChild("Pub");

        BankResponse response = TCommon.parseBankResponse(pub);
        // Any status other than "000000" is treated as a failure, and the bank's code and message
        // are put into the thrown exception text.
        if (!"000000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，原因：%1$s，%2$s。",
                    "BalanceImpl_0", "ebg-aqap-banks-cdb-dc"), response.getResponseCode(), response.getResponseMessage()));
        }
        Element res = data.getChild("Res");
        // getChild reads only the first ACCT_ARRAY, so if the bank returns more than one entry,
        // the others are ignored.
        Element acctArray = res.getChild("ACCT_ARRAY");
        String currentBalance = acctArray.getChildTextTrim("LEDGER_BAL");
        String availBalance = acctArray.getChildTextTrim("AVAILABLE_BAL");

        BankAcnt acnt = bankBalanceRequest.getAcnt();
        // 判断上送查询的账号与返回结果中的账号是否一致
        String acno = acnt.getAccNo();// 请求查询的
        String returnAcno = acctArray.getChildTextTrim("BASE_ACCT_NO");//返回的
        // Rejects a reply that belongs to a different account than the one queried. The comparison
        // ignores case. The mismatch is logged before the exception is thrown.
        if (!returnAcno.equalsIgnoreCase(acno)) {
            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，请求查询的账户（%1$s）和返回结果的账户（%2$s）不一致。", "BalanceImpl_1", "ebg-aqap-banks-cdb-dc"), acno,
                    returnAcno);
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(acnt);//账户信息
        balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());//币种信息
        // The balance time is this machine's clock at parse time, because no time field from the
        // reply is read.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());//余额时间

        // A missing or empty amount leaves that balance unset instead of setting it to zero; text
        // that is not numeric makes new BigDecimal throw NumberFormatException.
        if (!StringUtils.isEmpty(currentBalance)) {
            balanceInfo.setCurrentBalance(new BigDecimal(currentBalance));//余额
        }
        if (!StringUtils.isEmpty(availBalance)) {
            balanceInfo.setAvailableBalance(new BigDecimal(availBalance));//可用余额
        }
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_2", "ebg-aqap-banks-cdb-dc");
    }

    @Override
    public String getBizCode() {
        // Returns null here, while HisBalanceImpl returns an empty string for the same method.
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_2", "ebg-aqap-banks-cdb-dc");
    }
}

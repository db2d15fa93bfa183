/*
 * Queries one account's balance from the bank. pack takes the session token from
 * LoginAccessManager and builds the header through Packer, using getBizCode as TranId. It adds a
 * Body with account number, account type and currency, signs the serialized XML with SmUtil,
 * encrypts the signed text and prefixes the bank certificate parameter. parse reverses this:
 * decrypt, verify the signature, check the result code, then map the body into a single
 * BalanceInfo.
 */
package kd.ebg.aqap.banks.srcb.dc.services.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.srcb.dc.services.Packer;
import kd.ebg.aqap.banks.srcb.dc.services.Parser;
import kd.ebg.aqap.banks.srcb.dc.services.login.LoginAccess;
import kd.ebg.aqap.banks.srcb.dc.services.login.LoginAccessManager;
import kd.ebg.aqap.banks.srcb.dc.services.utils.DecryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.EncryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.SmUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtils;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {

        LoginAccess loginAccess = LoginAccessManager.searchLock();

        // header
        Element root = Packer.packHeader(getBizCode(), loginAccess.getToken());
        Element envelope = root.getChild("Envelope");

        // body
        Element body = JDomUtils.addChild(envelope, "Body");
        JDomUtils.addChild(body, "AcctNo", bankBalanceRequest.getAcnt().getAccNo());
        // The account type comes from per-account configuration. A value of "fixed" in any letter
        // case gives AcctType 30; anything else, including no setting at all, gives 20.
        String accNoType = BankBusinessConfig.getAccNoType(bankBalanceRequest.getAcnt().getAccNo());
        boolean isFixedAccNo = false;
        if ("fixed".equalsIgnoreCase(accNoType)) {
            isFixedAccNo = true;
        }
        JDomUtils.addChild(body, "AcctType", isFixedAccNo ? "30" : "20");
        JDomUtils.addChild(body, "Currency", bankBalanceRequest.getBankCurrency());

        String request = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        // Signing is done on the plain XML before encryption, so the logged text is the signed
        // message, and the bank receives only the encrypted form.
        String sign = SmUtil.sign(request);
        logger.info("加密前报文:{}", sign);
        String encry = EncryUtil.encry(sign);
        //银行用户证书编号
        return RequestContextUtils.getBankParameterValue("BankCertId") + encry;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String response) {
        // 响应报文解析之后,就是加密之前的报文了
        boolean unitTest = EBContext.getContext().isUnitTest();
        String decry = "";
        // In unit-test mode the stored test data is taken as already decrypted text, so decryption
        // and signature checking are both skipped.
        if (unitTest) {
            decry = EBContext.getContext().getUnitTestData();
        } else {
            decry = DecryUtil.decry(response);
            boolean verify = SmUtil.verify(decry);
            if (!verify) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("深圳农商行查询余额响应报文验签失败。",
                                "BalanceImpl_0", "ebg-aqap-banks-srcb-dc"));
            }
        }
        String realResponseMsg = Parser.getRealResponseMsg(decry);

        Element root = JDomUtils.string2Root(realResponseMsg, RequestContextUtils.getCharset());

        Element envelope = root.getChild("Envelope");
        Element header = envelope.getChild("Header");
        Element body = envelope.getChild("Body");

        String resultCode = header.getChildTextTrim("ResultCode");
        String resultMessage = header.getChildTextTrim("ResultMessage");

        // Only the exact code 000000 counts as success. Any other code, or a missing ResultCode
        // element, throws with the bank's code and message instead of returning a partial result.
        if (!"000000".equalsIgnoreCase(resultCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询余额失败，银行返回状态码:%1$s，错误信息:%2$s。",
                            "BalanceImpl_4", "ebg-aqap-banks-srcb-dc"), resultCode, resultMessage));
        }


        String acctNo = body.getChildText("AcctNo");
        String currency = body.getChildText("Currency");
        String ledgerBalance = body.getChildText("LedgerBalance");
        String usableBalance = body.getChildText("UsableBalance");

        // AvailableBalance 可用余额 UsableBalance
        // CurrentBalance   当前余额 LedgerBalance
        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo info = new BalanceInfo();
        balances.add(info);
        BankAcnt bankAcnt = new BankAcnt();
        info.setBankAcnt(bankAcnt);
        bankAcnt.setAccNo(acctNo);
        // Both balance strings are converted with ParserUtils.convertCentStr2Yuan before they are
        // stored on the record.
        info.setAvailableBalance(ParserUtils.convertCentStr2Yuan(usableBalance));
        info.setCurrentBalance(ParserUtils.convertCentStr2Yuan(ledgerBalance));
        BalanceUtils.Verification verification = BalanceUtils.currentBalanceVerification;
        // The check runs on the raw ledger string, not on the converted value. A failure only
        // records the message on the record; the balance is still returned and nothing is thrown.
        if (!verification.apply(ledgerBalance)) {
            info.setError(verification.message());
        }
        info.setBankCurrency(currency);
        // The timestamp is the local time of parsing, not a time sent by the bank.
        info.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "21001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "BalanceImpl_3", "ebg-aqap-banks-srcb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The content type is set after the base configuration, so requests are sent as UTF-8 XML
        // whatever the base setup chose.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}

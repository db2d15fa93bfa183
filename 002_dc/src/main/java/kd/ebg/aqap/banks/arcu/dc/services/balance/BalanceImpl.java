/*
 * Queries an account's current balance: pack builds an XML request under the B2EACInfoQry header
 * with the account number, and parse turns the bank's reply into one BalanceInfo. The request
 * sequence and the charset both come from the shared request context, so pack and parse must run
 * within the same request for the encodings to match.
 */
package kd.ebg.aqap.banks.arcu.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankRequest) {
        // The header carries the business code, the per-request sequence from the context and the
        // current local time as the send time.
        Element root = ARCU_DC_Packer.getCommonHeader("B2EACInfoQry", RequestContextUtils.getRequestContext()
                .getBankRequestSeq(), LocalDateTime.now());
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", bankRequest.getAcnt().getAccNo());
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankRequest, String response) {
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        // Only the code "000000" counts as success; a missing code or any other value becomes a
        // service exception carrying the bank's code and message, so a failed query returns no
        // balance.
        if (null == bankResponse.getResponseCode() || !"000000".equals(bankResponse.getResponseCode())) {
            String errorMsg = ShowTipUtil.getResponseErrorTips(bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        BalanceInfo bankInfo = new BalanceInfo();
        Element body = JDomUtils.getChildElement(root, "Body");
        // Balance fields sit under Body/Map; inherited helpers match the account number and
        // currency read here against the request's accounts and currency before the amounts are
        // set.
        Element map = JDomUtils.getChildElement(body, "Map");
        String bankAccNo = JDomUtils.getChildText(map, "AcNo");
        setBankAcnt(bankInfo, bankRequest.getBankAcntList(), bankAccNo);
        String bankCurrency = JDomUtils.getChildText(map, "Currency");
        setBankCurrency(bankInfo, bankRequest.getBankCurrency(), bankCurrency);
        String balance = JDomUtils.getChildText(map, "Balance");
        setCurrentBalance(bankInfo, balance);
        String avabBalance = JDomUtils.getChildText(map, "AvabBalance");
        setAvailableBalance(bankInfo, avabBalance);
        // The balance time is the moment of parsing, not a time sent by the bank.
        bankInfo.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(bankInfo));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EACInfoQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("安徽农信社查询当日余额。(B2EACInfoQry)", "BalanceImpl_2", "ebg-aqap-banks-arcu-dc", new Object[0]);
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // The endpoint comes from the packer, and the inherited configFactory applies the
        // remaining connection settings.
        ConnectionFactory cf = ConnectionFactory.getInstanceAutoInit();
        cf.setUri(ARCU_DC_Packer.getURI());
        configFactory(cf);
        return cf;
    }
}

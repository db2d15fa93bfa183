/*
 * Queries the current-day balance of a single account. pack builds an h2h XML request through
 * PackerCommon from the first account and the currency, and serializes it in the request charset.
 * parse checks two status layers, the acceptance block respInfo and the business block resp. If
 * either fails, it throws with the bank's code and message. Otherwise it maps the balance,
 * available balance and account number into one BalanceInfo.
 */
package kd.ebg.aqap.banks.smbcn.dc.services.balance;

import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.constants.Constants;
import kd.ebg.aqap.banks.smbcn.dc.util.PackerCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same endpoint path as the historical balance service, so the two requests differ only in
        // the transaction code in the body.
        String s = "/corpfe/H2HService/SC_I";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=GBK");
        // The URI and header are set before delegating, so the parent configuration runs with them
        // already in place.
        super.configFactory(factory);
    }

    @Override
    public String pack(BankBalanceRequest request) {
        Element root = new Element("h2h");
        // Only the first account is queried, and the list must hold at least one entry, because
        // get(0) on an empty list throws IndexOutOfBoundsException.
        BankAcnt abnkacnt = request.getBankAcntList().get(0);
        PackerCommon.getBaseElement(root,Constants.BALANCE_TRANSCODE,abnkacnt.getAccNo(),request.getBankCurrency());
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root,encoding);
        return RspMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element respInfo = JDomUtils.getChildElement(root,"respInfo");
        String acceptFlag = JDomUtils.getChildText(respInfo,"acceptFlag");
        String respCode = JDomUtils.getChildText(respInfo,"respCode");
        String respMsg = JDomUtils.getChildText(respInfo,"respMsg");
        // Only an explicit "-1" counts as rejection, so a missing acceptFlag passes on to the resp
        // check.
        if ("-1".equals(acceptFlag)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(respCode , respMsg));
        }
        Element resp = JDomUtils.getChildElement(root,"resp");
        String statusFlag = JDomUtils.getChildText(resp,"statusFlag");
        // respCode and respMsg are overwritten with the resp-level values, so a second failure
        // reports the business result rather than the acceptance result.
        respCode = JDomUtils.getChildText(resp,"respCode");
        respMsg = JDomUtils.getChildText(resp,"respMsg");
        // Any value other than "1", including a missing statusFlag, is treated as failure.
        if (!"1".equals(statusFlag)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(respCode , respMsg));
        }
        String Balance = JDomUtils.getChildText(resp,"balance");
        String Acc_balance = JDomUtils.getChildText(resp, "availablBalance");
        Element accPro = JDomUtils.getChildElement(resp,"accPro");
        String Account_num = JDomUtils.getChildText(accPro,"accNo");

        BalanceInfo balanceInfo = new BalanceInfo();

        setBankCurrency(balanceInfo, rqst.getBankCurrency());
        setCurrentBalance(balanceInfo, Balance);
        setAvailableBalance(balanceInfo, Acc_balance);
        // The timestamp is the moment of parsing, not a value read from the response.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        // The accNo returned in accPro is used to match the account in the request list.
        setBankAcnt(balanceInfo, rqst.getBankAcntList(), Account_num);

        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }


    @Override
    public String getDeveloper() {
        return "simon";
    }

    @Override
    public String getBizCode() {

        return Constants.BALANCE_TRANSCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额接口", "BalanceImpl_2", "ebg-aqap-banks-smbcn-dc", new Object[0]);
    }

    @Override
    public boolean async() {
        return false;
    }
}

/*
 * Queries the current balance of a single account and turns the bank's XML reply into one balance
 * record. pack builds a Message with the B2EActBalQry head and one Map holding the account number.
 * parse checks the head return code, then the first Map's own return code, then that the echoed
 * account matches, and only then reads the balances. configFactory points the connection at the
 * URI that Packer derives from the same business code, so the code used in pack, getBizCode and
 * the endpoint stay in step.
 */
package kd.ebg.aqap.banks.nhb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.utils.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // The request nests Head and Body/List/Map under Message; the one Map carries only AcNo,
        // so one call covers exactly one account.
        Element elmRoot = JDomUtils.createRoot("Message");
        // 报文头
        JDomUtils.addChild(elmRoot, Packer.createHead("B2EActBalQry"));
        // 报文体
        Element elmBody = JDomUtils.addChild(elmRoot, "Body");
        Element elmList = JDomUtils.addChild(elmBody, "List");
        Element elmMaps = JDomUtils.addChild(elmList, "Map");
        //账号
        JDomUtils.addChild(elmMaps, "AcNo", bankBalanceRequest.getAcnt().getAccNo());
        // Serialised without indentation or line separators, in the request charset.
        return JDomUtils.root2StringNoIndentLineNoSeparator(elmRoot, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {

        //请求信息
        BankAcnt acnt = bankBalanceRequest.getAcnt();

        Element elmRoot = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        //报文头
        Element elmHead = elmRoot.getChild("Head");
        String iBSReturnCode = elmHead.getChildTextTrim("IBSReturnCode");
        String iBSReturnMsg = elmHead.getChildTextTrim("IBSReturnMsg");

        // A head code other than 000000 means the whole request failed; code and message are
        // joined into the error text.
        if (!"000000".equals(iBSReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败 :%s。", "TodayBalanceImpl_6", "ebg-aqap-banks-nhb-dc", new Object[0]), StringUtils.catWithSpace(iBSReturnCode, iBSReturnMsg)));
        }
        //报文体
        Element elmBody = elmRoot.getChild("Body");
        //查询结果信息
        Element elmList = elmBody.getChild("List");
        // A missing List means no account data came back, and it is treated as a failure rather
        // than as an empty result.
        if (null == elmList) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询失败 :银行返回<List>接口为空。", "TodayBalanceImpl_1", "ebg-aqap-banks-nhb-dc", new Object[0]));
        }

        // Only the first Map is read, the one answering the single account packed in pack. It has
        // its own return code, which is checked separately from the head's.
        Element elmMap = (Element) elmList.getChildren().get(0);
        String returnCode = elmMap.getChildTextTrim("ReturnCode");
        String returnMsg = elmMap.getChildTextTrim("ReturnMsg");
        if (!"000000".equals(returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败 :%s。", "TodayBalanceImpl_6", "ebg-aqap-banks-nhb-dc", new Object[0]), StringUtils.catWithSpace(returnCode, returnMsg)));
        }

        String acNo = elmMap.getChildTextTrim("AcNo");
        String currency = elmMap.getChildTextTrim("Currency");
        String balance = elmMap.getChildTextTrim("Balance");
        String availBal = elmMap.getChildTextTrim("AvailBal");

        // Guards against the bank answering for a different account; a missing AcNo also fails
        // here, because equals on null is false.
        if (!acnt.getAccNo().equals(acNo)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据错误 :返回的账号%1$s不是查询账号%2$s。", "TodayBalanceImpl_7", "ebg-aqap-banks-nhb-dc", new Object[0]), acNo, acnt.getAccNo()));
        }

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(acnt);
        // Balance is mandatory and must parse as a decimal, or new BigDecimal throws
        // NumberFormatException. AvailBal below is optional and is left unset when empty.
        if (StringUtils.isEmpty(balance)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的当前余额为空。", "TodayBalanceImpl_4", "ebg-aqap-banks-nhb-dc", new Object[0]));
        }
        balanceInfo.setCurrentBalance(new BigDecimal(balance));

        // 查询时间
        balanceInfo.setBalanceDateTime(LocalDateTime.now());

        // Currency is stored as the bank sent it.
        balanceInfo.setBankCurrency(currency);

        if(!StringUtils.isEmpty(availBal)){
            balanceInfo.setAvailableBalance(new BigDecimal(availBal));
        }

        // The response always holds a one-element list.
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EActBalQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("2.3.1 帐户余额查询（支持多账号）", "TodayBalanceImpl_5", "ebg-aqap-banks-nhb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The URI comes from Packer.getUrl keyed by the business code, so changing getBizCode also
        // changes the endpoint.
        factory.setUri(Packer.getUrl(getBizCode()));
    }
}

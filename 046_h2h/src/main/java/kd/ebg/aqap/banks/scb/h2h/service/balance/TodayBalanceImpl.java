/*
 * Builds the XML request for one account's balance and reads the front proxy's reply into a single
 * BalanceInfo. pack writes a simulator root with the shared head and a reqPara of account and
 * currency. parse checks the head's response code first and only then reads rspPara, so an error
 * reply never reaches the balance fields.
 */
package kd.ebg.aqap.banks.scb.h2h.service.balance;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scb.h2h.Constants;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Packer;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Today's balance of one account through the front proxy (bizType BALANCE; with the "new" option the
 * head asks for the bank's balance file, see SCBH2H_Packer.createHead). Any answer other than
 * BIZ_SUCCESS (ACNT_NOT_EXIST, ACNT_EXIST_MANY, ...) is raised with its message.
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // The request has the same simulator, head, body and reqPara shape as the detail and
        // payment services.
        Element simulator = new Element("simulator");
        JDomUtils.addChild(simulator, SCBH2H_Packer.createHead(Constants.BALANCE));
        Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
        JDomUtils.addChild(reqPara, "acntNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(reqPara, "currency", request.getBankCurrency());
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        // The reply is read in the request context's charset, the same one pack writes with.
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse rsp = SCBH2H_Parser.parseHeader(root);
        if (!Constants.BIZ_SUCCESS.equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // Only a BIZ_SUCCESS reply reaches this point, and its balance fields are read from
        // body/rspPara.
        Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(root, "body"), "rspPara");
        BalanceInfo balance = new BalanceInfo();
        // The request's account list and currency are passed beside the reply's values to
        // setBankAcnt and setBankCurrency.
        setBankAcnt(balance, request.getBankAcntList(), JDomUtils.getChildTextTrim(rspPara, "acntNo"));
        setBankCurrency(balance, request.getBankCurrency(), JDomUtils.getChildTextTrim(rspPara, "currency"));
        setCurrentBalance(balance, JDomUtils.getChildTextTrim(rspPara, "balance"));
        setAvailableBalance(balance, JDomUtils.getChildTextTrim(rspPara, "availableBalance"));
        // the bank's time of the balance: the last transaction's ("old") or the balance file's ("new")
        setBalanceDateTime(balance, JDomUtils.getChildTextTrim(rspPara, "balanceDate")
                + JDomUtils.getChildTextTrim(rspPara, "balanceTime"), SCBH2H_Packer.DATE_TIME_FORMATTER);
        // One account per request, so the response holds exactly one BalanceInfo.
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The biz code is the same bizType that pack puts in the head.
        return Constants.BALANCE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "TodayBalanceImpl_0", "ebg-aqap-banks-scb-h2h");
    }
}

/*
 * Queries one account's balance for a single past day through the bank's XML interface. pack
 * builds an "ap" root whose head carries the same business code that getBizCode returns, and whose
 * body holds the account, currency and request start date. The tree is serialized without an XML
 * declaration in the request charset and wrapped by TCommon.createCommonMsg. parse undoes the
 * wrapping with TCommon.parseRecvMsg, rejects any reply whose head is not both ret_code "0000" and
 * succ_flag "0", and turns the body into a single BalanceInfo.
 */
package kd.ebg.aqap.banks.njb.dc.services.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        //创建报文根节点
        Element ebank_root = new Element("ap");
        //添加报文头head节点
        Element head = GLBPacker.getHeadPackerData("800855", "0");//这里一般是应答标识，0.请求，1.应答
        Element body = getBalanceRequestBody(bankBalanceRequest);
        JDomUtils.addChild(ebank_root, head);
        JDomUtils.addChild(ebank_root, body);
        // The charset comes from the request context, and parse reads the reply with the same
        // charset, so both directions stay consistent.
        String respStr = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        String message = TCommon.createCommonMsg(respStr);
        return message;
    }

    /**
     * 组装历史余额查询请求报文体：账号、币种、查询日期
     *
     * @param request
     * @return
     */
    private Element getBalanceRequestBody(BankBalanceRequest request) throws EBServiceException {
        Element body = new Element("body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getHeader().getBankCurrency());
        // Only the start date is sent, in yyyyMMdd form, so a request spanning several days still
        // asks about its first day alone.
        JDomUtils.addChild(body, "zhzhriqi", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return body;
    }

    /**
     * 1、解析报文，如何判断是否解析成功，根据报文中的错误码，如果是0000，则说明没有错误；
     * 2、需检查接口报文规范中是否有余额、账号等是否为空，可填入指定规则的默认值
     * 3、严谨的做法：需要判断响应的账号是否跟request的账号是否一致
     *
     * @param bankBalanceRequest
     * @param resp
     * @return
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String resp) {
        Element ebank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(resp), RequestContextUtils.getCharset());
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        Element head = ebank_root.getChild("head");
        String retCode = head.getChildText("ret_code");
        String succFlag = head.getChildText("succ_flag");
        String ret_info = head.getChildText("ret_info");
        if (!"0000".equalsIgnoreCase(retCode)) {//"0000"错误码表示没有错误
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(retCode, ret_info));
        }
        // Both head flags must pass, and each failure raises the same error built from ret_code
        // and ret_info, so the message does not say which flag failed.
        if (!"0".equalsIgnoreCase(succFlag)) {//"0"处理成功
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(retCode, ret_info));
        }
        Element body = ebank_root.getChild("body");
        String acno = body.getChildText("acno");
        // The returned acno, not the requested one, is passed with the request's account list to
        // the inherited setBankAcnt.
        setBankAcnt(balanceInfo, bankBalanceRequest.getBankAcntList(), acno);
        String balance = body.getChildText("zhanghye");
        setCurrentBalance(balanceInfo, balance);
        balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
        // The balance is stamped with the queried day at midnight (LocalTime.MIN), not with the
        // time the reply arrived.
        balanceInfo.setBalanceDateTime(LocalDateTime.of(bankBalanceRequest.getStartDate(),LocalTime.MIN));
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);

    }

    @Override
    public String getDeveloper() {
        return "cqc";
    }

    @Override
    public String getBizCode() {
        return "800855";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HisBalanceImpl_5", "ebg-aqap-banks-njb-dc");
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public int queryDays() {
        return 1;
    }

}

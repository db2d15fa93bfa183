/*
 * Queries the current balance of one bank account with transaction 200108 and turns the bank's
 * reply into a single balance record. balance hands the request to the inherited doBiz. This class
 * supplies the hooks it overrides: pack builds the XML message from the account number and
 * currency, configFactory sets the HTTP headers, and parse checks the status code and account
 * before building the result.
 */
package kd.ebg.aqap.banks.hsb.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    /**
     * 获取交易类型码
     *
     * @return 交易类型码
     */
    @Override
    public String getBizCode() {
        // The same code goes into the message head built by pack and into the description text, so
        // changing it changes both.
        return "200108";
    }

    /**
     * 获取交易描述
     *
     * @return 交易描述
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户余额 (" + getBizCode() + "交易)", "TodayBalanceImpl_2", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }


    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }


    /**
     * 执行设值、拼装、通讯和解析
     *
     * @param request 传入的在银行的所有参数信息
     * @return 余额查询在银行的返回信息
     */
    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }

    /**
     * 拼装请求xml字符串
     *
     * @param request 传入的在银行的所有参数信息
     * @return xml字符串
     */
    @Override
    public String pack(BankBalanceRequest request) {
        // The head carries the transaction code and the bank request sequence of the current
        // request context, so pack must run inside a request context.
        Element root = HSB_DC_Packer.buildHead(getBizCode(), RequestContextUtils.getRequestContext().getBankRequestSeq());
        Element body = JDomUtils.addChild(root, "body");
        //构建查询对象
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        // The XML is serialized in the request-context charset without an XML declaration, and
        // buildCommonMsg then wraps that string into the message that is sent.
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return HSB_DC_Packer.buildCommonMsg(xmlStr);
    }

    /**
     * 解析返回xml字符串
     *
     * @param request 本次请求的信息
     * @param responseStr 需要解析的返回字符串
     * @return 余额查询在银行的返回信息
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        // Everything before the first <ap> tag is cut off before XML parsing; a reply without that
        // tag makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        responseStr = responseStr.substring(responseStr.indexOf("<ap>"));
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse rsp = HSB_DC_Parser.parseResponeCode(root);
        if (!"0_0000".equalsIgnoreCase(rsp.getResponseCode()))//成功码为0_0000
        {
            // Any other code, compared ignoring case, aborts with the bank's code and message in
            // the error text.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s", "TodayBalanceImpl_3", "ebg-aqap-banks-hsb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element body = root.getChild("body");
        String acno = body.getChildTextTrim("acno");
        //账户币种
        String acc_currency = body.getChildTextTrim("cur_code");
        //账户名称
        String acname = body.getChildTextTrim("acname");

        String balance = body.getChildTextTrim("balance");
        //可用余额
        String use_balance = body.getChildTextTrim("use_balance");
        //冻结金额
        String freeze_bal = body.getChildTextTrim("freeze_bal");
        //只有账号一致才记录
        if (!request.getAcnt().getAccNo().equalsIgnoreCase(acno)) {
            // A reply for a different account number, compared ignoring case, is rejected rather
            // than recorded.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询失败,原因:请求账号与银行响应的账号不一致。", "TodayBalanceImpl_1", "ebg-aqap-banks-hsb-dc", new Object[0]));
        }
        //构造出参
        BalanceInfo balanceInfo = new BalanceInfo();
        List<BalanceInfo> balances = new ArrayList<>();
        balances.add(balanceInfo);
        // Account and currency come from the request, not from the reply's cur_code, and the
        // timestamp is the local time of parsing rather than a time sent by the bank.
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // The current balance comes from balance and the available balance from use_balance; the
        // helper gets false for the first and true for the second.
        balanceInfo.setCurrentBalance(BigDecimalHelper.str2BigDecimalForBalance(balance, false));
        balanceInfo.setAvailableBalance(BigDecimalHelper.str2BigDecimalForBalance(use_balance, true));

        // The response always holds exactly one entry.
        return new EBBankBalanceResponse(balances);
    }


    @Override
    public void configFactory(ConnectionFactory connFactory) {
        // These headers declare a form-encoded body with GBK content encoding on the connection to
        // the bank.
        connFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        connFactory.setHttpHeader("Content-Encoding", "GBK");
    }


}

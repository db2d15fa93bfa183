/*
 * Builds a B2EActBalQry balance request for one account and turns the bank's XML reply into
 * balance records. The connection factory is set up with the same transaction code before sending.
 * pack writes a Head and a single Body/List/Map holding the account number. parse checks the
 * header code, then each Map's return code, account number and current balance. A non-"000000"
 * code, an account mismatch, an empty Map list or a blank current balance raises a service
 * exception instead of returning partial data.
 */
package kd.ebg.aqap.banks.jxnx.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jxnx.dc.services.Parser;
import kd.ebg.aqap.banks.jxnx.dc.util.FactoryUtil;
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
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance
{
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    /**
     * Passes the inherited factory and the balance transaction code to FactoryUtil.setFactory, the
     * same code that pack writes into TrsCode.
     */
    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        return FactoryUtil.setFactory(factory, "B2EActBalQry");
    }

    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "TrsCode","B2EActBalQry");
        // The timestamp is taken from the local clock when the message is packed, not when it is
        // sent.
        JDomUtils.addChild(head, "ERPTrsTimestamp",DateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        Element body = JDomUtils.addChild(root, "Body");
        Element list = JDomUtils.addChild(body, "List");
        Element map = JDomUtils.addChild(list, "Map");
        // Only one Map is written, so each request asks for exactly one account.
        JDomUtils.addChild(map, "AcNo", bankBalanceRequest.getAcnt().getAccNo());
        // Uses the request-context charset, which parse also uses to read the reply.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String xml) {
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        BankResponse response = Parser.parseHeader(root);
        // "000000" is the only header code accepted. Any other code stops parsing with the bank's
        // code and message.
        if(!"000000".equals(response.getResponseCode())){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败 :%1$s, %2$s","BalanceImpl_8","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{response.getResponseCode(), response.getResponseMessage()}));

        }
        Element body = root.getChild("Body");
        Element list = body.getChild("List");
        List<Element> maps = list.getChildren("Map");
        // An empty Map list is treated as a malformed reply rather than as an empty result.
        if((null == maps) || (maps.size() == 0)){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文不正确：<Map>节点为空.","BalanceImpl_1","ebg-aqap-banks-jsnx-dc",new Object[0]) );
        }
        List<BalanceInfo> balanceInfos = new ArrayList<>(maps.size());
        for (Element map : maps) {
            String returnCode = map.getChildTextTrim("ReturnCode");
            String returnMsg = map.getChildTextTrim("ReturnMsg");
            String acNo = map.getChildTextTrim("AcNo");

            // Each Map carries its own return code. One failing entry aborts the whole parse and
            // discards records already built.
            if(!"000000".equals(returnCode)){
                throw EBExceiptionUtil.serviceException(String .format(ResManager.loadKDString("余额查询失败 :%1$s %2$s;","BalanceImpl_9","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{ returnCode, returnMsg }) + "\n" + String
                        .format(ResManager.loadKDString("账号是:%s","BalanceImpl_10","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[] { acNo }));
            }

            String currency = map.getChildTextTrim("Currency");
            String bal = map.getChildTextTrim("Balance");
            String availBal = map.getChildTextTrim("AvailBal");

            logger.info("江苏农信社返回的'账号'为"+acNo);
            logger.info("江苏农信社返回的'币种'为"+currency);
            logger.info("江苏农信社返回的'当前余额'为"+bal+"元");
            logger.info("江苏农信社返回的'可用余额'为"+availBal+"元");

            // The reply must echo the queried account. If a different account comes back, the
            // whole response is rejected.
            if (!bankBalanceRequest.getAcnt().getAccNo().equals(acNo)) {
                throw EBExceiptionUtil.serviceException(String .format(ResManager.loadKDString("银行数据错误：账号[%1$s]与查询账号[%2$s]不符。","BalanceImpl_11","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{ acNo, bankBalanceRequest.getAcnt().getAccNo() }));
            }
            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
            // The current balance is required. The available balance below is optional and stays
            // unset when blank.
            if(StringUtils.isEmpty(bal)){
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的当前余额为空。","BalanceImpl_6","ebg-aqap-banks-jsnx-dc",new Object[0]));
            }
            // A non-numeric balance makes new BigDecimal throw NumberFormatException, which is not
            // wrapped here.
            balanceInfo.setCurrentBalance( new BigDecimal(bal) );
            // The balance time is the local time of parsing, not a value read from the reply.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            balanceInfo.setBankCurrency(currency);
            if(!StringUtils.isEmpty(availBal)) {
                balanceInfo.setAvailableBalance( new BigDecimal(availBal) );
            }
            balanceInfos.add(balanceInfo);
        }
        return new EBBankBalanceResponse(balanceInfos);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额","BalanceImpl_7","ebg-aqap-banks-jsnx-dc",new Object[0]);
    }
}

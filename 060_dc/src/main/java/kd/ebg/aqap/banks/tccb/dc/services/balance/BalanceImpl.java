package kd.ebg.aqap.banks.tccb.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.TCCBDCmetaImpl;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * @description： 天津银行账户余额实现类
 */

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    EBGLogger log = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    /**
     * Call This Interface To Get The Number Of Bank Account Balance.
     * 根据指定的实体包装出银行请求报文
     *
     * @param request The parameters package require by the bank interface.
     *                The request contains the bank account entity,see {@link BankBalanceRequest#getAcnt()}
     * @return 请求报文
     * @see kd.ebg.aqap.business.balance.bank.BankBalanceRequest
     */
    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        //自定义包头信息，请求流水号、交易代码等
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();//请求流水
        String tr_code = "B2eQueryBalanceInfo"; //查询账户余额交易代码
        String userID = RequestContextUtils.getBankParameterValue(TCCBDCmetaImpl.userID);
        String userPassword= RequestContextUtils.getBankParameterValue(TCCBDCmetaImpl.userCipher);
        String operatorID= RequestContextUtils.getBankParameterValue(TCCBDCmetaImpl.operatorID);
        Date now = new Date();
        // This pattern is the same one used to parse respondTime in parse(), so both directions
        // share a single format.
        String d = DateTimeUtils.format(now, "yyyy-MM-dd'T'HH:mm:ss");

        Element transaction = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", d);
        Element RequestBody = JDomUtils.addChild(transaction, "RequestBody");
        Element RequestRecord = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(RequestRecord, "AcctNo", acnt.getAccNo());//账号
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2String(transaction, encoding);
        return xmlMsg;
    }

    /**
     * @param request     The parameters package require by the bank interface.
     *                    The request contains the bank account entity,see {@link BankBalanceRequest#getAcnt()}
     * @param rspContent 银行响应报文
     * @return 返回从银行获取账户余额值对象
     * @see kd.ebg.aqap.business.balance.bank.BankBalanceRequest
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String rspContent) {
        String encoding = RequestContextUtils.getCharset();
        // The response is decoded with the same request-context charset that pack() used to encode
        // the request.
        Element transaction = JDomUtils.string2Root(rspContent, encoding);
        Element RespondHeader=transaction.getChild("RespondHeader");
        //检验包头信息
        BankResponse response=TCommon.parseBankResponse(RespondHeader);
        // Every response code other than "0000" aborts parsing, including a null code. The message
        // carries both the code and the bank's text.
        if (!"0000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，原因：%1$s，%2$s。","BalanceImpl_3","ebg-aqap-banks-tccb-dc",new Object[0]),response.getResponseCode(),response.getResponseMessage()));
        }
        String respondTime=RespondHeader.getChildTextTrim("respondTime");//响应时间
        Element RespondBody = transaction.getChild("RespondBody");
        // Only the first RespondRecord is read, so a single account is parsed per response. If
        // RespondBody is absent, this line throws a NullPointerException.
        Element RespondRecord=RespondBody.getChild("RespondRecord");
        String Currency =RespondRecord.getChildTextTrim("PP0490");
        String Balance=RespondRecord.getChildTextTrim("PP0040"); //账户当前余额
        String AvailableBalance=RespondRecord.getChildTextTrim("PP0050"); //可用余额
        String lastDayBalance=RespondRecord.getChildTextTrim("PP0060");//上一日余额


        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        // 返回币种信息
        balanceInfo.setBankCurrency(Currency);
        // 返回时间信息
        try {
            // The balance timestamp is the bank's respondTime, not the local request time. It must
            // match yyyy-MM-dd'T'HH:mm:ss exactly. A missing or malformed value, null included, is
            // caught here and rethrown as a service exception that quotes the raw text.
            balanceInfo.setBalanceDateTime(LocalDateTime.parse(respondTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，原因：respondTime无法解析，%1$s。","BalanceImpl_4","ebg-aqap-banks-tccb-dc",new Object[0]),respondTime),e);
        }
        // Current balance is the only required amount. An empty PP0040 fails the query, while
        // empty PP0050 or PP0060 simply leave those fields unset. Non-numeric text in any of them
        // throws NumberFormatException from the BigDecimal constructor.
        if (StringUtils.isEmpty(Balance)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getBalanceEmptyTips("PP0040"));
        }
        balanceInfo.setCurrentBalance( new BigDecimal(Balance));
        // 返回可用余额
        if(!StringUtils.isEmpty(AvailableBalance)){
            balanceInfo.setAvailableBalance(new BigDecimal(AvailableBalance));
        }
        //昨日余额
        if(!StringUtils.isEmpty(lastDayBalance)){
            balanceInfo.setLastDayAvlBalance(new BigDecimal(lastDayBalance));
        }
        List<BalanceInfo> balanceInfoList = new ArrayList<>(16);
        balanceInfoList.add(balanceInfo);
        // The response always holds exactly one BalanceInfo, for the requested account.
        return new EBBankBalanceResponse(balanceInfoList);
    }

    /**
     * Get developer's name. If the atomic service idea come from eb,
     * you could write eb team simply.
     * 接口开发者签名
     *
     * @return developer name / eb team
     */
    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * Get the biz code of current atomic service(interface).example: DE001
     * 获取此服务的业务代码，如 DE001
     * <p>
     */
    @Override
    public String getBizCode() {
        return "CBE002";
    }

    /**
     * Get the description of current atomic service(interface).
     * 获取此服务的描述
     *
     * @return example: query balance service
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户余额","BalanceImpl_2","ebg-aqap-banks-tccb-dc",new Object[0]);
    }

    /**
     * 设置请求地址及报文编码
     *
     * @param connectionFactory
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {

        String encoding=TCommon.getEncoding();
        connectionFactory.setUri(TPacker.getHttpUrl("balance"));
        // The content-type header names the charset so the bank decodes the body correctly. This
        // charset comes from TCommon.getEncoding, while pack() encodes with
        // RequestContextUtils.getCharset.
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=" + encoding);

    }
}

/*
 * Queries one account's balance from the bank over HTTP with JSON bodies. pack builds the request
 * through Packer, signs and encrypts that same plaintext with SecurityUtil, and wraps both results
 * with the bank certificate serial number. parse checks the outer system status, decrypts the data
 * field, checks the inner business status and turns the decrypted data object into one
 * BalanceInfo. configFactory fixes the endpoint path and the JSON content type for the exchange.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // 设置URL
        factory.setUri("/ebank-customer/accountOverview/queryAccBaseInfo.do");
        // 设置HTTP头参数
        factory.setHttpHeader("Content-Type", "application/json");

    }

    /**
     * 拼装调用余额请求的报文信息
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {

        /**
         * 得到余额请求的报文信息,计算报文验签的指令,加密报文的指令,并返回验签指令和加密报文
         */
        String packToJsonStr = Packer.packBalance(bankBalanceRequest).toJSONString();
        // The signature and the ciphertext are both computed over the same plaintext JSON; rs only
        // holds each result briefly.
        String rs = SecurityUtil.getInstance().getSign(packToJsonStr);
        String signData = rs;
        rs = SecurityUtil.getInstance().getEncry(packToJsonStr);
        String ciphertext = rs;

        //参数从BBGBMetaDataImpl类里面往下传递
        JSONObject result = new JSONObject();
        result.put("signData", signData);
        result.put("ciphertext", ciphertext);
        // The serial number is read from the current request context's bank parameters under the
        // key held in BBGBMetaDataImpl.bankPublicSN.
        result.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));
        return result.toJSONString();
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String string) {
        /**
         * 解析报文流程
         * 1、获取外层公共响应参数，判断系统集群是否有误
         * 2、得到业务内容层密文数据
         * 3、解密
         * 4、判断业务内容层响应参数,生成查询余额结果信息
         */
        //从string解析出状态码、错误描述和返回数据
        JSONObject responseJson = JSONObject.parseObject(string);
        // sys_code is the outer status; any value other than "0", compared ignoring case, stops
        // parsing before anything is decrypted.
        String httpCode = responseJson.getString("sys_code");
        String httpMessage = responseJson.getString("sys_msg");
        //0：请求成功
        if (!"0".equalsIgnoreCase(httpCode)) {
            throw EBExceiptionUtil.serviceException(String
                    .format(ResManager.loadKDString("查询余额异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "BalanceImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]),
                            httpCode, httpMessage));
        }

        //密文数据
        String ciphertextRes = responseJson.getString("data");
        // The decrypted plaintext is itself JSON and carries its own ec/em status.
        String retData = SecurityUtil.getInstance().getDecry(ciphertextRes);

        String retDataJson = retData;
        JSONObject retDataJsonObj = JSONObject.parseObject(retDataJson);
        //业务状态码和错误描述
        String statusCode = retDataJsonObj.getString("ec");
        String statusMsg = retDataJsonObj.getString("em");

        // This is the second, business-level check: ec must also be "0", or the same localized
        // message is raised with ec and em.
        if (!"0".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(String
                    .format(ResManager.loadKDString("查询余额异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "BalanceImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]),
                            statusCode, statusMsg));
        }
        // The balance amounts stay as strings and are passed unchanged to the inherited setters
        // below.
        JSONObject balance = retDataJsonObj.getJSONObject("data");
        String ccy = balance.getString("currencyType");
        String amount = balance.getString("balance");
        String availAmt = balance.getString("balanceAvailable");

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankCurrency(ccy);
        balanceInfo.setBankAcnt(bankBalanceRequest.getAcnt());
        setCurrentBalance(balanceInfo, amount);
        setAvailableBalance(balanceInfo, availAmt);
        // The balance time is the local clock at parse time, not a value from the bank reply.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());
        // The response holds exactly one entry, for the account in the request.
        List<BalanceInfo> list = Lists.newArrayList(balanceInfo);
        return new EBBankBalanceResponse(list);

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}

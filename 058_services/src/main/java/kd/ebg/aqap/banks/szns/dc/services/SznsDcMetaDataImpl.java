/*
 * Describes the bank connection to the framework: its name, version ID, HTTP/GBK transport
 * settings, login fields, the service classes it provides, its property configuration and the rule
 * for spotting duplicate statement lines. The framework calls these setters and getters. The
 * balance, detail and status query classes read the OpNo login value back at request time to build
 * their request URI. The property configuration comes from BankBusinessConfig, which hides the
 * payroll switch.
 */
package kd.ebg.aqap.banks.szns.dc.services;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szns.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.szns.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.szns.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.banks.szns.dc.services.payment.otherbank.PaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 元数据定义接口
 *
 */
public class SznsDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the first login field; its label is the user name.
     */
    public static final String CorpNo="CorpNo";
    /**
     * Key of the password login field; the query services read it with getBankParameter("OpNo")
     * and append it to the request URI as userPassword.
     */
    public static final String OpNo="OpNo";

    public SznsDcMetaDataImpl() {
    }

    public void baseConfigInit() {
        // Sets the transport values the framework uses to talk to the bank; messages are encoded
        // in GBK.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("苏州农商银行", "SznsDcMetaDataImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]));
        this.setBankVersionID("SZNS_DC");
        this.setBankShortName("SZNS");
        this.setBankVersionName(ResManager.loadKDString("苏州农商银行直连版", "SznsDcMetaDataImpl_1", "ebg-aqap-banks-szns-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("苏州农商银行", "SznsDcMetaDataImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]));
        // No key names are registered for this bank.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds two login fields in display order, CorpNo and then OpNo. Only the OpNo field
        // passes an extra trailing true argument.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CorpNo, new MultiLangEnumBridge("用户名",
                        "SznsDcMetaDataImpl_2", "ebg-aqap-banks-szns-dc"),new MultiLangEnumBridge("","","ebg-aqap-banks-szns-dc"),"",false,false),
                BankLoginConfigUtil.getMlBankLoginConfig(OpNo, new MultiLangEnumBridge("用户密码",
                        "SznsDcMetaDataImpl_3", "ebg-aqap-banks-szns-dc"), new MultiLangEnumBridge("",
                        "SznsDcMetaDataImpl_5", "ebg-aqap-banks-szns-dc"),"",false,false,true)
        );}

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Two classes share the name PaymentImpl, one in the otherbank package and one in the
        // samebank package, so the second is written with its full package name to avoid a name
        // clash.
        return Lists.newArrayList(PaymentImpl.class, kd.ebg.aqap.banks.szns.dc.services.payment.samebank.PaymentImpl.class,QryPaymentImpl.class,
                BalanceImpl.class,DetailImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new config object on each call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the four fields in the order they are inserted: account,
        // transaction date, journal number and amount. Each field is compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("JnlNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount",DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

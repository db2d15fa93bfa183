/*
 * Registers the SCBB_DC direct-connect bank version with the framework: transport settings,
 * localized names, two login parameters and the service classes that carry out each business.
 * baseConfigInit sets HTTP with UTF-8, and metaDataInit fills in the bank's identity.
 * getBizImplClasses lists the six implementations the framework may dispatch to. getPropertyConfig
 * hands back a new BankBusinessConfig whose version ID matches the one set here.
 */
package kd.ebg.aqap.banks.scbb.dc.services;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.scbb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.scbb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.scbb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.scbb.dc.services.payment.single.PaymentImpl;
import kd.ebg.aqap.banks.scbb.dc.services.payment.single.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class ScbbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        // The timeout is passed as a bare number; its unit is decided by the template.
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("四川银行", "ScbbDcMetaDataImpl_0", "ebg-aqap-banks-scbb-dc"));
        // Must equal the ID returned by BankBusinessConfig.getBankVersionID so that both describe
        // the same bank version.
        this.setBankVersionID("SCBB_DC");
        this.setBankShortName("SCBB");
        this.setBankVersionName(ResManager.loadKDString("四川银行直联版", "ScbbDcMetaDataImpl_1", "ebg-aqap-banks-scbb-dc"));
        this.setDescription(ResManager.loadKDString("四川银行直联版", "ScbbDcMetaDataImpl_1", "ebg-aqap-banks-scbb-dc"));
        // No key names are declared, so an empty list is given rather than null.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The value entered here is read by the balance services as bank parameter "password" and
        // placed in each request URI.
        BankLoginConfig password = BankLoginConfigUtil.getMlBankLoginConfig("password",
                new MultiLangEnumBridge("用户密码", "ScbbDcMetaDataImpl_2", "ebg-aqap-banks-scbb-dc"));
        // Holds the bank test server's date, which its description says payment signing needs and
        // production leaves blank. The trailing arguments give an empty default and two boolean
        // flags whose meaning lies in BankLoginConfigUtil.
        BankLoginConfig realSystem = BankLoginConfigUtil.getMlBankLoginConfig("testEnvTime",
                new MultiLangEnumBridge("银行测试系统日期", "ScbbDcMetaDataImpl_3", "ebg-aqap-banks-scbb-dc"),
                new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，付款签名时需要，正式环境留空。",
                        "ScbbDcMetaDataImpl_4", "ebg-aqap-banks-scbb-dc"),
                "", false, true);
        return Lists.newArrayList(password, realSystem);
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each class listed is a service the framework can call for this bank; a service left out
        // of this list is not offered.
        return Lists.newArrayList(
                DetailImpl.class,
                TodayBalanceImpl.class,
                PaymentImpl.class,
                PretreatmentImpl.class,
                QueryPayImpl.class,
                HistoryBalanceImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No custom batch or detail sequence ID creators are supplied, so empty lists are
        // returned.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
}

/*
 * Declares the bank profile that the platform reads for the Hebei Bank direct-connect version:
 * transport settings, display names, the single login field, the service classes it may dispatch
 * to, and the business property config. The template calls baseConfigInit and metaDataInit to fill
 * the profile. getBankLoginBanksConfig, getBizImplClasses and getPropertyConfig are each queried
 * on their own.
 */
package kd.ebg.aqap.banks.hbb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.hbb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.hbb.dc.service.payment.PaymentPretment;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 河北银行直联版
 */
public class HbbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * 与前置机通讯的密码，各服务拼在请求地址中
     */
    public static final String USER_PASSWORD = "userPassword";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("河北银行", "HbbDcMetaDataImpl_0", "ebg-aqap-banks-hbb-dc"));
        // Services of this bank are looked up under this id, and the tests run every service as
        // HBB_DC.
        setBankVersionID("HBB_DC");
        setBankShortName("HBB");
        setBankVersionName(ResManager.loadKDString("河北银行直联版", "HbbDcMetaDataImpl_1", "ebg-aqap-banks-hbb-dc"));
        // The description reuses the version-name resource key, so both show the same localized
        // text.
        setDescription(ResManager.loadKDString("河北银行直联版", "HbbDcMetaDataImpl_1", "ebg-aqap-banks-hbb-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The login field key is USER_PASSWORD, the same "userPassword" that the payment and query
        // classes read with getBankParameter to build their request URIs.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USER_PASSWORD,
                        new MultiLangEnumBridge("通讯密码", "HbbDcMetaDataImpl_2", "ebg-aqap-banks-hbb-dc"),
                        new MultiLangEnumBridge("与银行前置机通讯的密码，由银行提供。", "HbbDcMetaDataImpl_3", "ebg-aqap-banks-hbb-dc"),
                        "", false, false, true));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // 单笔与代发的付款、查询类同名，以全名区分
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PaymentPretment.class,
                kd.ebg.aqap.banks.hbb.dc.service.payment.single.PaymentImpl.class,
                kd.ebg.aqap.banks.hbb.dc.service.payment.single.QueryPayImpl.class,
                kd.ebg.aqap.banks.hbb.dc.service.payment.salary.PaymentImpl.class,
                kd.ebg.aqap.banks.hbb.dc.service.payment.salary.QueryPayImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // BankBusinessConfig supplies switches such as isAddKDFlagToPay, which the single
        // PaymentImpl.pack checks before it appends the KD flag to the remark.
        return new BankBusinessConfig();
    }
}

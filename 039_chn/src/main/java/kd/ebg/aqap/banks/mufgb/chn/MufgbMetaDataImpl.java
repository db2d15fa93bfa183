/*
 * Describes this bank channel to the framework: its connection defaults, display names, the extra
 * basic and login parameters a user fills in, and the service classes that carry each business
 * call. The URI key declared here is read back by the balance and detail classes when they
 * configure their connection, so both sides must use the same constant. Login adds a check code
 * parameter, and the property settings come from BankBusinessConfig. Both sequence ID creator
 * lists are empty.
 */
package kd.ebg.aqap.banks.mufgb.chn;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.mufgb.chn.balance.BalanceImpl;
import kd.ebg.aqap.banks.mufgb.chn.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.mufgb.chn.detail.DetailImpl;
import kd.ebg.aqap.banks.mufgb.chn.payment.PaymentImpl;
import kd.ebg.aqap.banks.mufgb.chn.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.mufgb.chn.payment.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 三菱 元数据配置实现
 */
public class MufgbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These are parameter keys. CHECK_CODE names the login parameter and URI names the basic
     * parameter that holds the service path suffix.
     */
    public static final String CHECK_CODE = "check_code";
    public static final String URI = "uri";

    /**
     * Sets transport defaults for this bank: HTTP exchange, a timeout value of 3, GBK charset and
     * an editable concurrency count. The builder then attaches localized labels to the server
     * address and port fields.
     */
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
        setConcurrentCountReadonly(false);
        builder().ipDesc(new MultiLangEnumBridge(ResManager.loadKDString("BankPortal服务器IP地址或域名",
                        "MufgbMetaDataImpl_0", "ebg-aqap-banks-mufgb-chn", new Object[0]),
                        "MufgbMetaDataImpl_0", "ebg-aqap-banks-mufgb-chn"))
                .portDesc(new MultiLangEnumBridge(ResManager.loadKDString("BankPortal服务器端口号",
                        "MufgbMetaDataImpl_1", "ebg-aqap-banks-mufgb-chn", new Object[0]), "MufgbMetaDataImpl_1",
                        "ebg-aqap-banks-mufgb-chn"))
                .build();
    }

    /**
     * Sets the identity shown to users. The description reuses resource key MufgbMetaDataImpl_2,
     * so it always matches the bank name. The key-name list is empty.
     */
    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("三菱银行（中国大陆）", "MufgbMetaDataImpl_2",
                "ebg-aqap-banks-mufgb-chn", new Object[0]));
        setBankVersionID("MUFGB_CHN");
        setBankShortName("MUFGB");
        setBankVersionName(ResManager.loadKDString("三菱银行（中国大陆）直联版", "MufgbMetaDataImpl_3",
                "ebg-aqap-banks-mufgb-chn", new Object[0]));
        setDescription(ResManager.loadKDString("三菱银行（中国大陆）", "MufgbMetaDataImpl_2", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }


    /**
     * Adds one basic parameter, the URI suffix, which defaults to the WSDL service path.
     * BalanceImpl, HisBalanceImpl and DetailImpl pass its value straight to
     * ConnectionFactory.setUri.
     */
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(URI,
                        new MultiLangEnumBridge("URI", "",
                                ""),
                        new MultiLangEnumBridge(ResManager.loadKDString("服务地址的URI后缀", "MufgbMetaDataImpl_6",
                                "ebg-aqap-banks-mufgb-chn", new Object[0]), "MufgbMetaDataImpl_6",
                                "ebg-aqap-banks-mufgb-chn"),
                        "/bps/BPSService?wsdl",
                        false,
                        false)
        );
    }

    /**
     * Adds the check code login parameter with an empty default. Its help text says the same value
     * must be set in advance on both the enterprise side and the bank side.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CHECK_CODE,
                        new MultiLangEnumBridge(ResManager.loadKDString("验证码", "MufgbMetaDataImpl_4",
                                "ebg-aqap-banks-mufgb-chn", new Object[0]), "MufgbMetaDataImpl_4",
                                "ebg-aqap-banks-mufgb-chn"),
                        new MultiLangEnumBridge(ResManager.loadKDString("验证码需要预先在企业内部系统中和BankPortal同步设置",
                                "MufgbMetaDataImpl_5", "ebg-aqap-banks-mufgb-chn", new Object[0]), "MufgbMetaDataImpl_5",
                                "ebg-aqap-banks-mufgb-chn"),
                        "",
                        false,
                        false,
                        true));
    }

    /**
     * Lists six service classes: three queries, then payment, payment status query and
     * pretreatment. The return type requires each of them to implement IBankService.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                BalanceImpl.class, //查询活期账户余额
                HisBalanceImpl.class, //查询历史账户余额
                DetailImpl.class, //查询活期账户交易明细
                PaymentImpl.class, //企业付款
                QueryPayImpl.class, //交易状态查询
                PretreatmentImpl.class  //付款预处理
        );
    }

    /**
     * Builds a new BankBusinessConfig on each call, so the foreign-bank flag and property items
     * come from that class.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * No custom batch sequence ID creator is registered for this bank.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * No custom detail sequence ID creator is registered either.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }
}

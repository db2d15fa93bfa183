/*
 * Registers this bank version with the framework: connection defaults, display names, the login
 * parameters a user fills in, the service classes that handle requests, the sequence-ID creator,
 * the property configuration, and the rules for numbering and de-duplicating transaction details.
 * The framework reads these overrides to learn how to talk to the bank. The login keys declared
 * here are the names services use to read the values back through
 * RequestContextUtils.getBankParameterValue, as the balance query does with "username".
 */
package kd.ebg.aqap.banks.citic.amh;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citic.amh.services.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.citic.amh.services.detail.DetailImpl;
import kd.ebg.aqap.banks.citic.amh.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.citic.amh.services.payment.oversea.CompanyImpl;
import kd.ebg.aqap.banks.citic.amh.services.payment.oversea.CompanyQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class CiticMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of the three login parameters; services read the values back under these exact names.
     */
    public static final String USERNAME = "username";
    public static final String USERPREX = "userprex";

    public static final String USERBIC = "userbic";

    @Override
    public void baseConfigInit() {
        // Requests go over HTTP with GBK text encoding and a timeout of 3, and the
        // concurrent-count setting is left editable.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
        setConcurrentCountReadonly(false);
        // Supplies the localized labels shown for the IP address and HTTP port of the bank's
        // front-end server.
        builder().ipDesc(new MultiLangEnumBridge("安装中信银行前置机软件的服务器IP", "CiticMetaDataImpl_12", "ebg-aqap-banks-citic-amh"))
                .portName(new MultiLangEnumBridge("HTTP端口号", "CiticMetaDataImpl_13", "ebg-aqap-banks-citic-amh"))
                .portDesc(new MultiLangEnumBridge("中信银行前置机设置的HTTP端口号", "CiticMetaDataImpl_14", "ebg-aqap-banks-citic-amh")).build();
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中信银行", "CiticMetaDataImpl_3", "ebg-aqap-banks-citic-amh"));
        setBankVersionID("CITIC_AMH");
        setBankShortName("CITIC");
        setBankVersionName(ResManager.loadKDString("中信银行AMH直联系统", "CiticMetaDataImpl_7", "ebg-aqap-banks-citic-amh"));
        setDescription(ResManager.loadKDString("中信银行", "CiticMetaDataImpl_3", "ebg-aqap-banks-citic-amh"));
        // No key names are declared, so an empty list is set.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        BankLoginConfig username = BankLoginConfigUtil.getMlBankLoginConfig(USERNAME
                , new MultiLangEnumBridge("用户号", "CiticMetaDataImpl_15", "ebg-aqap-banks-citic-amh")
                , new MultiLangEnumBridge("用户代码/用户号", "CiticMetaDataImpl_16", "ebg-aqap-banks-citic-amh")
                , ""
                , false, false);
        // The company code tag is capped at 5 characters, matching its description as a custom
        // five-letter code; the BIC below is capped at 20.
        BankLoginConfig userprex = BankLoginConfigUtil.getMlBankLoginConfig(USERPREX
                , new MultiLangEnumBridge("企业代码标签", "CiticMetaDataImpl_10", "ebg-aqap-banks-citic-amh")
                , new MultiLangEnumBridge("自定义五位字母代码", "CiticMetaDataImpl_11", "ebg-aqap-banks-citic-amh")
                , ""
                , false, false).set2MaxLength(5);
        BankLoginConfig userBIC = BankLoginConfigUtil.getMlBankLoginConfig(USERBIC
                , new MultiLangEnumBridge("BIC码", "CiticMetaDataImpl_8", "ebg-aqap-banks-citic-amh")
                , new MultiLangEnumBridge("Swfit签约完成提供的BIC码", "CiticMetaDataImpl_9", "ebg-aqap-banks-citic-amh")
                , ""
                , false, false).set2MaxLength(20);
        // The list is returned in the order username, BIC, prefix, which differs from the order
        // the items are built in.
        return Lists.newArrayList(username, userBIC, userprex);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These five classes are the services the framework can dispatch to for this bank;
        // HistoryBalanceImpl answers historical balance queries one day at a time.
        return Lists.newArrayList(HistoryBalanceImpl.class,
                DetailImpl.class,
                CompanyImpl.class,
                CompanyQueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // The same class serves both batch and detail sequence IDs because it implements both
        // creator interfaces.
        return Lists.newArrayList(
                CITIC_AMH_BankSeqIDCreator.class
        );
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList(
                CITIC_AMH_BankSeqIDCreator.class
        );
    }

    @Override
    public boolean isSupportExclusiveBankLogin() {
        return true;
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on each call; its items are static fields, so every
        // instance shares the same settings.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds the numbering rule for details under the single key "default"; most fields map to
        // themselves, while cdFlag maps to creditDebitFlag and serialNo to tranNo.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "creditDebitFlag");
        ruleMap.put("serialNo", "tranNo");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps these eight fields in insertion order, and each is typed as a
        // string when deciding whether two details are the same.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("openBalance", DetailUniqueTypeEnum.STRING.getType());
        result.put("finalBalance", DetailUniqueTypeEnum.STRING.getType());
        result.put("valueDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("cryType", DetailUniqueTypeEnum.STRING.getType());
        result.put("foreignDCFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranAmt", DetailUniqueTypeEnum.STRING.getType());
        result.put("intorTranSenum", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Details for one account may carry several currencies, which fits cryType being part of
        // the uniqueness rule above.
        return true;
    }
}

/*
 * Describes this bank connection to the framework. It sets the transport settings (HTTP, UTF-8),
 * the names and version ID, and the login fields. The acc_type_select field records whether the
 * accounts tied to a configuration are internal or external. It lists the six service classes that
 * handle balance, history balance, detail, payment, pay-status query and pretreatment. It also
 * supplies the property config and the field rules used to recognise duplicate transaction
 * details. Its methods each return a fresh result and share no mutable state apart from the two
 * public static key strings.
 */
package kd.ebg.aqap.banks.itbjfcl.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.itbjfcl.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.itbjfcl.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.itbjfcl.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.itbjfcl.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.itbjfcl.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.itbjfcl.dc.services.payment.QueryPayImpl;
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

public class ITBJFCLMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * This key is shared with getBasicConfigSupplement, which reads it when it builds the config.
     * It is not final, so reassigning it would change the key that later configs are stored under.
     */
    public static String acc_type_select = "acc_type_select";
    /**
     * This key names the customer-number login field defined in getBankLoginBanksConfig.
     */
    public static String custno = "custno";


    @Override
    public void baseConfigInit() {
        // The exchange protocol, timeout and character set set here are used by every service
        // listed in getBizImplClasses.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("软通动力财务公司系统", "ITBJFCLMetaDataImpl_0","ebg-aqap-banks-itbjfcl-dc"));
        setBankVersionID("ITBJFCL_DC");
        setBankShortName("ITBJFCL");
        setBankVersionName(ResManager.loadKDString("软通动力财务公司系统直联版", "ITBJFCLMetaDataImpl_1","ebg-aqap-banks-itbjfcl-dc"));
        // The description reuses the bank-name resource key, so it shows the same text as the bank
        // name.
        setDescription(ResManager.loadKDString("软通动力财务公司系统", "ITBJFCLMetaDataImpl_0","ebg-aqap-banks-itbjfcl-dc"));

        // No key names are registered, so an empty list is passed rather than null.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds one select field. Its label list and its value list are matched by position: the
        // internal label goes with "innerAcnt" and the external label with "outerAcnt".
        // "innerAcnt" is the default. The description tells users to keep internal and external
        // accounts in separate configurations, because one configuration holds only one choice.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        acc_type_select,
                        new MultiLangEnumBridge("关联账户选择", "ITBJFCLMetaDataImpl_2","ebg-aqap-banks-itbjfcl-dc"),
                        new MultiLangEnumBridge("选择关联本配置的银行账户是财务公司内部账户还是非财务公司账户，内外部账户需要分开配置。", "ITBJFCLMetaDataImpl_3","ebg-aqap-banks-itbjfcl-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("内部账户", "ITBJFCLMetaDataImpl_4","ebg-aqap-banks-itbjfcl-dc"),
                                new MultiLangEnumBridge("外部账户", "ITBJFCLMetaDataImpl_5","ebg-aqap-banks-itbjfcl-dc")),
                        Lists.newArrayList("innerAcnt", "outerAcnt"),
                        "innerAcnt", false, false, false
                )
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Adds one customer-number login field with an empty default value. Its label and
        // description use the same resource key, so both show the same text.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        custno,
                        new MultiLangEnumBridge("客户编号", "ITBJFCLMetaDataImpl_6","ebg-aqap-banks-itbjfcl-dc"),
                        new MultiLangEnumBridge("客户编号",
                                "ITBJFCLMetaDataImpl_6","ebg-aqap-banks-itbjfcl-dc"),
                        "", false, true
                )
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only the services listed here are registered for this bank, so a new service class does
        // nothing until it is added to this list.
        return Lists.newArrayList(BalanceImpl.class, HisBalanceImpl.class,
                DetailImpl.class, PaymentImpl.class,
                QueryPayImpl.class, PretreatmentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creator is supplied, so the list is returned empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new BankBusinessConfig on every call, so no instance is shared between callers.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the insertion order, so the four uniqueness fields stay in this
        // order. All four are compared as strings.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("ExcutDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("BanktransNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    public Map<String, Map<String, String>> getDetailNoRule() {
        // A plain HashMap does not keep order, so the entries in ruleMap should be looked up by
        // key and not relied on for sequence. All of them go under the "default" rule name.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount","e");
        ruleMap.put("cdFlag", "TransDirection");
        ruleMap.put("serialNo", "transNo");
        result.put("default", ruleMap);
        return result;
    }
}

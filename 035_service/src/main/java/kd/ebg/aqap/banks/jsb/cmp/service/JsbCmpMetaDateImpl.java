/*
 * Registers the bank version with the framework: its login fields, the service classes that carry
 * out balance, detail and payment work, its connection settings, its display names and the rules
 * for identifying transaction details. Each method is an override that the framework calls to read
 * one part of this metadata. None of them keeps state, so each call builds a fresh list, map or
 * config object. The version ID set here is the same literal that BankBusinessConfig returns,
 * which ties the property configuration to this bank.
 */
package kd.ebg.aqap.banks.jsb.cmp.service;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.detail.DetailImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.otherbank.OtherBankPayImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.otherbank.OtherBankQueryPayImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.samebank.SameBankPayImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.samebank.SameBankQueryPayImpl;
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

public class JsbCmpMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These are the keys under which getBankLoginBanksConfig declares its three login fields.
     */
    public static final String USER_NO = "user_no";
    public static final String ORG_CODE = "org_code";
    public static final String CMS_CORP_NO = "cms_corp_no";

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each field is declared by key, a translatable label and hint, an empty default and two
        // false flags; the user and organization fields have an empty hint.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CMS_CORP_NO,
                        new MultiLangEnumBridge("客户号", "JsbCmpMetaDateImpl_0", "ebg-aqap-banks-jsb-cmp"),
                        new MultiLangEnumBridge("签约时银行提供的现金管理客户号。", "JsbCmpMetaDateImpl_1", "ebg-aqap-banks-jsb-cmp"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_NO,
                        new MultiLangEnumBridge("用户号", "JsbCmpMetaDateImpl_2", "ebg-aqap-banks-jsb-cmp"),
                        new MultiLangEnumBridge("", "", ""),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(ORG_CODE,
                        new MultiLangEnumBridge("机构号", "JsbCmpMetaDateImpl_3", "ebg-aqap-banks-jsb-cmp"),
                        new MultiLangEnumBridge("", "", ""),
                        "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the service classes the framework can dispatch to for this bank.
        // GJTodayBalanceImpl is not listed here and is reached through TodayBalanceImpl.parse.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                SameBankPayImpl.class,
                SameBankQueryPayImpl.class,
                OtherBankPayImpl.class,
                OtherBankQueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Both lists are empty, because the capacity of one only reserves space, so no custom
        // batch or detail sequence creator is supplied.
        return Lists.newArrayListWithCapacity(1);
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayListWithCapacity(1);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GB18030");
        setProtocolReadonly(true);
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("江苏银行", "JsbCmpMetaDateImpl_4", "ebg-aqap-banks-jsb-cmp"));
        setBankVersionID("JSB_CMP");
        setBankShortName("JSB");
        setBankVersionName(ResManager.loadKDString("江苏银行现金管理平台", "JsbCmpMetaDateImpl_5", "ebg-aqap-banks-jsb-cmp"));
        // The description reuses the bank name's resource key, so both show the same translated
        // text.
        setDescription(ResManager.loadKDString("江苏银行", "JsbCmpMetaDateImpl_4", "ebg-aqap-banks-jsb-cmp"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps accNo, trDate and hostSerialNo in insertion order for whoever
        // iterates it; a detail is identified by these three fields, each typed as a string.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("trDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("hostSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // There is one rule set, under the key default. Each entry pairs a rule name with a detail
        // field name, such as Amount with amt, cdFlag with drcrFlag and serialNo with
        // hostSerialNo.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);

        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAcctNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "amt");
        ruleMap.put("cdFlag", "drcrFlag");
        ruleMap.put("serialNo", "hostSerialNo");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares multi-currency support for detail queries.
        return true;
    }
}

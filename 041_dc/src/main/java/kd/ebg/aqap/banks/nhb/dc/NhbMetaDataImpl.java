/*
 * Describes the Nanhai Rural Commercial Bank direct-link version to the framework through template
 * overrides. It covers the base exchange settings, the bank's names and version ID, and the login
 * fields entered on the settings page. It also lists the service classes for balance, detail,
 * payment, salary and pretreatment, and returns a new BankBusinessConfig for business properties.
 * The last two overrides give the field rules used to check whether detail records are unique and
 * to build their detail numbers.
 */
package kd.ebg.aqap.banks.nhb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.nhb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.CompanyQueryImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.inner.InnerBankPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.outer.OuterBankPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.salary.SalaryQueryImpl;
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

/**
 * 定义银行的元数据
 *
 */
public class NhbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    // 银行提供
    public static final String CifNo = "CifNo";  //客户号
    /**
     * The Java name differs from the stored key: login config entries are keyed by the string
     * "userPassword", not "Cifpd".
     */
    public static final String Cifpd = "userPassword"; //通讯密码
    /**
     * Per its help text, this value feeds the BusiNo field of B2EAgentSubmit.
     */
    public static final String salaryBusiNo = "salaryBusiNo";  //代发工资的业务种类登记编号
    /**
     * Per its help text, this value feeds the ProjectName field of B2EAgentSubmit.
     */
    public static final String salaryProjectName = "salaryProjectName";  //代发工资的项目名称

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        // Three is passed as is; the unit is set by the framework's setTimeOut.
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    /**
     * Loads the localized bank name from resource key NhbMetaDataImpl_0, with the Chinese text as
     * the fallback; metaDataInit uses it for both the bank name and the key names.
     */
    private static String getBank_Name() {
        return ResManager.loadKDString("南海农商银行", "NhbMetaDataImpl_0", "ebg-aqap-banks-nhb-dc");
    }

    @Override
    public void metaDataInit() {
        setBankName(getBank_Name());
        setBankVersionID("NHB_DC");
        setBankShortName("NHB");
        setBankVersionName(ResManager.loadKDString("南海农商银行直联版", "NhbMetaDataImpl_1", "ebg-aqap-banks-nhb-dc"));
        // Reads back the name set two lines above, so setBankName must run first or the
        // description would be empty.
        setDescription(getBankName());
        setKeyNames(Lists.newArrayList(getBank_Name()));
    }

    /**
     * Returns four login fields keyed by the constants above. Cifpd is marked as a password field,
     * and the two salary fields are made nullable, so only the customer number and password
     * entries stay non-nullable.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {    //银行配置信息，需要在设置页面录入
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CifNo,
                        new MultiLangEnumBridge("客户号", "NhbMetaDataImpl_2", "ebg-aqap-banks-nhb-dc"),
                        new MultiLangEnumBridge("银行提供", "NhbMetaDataImpl_3", "ebg-aqap-banks-nhb-dc"), "", false,false),
                BankLoginConfigUtil.getMlBankLoginConfig(Cifpd,
                        new MultiLangEnumBridge("通讯密码", "NhbMetaDataImpl_4", "ebg-aqap-banks-nhb-dc"),
                        new MultiLangEnumBridge("银行提供", "NhbMetaDataImpl_3", "ebg-aqap-banks-nhb-dc"), "", false,false)
                        .set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig(salaryBusiNo,
                        new MultiLangEnumBridge("代发工资的业务种类登记编号", "NhbMetaDataImpl_5", "ebg-aqap-banks-nhb-dc"),
                        new MultiLangEnumBridge("代发工资业务种类登记编号，代发时使用。\n\r"
                                + "此配置使用接口及字段有：B2EAgentSubmit（BusiNo业务种类登记编号）。", "NhbMetaDataImpl_11", "ebg-aqap-banks-nhb-dc"), "").set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(salaryProjectName,
                        new MultiLangEnumBridge("代发工资的项目名称", "NhbMetaDataImpl_6", "ebg-aqap-banks-nhb-dc"),
                        new MultiLangEnumBridge("代发工资项目名称，代发时使用。\n\r"
                                + "此配置使用接口及字段有：B2EAgentSubmit（ProjectName项目名称）。", "NhbMetaDataImpl_12", "ebg-aqap-banks-nhb-dc"), "").set2Nullable()

        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers eight service implementations; a service type left out of this list has no
        // implementation for this bank version.
        return Lists.newArrayList(TodayBalanceImpl.class, DetailImpl.class, InnerBankPaymentImpl.class,OuterBankPaymentImpl.class, CompanyQueryImpl.class,
                SalaryQueryImpl.class,SalaryPaymentImpl.class,PretreatmentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty: this bank supplies no custom batch sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty: this bank supplies no custom detail sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new config object on every call rather than caching one.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the uniqueness fields are reported as accNo,
        // TransactionDate, SerialNo, Amount, each compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransactionDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("SerialNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Holds a single rule set under the key "default". Each entry maps a detail field to a
        // source name or to the literal "e". A plain HashMap is used, so, unlike the uniqueness
        // rule, entry order is not kept.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(1);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        // Maps to "SerialNo", the same spelling used as a key in getDetailUniqueRule.
        ruleMap.put("serialNo", "SerialNo");

        result.put("default", ruleMap);
        return result;
    }
}

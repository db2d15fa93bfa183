/*
 * Registers bank version SDE_DC with the framework. It supplies transport settings, display names
 * and login fields, and the service classes for balance, detail and payment requests. It also
 * provides the business settings and the rules for identifying and numbering transaction details.
 * The framework calls these hooks to build its view of the bank. Nothing here holds mutable state:
 * each method returns fresh lists, maps or objects.
 */
package kd.ebg.aqap.banks.sde.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.sde.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerPayImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerQueryPayImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.outter.OutterPayImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.outter.OutterQueryPayImpl;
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

public class SDEDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * 前置机的通讯密码
     */
    public static final String userCipher = "userPassword";

    public static final String LOGIN_SEPARATOR = "loginSeparator";
    public static final String OTHER_SEPARATOR = "otherSeparator";
    /**
     * Key for an optional eight-digit date of the bank's test server. Per its description, it is
     * only set when that date differs from the current system date and is left empty in
     * production.
     */
    public static final String signDate4Test = "signDate4Test";


    @Override
    public void baseConfigInit() {
        // Requests use HTTP, and message text is encoded and decoded as GBK.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("顺德农商银行", "SDEDCMetaDataImpl_0", "ebg-aqap-banks-sde-dc"));
        // Same ID as BankBusinessConfig.getBankVersionID, so both refer to one bank version.
        setBankVersionID("SDE_DC");
        setBankShortName("SDE");
        setBankVersionName(ResManager.loadKDString("顺德农商银行直联版", "SDEDCMetaDataImpl_1", "ebg-aqap-banks-sde-dc"));
        setDescription(ResManager.loadKDString("顺德农商银行", "SDEDCMetaDataImpl_0", "ebg-aqap-banks-sde-dc"));
        // No key names are declared for this version.
        setKeyNames(Lists.newArrayList());
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two login fields: the mandatory password field and the test-date field, which uses a
        // date8 format.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(userCipher, new MultiLangEnumBridge("前置机的通讯密码。", "SDEDCMetaDataImpl_2", "ebg-aqap-banks-sde-dc"))
                        .set2password()
                        .set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig(signDate4Test, new MultiLangEnumBridge("银行测试系统日期。", "SDEDCMetaDataImpl_14", "ebg-aqap-banks-sde-dc"),
                        new MultiLangEnumBridge("银行测试服务器日期非当前系统日期时设置，用于测试跨行支付，正式环境留空。", "SDEDCMetaDataImpl_15", "ebg-aqap-banks-sde-dc"), "", false, true)
                        .set2Date8()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Seven services handle requests for this version: today's balance, transaction details,
        // inner payment and its status query, outer payment and its status query, and payment
        // pretreatment.
        List<Class<? extends IBankService>> bizImplClasses = Lists.newArrayList(TodayBalanceImpl.class, DetailImpl.class,
                InnerPayImpl.class, InnerQueryPayImpl.class,OutterPayImpl.class, OutterQueryPayImpl.class,PretreatmentImpl.class);
        return bizImplClasses;
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list, so no bank-specific batch sequence ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list, so no bank-specific detail sequence ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is returned on each call. Its setting values live in static items, so
        // every instance reads the same values.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the order accNo, TransJnlDate, TransJnlNo. Together these three
        // string-typed fields make up the detail uniqueness rule.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransJnlDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransJnlNo", DetailUniqueTypeEnum.STRING.getType());

        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only one rule set is given, under the key "default". Each entry maps a detail-number
        // component to the field it is taken from; serialNo, for example, comes from TransJnlNo.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "TransJnlNo");
        ruleMap.put("TransJnlNo2", "TransJnlNo2");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Returning true declares that detail queries for this version may cover more than one
        // currency.
        return true;
    }
}

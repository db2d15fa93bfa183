/*
 * Describes this bank channel to the framework: transport settings, display names and version ID,
 * the login fields a customer fills in, the service classes to register, the business property
 * set, and the rules for recognising and numbering statement detail rows. Each overridden hook
 * either sets fields on the inherited template or builds and returns a new object. Apart from the
 * string constants, the hooks share no state.
 */
package kd.ebg.aqap.banks.arcu.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.arcu.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.allocate.AllocPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.batchcollection.BtcCollectPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.batchpay.BtcPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.collection.CollectPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.foreign.ForeignPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.salary.QrySalPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.salary.SalPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.sbank.SbankPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class ARCUDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    public static final String SIGNDATE = "signData";

    public static final String ACCESSNUM = "password";// 用户密码

    /**
     * Key of the agent-pay agreement number login field, built in getBankLoginBanksConfig.
     */
    public static final String BusiNo = "BusiNo";

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        // GBK is the character set for the HTTP exchange set just above.
        this.setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Bank name and description load the same resource key ARCUDCMetaDataImpl_0, so both show
        // the same localized text; editing that entry changes both.
        this.setBankName(ResManager.loadKDString("安徽农信社", "ARCUDCMetaDataImpl_0", "ebg-aqap-banks-arcu-dc",
                new Object[0]));
        this.setBankVersionID("ARCU_DC");
        this.setBankShortName("ARCU");
        this.setBankVersionName(ResManager.loadKDString("安徽农信社直联版", "ARCUDCMetaDataImpl_1", "ebg-aqap-banks-arcu-dc",
                new Object[0]));
        this.setDescription(ResManager.loadKDString("安徽农信社", "ARCUDCMetaDataImpl_0", "ebg-aqap-banks-arcu-dc",
                new Object[0]));
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds two login fields. The password field is turned into a password input by
        // set2password. The BusiNo field's help text says it is needed for the B2EAgentPayeeSalary
        // salary interface, and that the number comes from the agent-pay agreement signed with the
        // bank.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(ACCESSNUM,
                                new MultiLangEnumBridge("用户密码", "ARCUDCMetaDataImpl_2", "ebg-aqap-banks-arcu-dc"), "",
                                false, false)
                        .set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig(BusiNo,
                        new MultiLangEnumBridge("代发协议号", "ARCUDCMetaDataImpl_3", "ebg-aqap-banks-arcu-dc"),
                        new MultiLangEnumBridge("使用代发接口B2EAgentPayeeSalary时需要设置，代发协议号由客户跟银行签订代发协议后获得。",
                                "ARCUDCMetaDataImpl_4", "ebg-aqap-banks-arcu-dc"), "", false, true));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Returns the twelve IBankService implementation classes this channel reports: balance,
        // detail, the payment variants, and the payment query and pretreatment steps.
        return Lists.newArrayList(BalanceImpl.class
                , DetailImpl.class
                , AllocPaymentImpl.class
                , BtcCollectPaymentImpl.class
                , BtcPaymentImpl.class
                , CollectPaymentImpl.class
                , ForeignPaymentImpl.class
                , QrySalPaymentImpl.class
                , SalPaymentImpl.class
                , SbankPaymentImpl.class
                , MainQryPaymentImpl.class
                , PretreatmentImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on every call, so no property state is shared between
        // callers.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the uniqueness fields come out as accNo,
        // TrsDate, HostJnlNo, DCFlag, Amount, each typed as a string; 16 is only the initial
        // capacity.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TrsDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostJnlNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("DCFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // A single rule set is stored under "default". It pairs each field name on the left with a
        // name on the right, for example serialNo with HostJnlNo and oppAccNo with PayeeAcNo. A
        // plain HashMap does not keep entry order.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("oppAccNo", "PayeeAcNo");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "HostJnlNo");
        result.put("default", ruleMap);
        return result;
    }
}

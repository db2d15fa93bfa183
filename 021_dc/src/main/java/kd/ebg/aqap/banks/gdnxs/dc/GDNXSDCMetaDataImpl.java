/*
 * Describes this bank's direct-connect version to the framework. It sets the communication basics
 * (HTTP, timeout 3, GBK), the display names and the two login fields. It also supplies the
 * business property config, the list of service implementation classes and the rules for
 * deduplicating and numbering transaction details. The framework reads each piece through the
 * overridden hooks, so no call order is imposed here.
 */
package kd.ebg.aqap.banks.gdnxs.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.detail.GroupActDetailImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.other.OtherPaymentImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.other.QryOtherPayImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.same.QrySamePayImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.same.SamePaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * @Description 广东农信社元数据类
 */
public class GDNXSDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the communication-password login field. BalanceImpl reads the bank parameter under
     * this same literal and puts it in the request URI, so the two strings must stay equal.
     */
    public static final String accessNumber = "userPassword";
    /**
     * Key of the optional bank test-server date field. Its description says it is used to test
     * transaction details when the test server's date differs from the system date, and is left
     * empty in production.
     */
    public static final  String signDate4Test = "signDate4Test";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("广东农信社", "GDNXSDCMetaDataImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]));
        this.setBankVersionID("GDNXS_DC");
        this.setBankShortName("GDNXS");
        this.setBankVersionName(ResManager.loadKDString("广东农信社直联版", "GDNXSDCMetaDataImpl_1", "ebg-aqap-banks-gdnxs-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("广东农信社", "GDNXSDCMetaDataImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]));
        // No key names are registered for this bank.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds the two login fields in order. The first is the communication password, marked as
        // a password field with an empty description. The second is the test-server date, set as a
        // date field with a description.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(accessNumber,
                        new MultiLangEnumBridge("通讯密码",
                                "GDNXSDCMetaDataImpl_2", "ebg-aqap-banks-gdnxs-dc"),"", false,false).set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig(signDate4Test,
                        new MultiLangEnumBridge("银行测试系统日期",
                                "GDNXSDCMetaDataImpl_3", "ebg-aqap-banks-gdnxs-dc"),
                        new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，用于测试交易明细，正式环境留空",
                                "GDNXSDCMetaDataImpl_4", "ebg-aqap-banks-gdnxs-dc"),"", false,true).set2Date8()
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is returned per call. Its detail choice is read through a
        // static item, so every instance reports the same selection.
        return new BankBusinessConfig();
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Both DetailImpl and GroupActDetailImpl are registered, matching the two interfaces
        // offered by the detail choice in BankBusinessConfig.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                OtherPaymentImpl.class,
                QryOtherPayImpl.class,
                QrySamePayImpl.class,
                SamePaymentImpl.class,
                PretreatmentImpl.class,
                GroupActDetailImpl.class
        );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the insertion order, so the uniqueness fields are presented in the
        // listed order. Amount is typed BIGDECIMAL, so values such as 10.5 and 10.50 are compared
        // as numbers where the type is honoured; the other four fields are strings. HostJnlNo_1 is
        // a key distinct from HostJnlNo.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransactionDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostJnlNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.BIGDECIMAL.getType());
        result.put("HostJnlNo_1", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // A single rule set is stored under "default". It maps logical detail fields to the names
        // used in the detail data, for example oppAccNo from PeerAcNo and serialNo from HostJnlNo.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo","PeerAcNo");
        ruleMap.put("transDate","transDate");
        ruleMap.put("Amount","Amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo","HostJnlNo");
        result.put("default", ruleMap);
        return result;
    }

}

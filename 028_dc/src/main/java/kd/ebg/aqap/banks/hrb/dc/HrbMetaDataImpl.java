/*
 * Registers the HRB_DC bank version with the framework. It sets the transport defaults (HTTP,
 * timeout 3, UTF-8), the display names, one extra basic setting for a signing server port, and two
 * login parameters. It also lists the service classes, the business property config and the fields
 * that identify a detail record. The CUST_NO login key declared here is read back by
 * TodayBalanceImpl when it builds each request header. No batch or detail sequence-ID creators are
 * supplied.
 */
package kd.ebg.aqap.banks.hrb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hrb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.hrb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.hrb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.hrb.dc.service.payment.inner.PayImpl;
import kd.ebg.aqap.banks.hrb.dc.service.payment.inner.QueryPayImpl;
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
 *
 * 哈尔滨银行
 */
public class HrbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    // 企业操作员
    public static final String CUST_NO = "CUST_NO";
    public static final String OPERATOR = "OPERATOR";
    // 登录密码
    public static final String CIPHER = "PASSWORD";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        // The unit of this timeout is defined by the framework, not here.
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("哈尔滨银行", "HrbMetaDataImpl_0", "ebg-aqap-banks-hrb-dc"));
        setBankVersionID("HRB_DC");
        setBankShortName("HRB");
        setBankVersionName(ResManager.loadKDString("哈尔滨银行直联版", "HrbMetaDataImpl_1", "ebg-aqap-banks-hrb-dc"));
        setDescription(ResManager.loadKDString("哈尔滨银行", "HrbMetaDataImpl_0", "ebg-aqap-banks-hrb-dc"));
        // No key names are declared for this version.
        setKeyNames(Lists.newArrayList());

    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds one basic setting, "signPort", with an empty default, converted to an integer port
        // input; the two false flags are passed as given to BankLoginConfigUtil.
        return Lists
                .newArrayList(
                        BankLoginConfigUtil.getMlBankLoginConfig("signPort",
                                new MultiLangEnumBridge("签名服务器端口", "HrbMetaDataImpl_2",
                                        "ebg-aqap-banks-hrb-dc"), "", false, false).set2IntegerPort()
                );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The operator login name is stored under CUST_NO with a name, a help text and an empty
        // default; the password is stored under the key "PASSWORD" and marked as a password input.
        return
                Lists.newArrayList(
                        BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO,
                                new MultiLangEnumBridge("企业操作员",
                                        "HrbMetaDataImpl_3", "ebg-aqap-banks-hrb-dc"),
                                new MultiLangEnumBridge(
                                        "在网上银行的各种级别操作员的登录名，转账交易限定为操作复核员。",
                                        "HrbMetaDataImpl_4", "ebg-aqap-banks-hrb-dc"), ""
                        ),
                        BankLoginConfigUtil.getMlBankLoginConfig(CIPHER,
                                new MultiLangEnumBridge("操作员网银登录密码。",
                                        "HrbMetaDataImpl_5", "ebg-aqap-banks-hrb-dc")).set2password()
                );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Inner and outer payment and payment-query services are both registered. The outer
        // classes are fully qualified because their simple names clash with the imported inner
        // ones.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.hrb.dc.service.payment.outer.PayImpl.class,
                QueryPayImpl.class,
                kd.ebg.aqap.banks.hrb.dc.service.payment.outer.QueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: this version registers no batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: this version registers no detail sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the five fields in insertion order: account number, transfer date,
        // ERP flow number, debit/credit flag and amount. Each field is typed as STRING. Two
        // details that agree on all five values share the same rule key.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("erpFlowNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("DCFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranAmt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

/*
 * Describes this bank connection to the framework: transport settings, bank identity, extra login
 * fields, the service classes for balance, detail, payment and payroll calls, and the rules for
 * telling transaction details apart. The framework calls these overrides. getPropertyConfig links
 * in BankBusinessConfig, so its per-account items become part of this bank version.
 */
package kd.ebg.aqap.banks.gxnx.cmp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary.QuerySalaryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.samebank.PayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class GxrcuMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of the two login entries built in getBankLoginBanksConfig: the online-banking customer
     * number and the group number.
     */
    public static String CUSTOM_NO = "custom_no";
    public static String GROUP_NO = "group_no";

    @Override
    public void baseConfigInit() {
        // Requests go over HTTP in UTF-8, and the timeout of 3 is passed to the template as is.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("广西农信银行", "GxrcuMetaDataImpl_0", "ebg-aqap-banks-gxnx-cmp"));
        // GXNX_CMP is the version ID for this bank version. The bank name and the description both
        // load resource key GxrcuMetaDataImpl_0, so they show the same localized text.
        this.setBankVersionID("GXNX_CMP");
        this.setBankShortName("GXNX");
        this.setBankVersionName(ResManager.loadKDString("广西农信银行公网版", "GxrcuMetaDataImpl_1", "ebg-aqap-banks-gxnx-cmp"));
        this.setDescription(ResManager.loadKDString("广西农信银行", "GxrcuMetaDataImpl_0", "ebg-aqap-banks-gxnx-cmp"));
        // Sets an empty key-name list rather than leaving the value unset.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds a signing service port with an empty default and a signing protocol defaulting to
        // HTTP. The two entries also differ in their first boolean flag.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(
                "signPort",
                new MultiLangEnumBridge("签名服务端口", "GxrcuMetaDataImpl_2", "ebg-aqap-banks-gxnx-cmp"),
                new MultiLangEnumBridge("签名服务端口", "GxrcuMetaDataImpl_2", "ebg-aqap-banks-gxnx-cmp"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名协议", "GxrcuMetaDataImpl_3", "ebg-aqap-banks-gxnx-cmp"),
                        new MultiLangEnumBridge(), "HTTP", true, false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Both entries start empty. The group-number description says the bank provides the number
        // when the customer signs up for group business.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        CUSTOM_NO,
                        new MultiLangEnumBridge("网银客户号",
                                "GxrcuMetaDataImpl_4",
                                "ebg-aqap-banks-gxnx-cmp"),
                        new MultiLangEnumBridge("网银客户号",
                                "GxrcuMetaDataImpl_4",
                                "ebg-aqap-banks-gxnx-cmp"),
                        "",
                        false,
                        false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        GROUP_NO,
                        new MultiLangEnumBridge("集团编号",
                                "GxrcuMetaDataImpl_5",
                                "ebg-aqap-banks-gxnx-cmp"),
                        new MultiLangEnumBridge("客户签约集团业务时，由银行营业网银提供。",
                                "GxrcuMetaDataImpl_6",
                                "ebg-aqap-banks-gxnx-cmp"),
                        "",
                        false,
                        false
                )
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers ten service classes. The cross-bank and sub-account PayImpl and the
        // sub-account QueryPayImpl use full package names because their simple names clash with
        // the imported same-bank PayImpl and QueryPayImpl.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.gxnx.cmp.services.payment.diffbank.PayImpl.class,
                QueryPayImpl.class,
                SalaryPayImpl.class,
                QuerySalaryPayImpl.class,
                kd.ebg.aqap.banks.gxnx.cmp.services.payment.sub.PayImpl.class,
                kd.ebg.aqap.banks.gxnx.cmp.services.payment.sub.QueryPayImpl.class,
                PretreatmentImpl.class
                );
    }

    /**
     * Builds a new BankBusinessConfig on each call.
     */
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the order accNo, transferDate, hostSeqNb, and each field is
        // declared string-typed.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("hostSeqNb", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Under the single "default" entry, rule keys map to detail field names, for example
        // oppAccNo to oppositeAccount and serialNo to hostSeqNb. The keys are kept as written,
        // including the capitalized Amount.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppositeAccount");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "payAmount");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "hostSeqNb");

        result.put("default", ruleMap);
        return result;
    }

}

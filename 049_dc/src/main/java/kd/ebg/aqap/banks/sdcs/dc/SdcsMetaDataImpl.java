/*
 * Registers the SDCS_DC bank version with the framework, and FBEMetaDataTemplate calls it through
 * these overrides. It sets the transport (HTTP, GBK, timeout 3) and the bank's names. It declares
 * the extra signing and login fields operators fill in, and lists the service classes for balance,
 * transaction detail, payments and salary payment. It also returns the parameter set from
 * BankBusinessConfig and defines the field-to-field rules for numbering and de-duplicating
 * transaction details.
 */
package kd.ebg.aqap.banks.sdcs.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.PaymentQuery;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.interbank.InterBankPayImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.salary.PaymentImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.salary.QueryPaymentImpl;
import kd.ebg.aqap.banks.sdcs.dc.services.payment.samebank.SameBankPayImpl;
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

public class SdcsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These are public login-field keys. Service code can look up the values entered for
     * getBankLoginBanksConfig's fields under the same names.
     */
    public static final String CST_NO = "cstNo";
    public static final String USER_NO = "userNo";
    public static final String USER_ID = "userId";
    public static final String CONST_ID = "constid";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        // The unit of this timeout is decided by the framework that reads it.
        setTimeOut(3);
        // Request and response text is encoded with GBK.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("山东城商行联盟","SdcsMetaDataImpl_0", "ebg-aqap-banks-sdcs-dc"));
        // This must stay equal to BankBusinessConfig.getBankVersionID, "SDCS_DC". Otherwise the
        // parameter set would be registered under a different version.
        setBankVersionID("SDCS_DC");
        setBankShortName("SDCS");
        setBankVersionName(ResManager.loadKDString("山东城商行联盟","SdcsMetaDataImpl_0", "ebg-aqap-banks-sdcs-dc"));
        setDescription(ResManager.loadKDString("山东城商行联盟","SdcsMetaDataImpl_0", "ebg-aqap-banks-sdcs-dc"));
        // The key-name list is empty.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // These two fields supplement the basic connection settings: the front-end machine's
        // signing port (no default) and the signing protocol (default "TCP"). The two booleans
        // differ only in the third argument, true for the protocol and false for the port.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("前置机签名端口号","SdcsMetaDataImpl_1", "ebg-aqap-banks-sdcs-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议","SdcsMetaDataImpl_2", "ebg-aqap-banks-sdcs-dc"), "TCP", true, false)
        );
    }

    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Four bank login fields are defined under the constants above, each with an empty
        // default. setDesc is chained on the operator-number entry and its result goes into the
        // list, so the entry carries an extra description.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CST_NO, new MultiLangEnumBridge("客户号","SdcsMetaDataImpl_3", "ebg-aqap-banks-sdcs-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_ID, new MultiLangEnumBridge("客户ID标识","SdcsMetaDataImpl_4", "ebg-aqap-banks-sdcs-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_NO, new MultiLangEnumBridge("企业操作员号","SdcsMetaDataImpl_5", "ebg-aqap-banks-sdcs-dc"), "", false, false)
                        .setDesc(new MultiLangEnumBridge("网银中合法的企业操作员号","SdcsMetaDataImpl_6", "ebg-aqap-banks-sdcs-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(CONST_ID, new MultiLangEnumBridge("银行提供的固定编号","SdcsMetaDataImpl_31", "ebg-aqap-banks-sdcs-dc"), "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the service implementations offered for this version: today's balance,
        // transaction detail, three payment kinds, then salary payment, payment query and salary
        // payment query.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                AllocationPayImpl.class,
                InterBankPayImpl.class,
                SameBankPayImpl.class,
                //工资代发pay
                PaymentImpl.class,
                PaymentQuery.class,
                //工资代发查询
                QueryPaymentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creator is registered for this version.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence-ID creator is registered either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call. Its items are static, so every instance
        // shares the same items.
        return new BankBusinessConfig();
    }
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // The outer map has one entry, "default", which holds the rule map built below.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo","accNo");
        // oppAccNo, Amount and cdFlag are mapped to the literal "e". The other keys are mapped to
        // a field name.
        ruleMap.put("oppAccNo","e");
        ruleMap.put("transDate","transDate");
        ruleMap.put("Amount","e");
        ruleMap.put("cdFlag","e");
        // The detail's serialNo is taken from transferFlowNo. Date and account keep their own
        // names.
        ruleMap.put("serialNo","transferFlowNo");
        result.put("default", ruleMap);
        return result;
    }
    @Override
    public Map<String,String> getDetailUniqueRule() {
        // LinkedHashMap keeps the keys in insertion order, so the detail unique key is built from
        // accNo, then transferDate, then transferFlowNo, each typed as STRING.
        Map<String,String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        // This key is transferDate, while getDetailNoRule uses transDate. Each rule reads the
        // field name written in it.
        result.put("transferDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferFlowNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

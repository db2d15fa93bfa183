/*
 * Registers this bank version with the framework. It supplies the identity and display names, HTTP
 * transport settings, the three login parameters a user must fill in, and the service
 * implementations the framework may dispatch to. It also supplies the property config and the
 * rules for detail uniqueness and detail numbering. The key constants are the names that service
 * code reads from the request's bank parameters; for example, BalanceImpl reads "userCif" as the
 * password. No custom batch or detail sequence ID creators are registered.
 */
package kd.ebg.aqap.banks.gyb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.balance.BalanceImpl;
import kd.ebg.aqap.banks.gyb.dc.detail.DetailImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.QueryPayImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.aggregate.AggregatePayImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.aggregate.QueryAggregatePayImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank.TransferOtherBankQueryImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.samebank.TransferSameBankImpl;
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

public class GybDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login parameter keys. The login config stores values under these names, and request-time
     * code looks them up by the same strings, so renaming one breaks that lookup.
     */
    public static final String USERID = "userID";
    public static final String USERCIF = "userCif";
    public static final String OPERATORID = "operatorID";

    public void metaDataInit() {
        setBankName(ResManager.loadKDString("贵阳银行", "GybDcMetaDataImpl_0", "ebg-aqap-banks-gyb-dc", new Object[0]));
        setBankVersionID("GYB_DC");
        setBankShortName("GYB");
        setBankVersionName(ResManager.loadKDString("贵阳银行直联版", "GybDcMetaDataImpl_1", "ebg-aqap-banks-gyb-dc", new Object[0]));
        // The description reuses the resource key of the bank name, so both show the same
        // localized text.
        setDescription(ResManager.loadKDString("贵阳银行", "GybDcMetaDataImpl_0", "ebg-aqap-banks-gyb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // All three entries are non-nullable. The userCif entry is flagged as a password field,
        // and BalanceImpl URL-encodes its value into the request URI.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USERID, new MultiLangEnumBridge("用户ID", "GybDcMetaDataImpl_2", "ebg-aqap-banks-gyb-dc"))
                        .set2Nullable(false)
                        .setDesc(new MultiLangEnumBridge("财务系统用户ID", "GybDcMetaDataImpl_3", "ebg-aqap-banks-gyb-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(USERCIF, new MultiLangEnumBridge("密码", "GybDcMetaDataImpl_4", "ebg-aqap-banks-gyb-dc"))
                        .set2password()
                        .set2Nullable(false)
                        .setDesc(new MultiLangEnumBridge("银行提供", "GybDcMetaDataImpl_5", "ebg-aqap-banks-gyb-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(OPERATORID, new MultiLangEnumBridge("操作员ID", "GybDcMetaDataImpl_6", "ebg-aqap-banks-gyb-dc"))
                        .set2Nullable(false)
                        .setDesc(new MultiLangEnumBridge("网银操作员ID", "GybDcMetaDataImpl_7", "ebg-aqap-banks-gyb-dc")));
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Two classes are named TransferOtherBankImpl, so the one in the superBank package is
        // written fully qualified to avoid clashing with the import. Implementations for both
        // payment routes, aggregate and per-transfer, are registered together.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class,
                TransferOtherBankImpl.class,
                kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank.TransferOtherBankImpl.class,
                TransferOtherBankQueryImpl.class,
                TransferSameBankImpl.class,
                QueryPayImpl.class,
                PretreatmentImpl.class,
                AggregatePayImpl.class,
                QueryAggregatePayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means no bank-specific batch sequence ID creator is used; the same holds
        // for detail sequence IDs below.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        /*根据实际的情况定义明细唯一性控制规则*/
        Map<String, String> result = new LinkedHashMap<>(16);
        // A LinkedHashMap keeps the insertion order of these five fields. Two detail records that
        // match on account, host transaction date, host journal number, credit/debit indicator and
        // amount count as the same record, with every field compared as a string.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostTxnDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostJournalNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("CrDtIndicator", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Holds one rule set under the key "default", mapping each detail-number component to the
        // value it is built from.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        // serialNo comes from HostJournalNo, the same field that the uniqueness rule above uses.
        ruleMap.put("serialNo", "HostJournalNo");
        ruleMap.put("BEIZHU", "BEIZHU");
        result.put("default", ruleMap);
        return result;
    }
}

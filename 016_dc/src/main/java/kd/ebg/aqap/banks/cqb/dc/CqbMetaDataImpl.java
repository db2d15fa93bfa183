/*
 * Describes this bank's direct-connect version to the framework, which reads each part through the
 * overridden methods. The parts are the base transport settings, the bank names and version id,
 * and the extra login fields. They also include the service classes, the batch sequence creator,
 * the property config and the rules for keying transaction detail. The CUST_NO and TEST_TIME keys
 * defined here match the literal names CQB_DC_Packer reads from the request context when it builds
 * the request head and the detail dates.
 */
package kd.ebg.aqap.banks.cqb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cqb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.cqb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.cqb.dc.services.payment.PayImpl;
import kd.ebg.aqap.banks.cqb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.cqb.dc.services.payment.QueryPayImpl;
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
 * 重庆银行 直连版
 *
 */
public class CqbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login parameter key for the customer number; CQB_DC_Packer reads the same name and puts its
     * value in every request head as MasterId.
     */
    public static final String CUST_NO = "CUST_NO";
    /**
     * Login parameter key for a fixed test date in yyyyMMdd form; when it is set, CQB_DC_Packer
     * sends it as both the start and the end date of detail queries.
     */
    public static final String TEST_TIME="TEST_TIME";
    @Override
    public void baseConfigInit() {
        // Requests go over TCP and are encoded in GBK, with a timeout of 3 in whatever unit the
        // template applies.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        //【银行基础信息定义】
        setBankName(ResManager.loadKDString("重庆银行","CqbMetaDataImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]));
        setBankVersionID("CQB_DC");
        setBankShortName("CQB");
        setBankVersionName(ResManager.loadKDString("重庆银行直联版","CqbMetaDataImpl_1", "ebg-aqap-banks-cqb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("重庆银行","CqbMetaDataImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds a signature-service port field, which is optional, unmasked, has no default and is
        // stored as an integer port. It also adds a read-only signature protocol field fixed to
        // TCP.
        List<BankLoginConfig> basicSuppleMents = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "signPort", //【签名服务端口号】
                        new MultiLangEnumBridge( "签名服务端口号","CqbMetaDataImpl_2",  "ebg-aqap-banks-cqb-dc"),
                        new MultiLangEnumBridge("不修改","CqbMetaDataImpl_3", "ebg-aqap-banks-cqb-dc"), //【描述】
                        "", //【默认值】
                        false, //【必填】
                        false //【是否掩码】
                ).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "signProtocol", //【签名服务协议】
                        new MultiLangEnumBridge("签名协议","CqbMetaDataImpl_4", "ebg-aqap-banks-cqb-dc"),
                        "TCP"
                ).set2ReadOnly()
        );
        return basicSuppleMents;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The order markers give the form order: customer number first, test date second. Both
        // fields are optional with empty defaults, and the test date is masked and set as an
        // 8-digit date to be left empty in production.
        return Lists.newArrayList(
                //order==0
                BankLoginConfigUtil.getMlBankLoginConfig(
                        CUST_NO, //【客户号】
                        new MultiLangEnumBridge("客户号","CqbMetaDataImpl_5", "ebg-aqap-banks-cqb-dc"),
                        new MultiLangEnumBridge("客户号(标识企业身份，与网银的客户号一致)。","CqbMetaDataImpl_6", "ebg-aqap-banks-cqb-dc"), //【描述】
                        "", //【默认值】
                        false, //【必填】
                        false //【是否掩码】
                ),
                //order==1
                BankLoginConfigUtil.getMlBankLoginConfig(
                        TEST_TIME, //【测试环境时间】
                        new MultiLangEnumBridge("测试环境时间","CqbMetaDataImpl_7", "ebg-aqap-banks-cqb-dc"),
                        new MultiLangEnumBridge("测试环境使用，格式为yyyyMMdd，正式环境留空。","CqbMetaDataImpl_8", "ebg-aqap-banks-cqb-dc"), //【描述】
                        "",
                        false, //【必填】
                        true //【是否掩码】
                ).set2Date8())
                ;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service implementations registered for this bank: balance, detail, payment, payment
        // status query and payment pretreatment.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                QueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Batch sequence ids for this bank come only from CQB_DC_BankBatchSeqIdCreator.
        return Lists.newArrayList(CQB_DC_BankBatchSeqIdCreator.class);
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence creator is registered, so the list is empty.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the five fields in insertion order: accNo, TransDate,
        // TransSeqNo, TransMark and TransAmt, each typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransSeqNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransMark", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransAmt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule(){
        // One rule map is stored under the key "default"; each entry pairs a key with a field
        // name, for example Amount with TransAmt and serialNo with TransSeqNo.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "OppAcct");
        ruleMap.put("transDate","transDate");
        ruleMap.put("Amount","TransAmt");
        ruleMap.put("cdFlag","e");
        ruleMap.put("serialNo","TransSeqNo");
        result.put("default",ruleMap);
        return result;
    }

}

/*
 * Registers the bank's direct-connection channel with the framework. It supplies the exchange
 * settings and the labels for the generic IP and port fields, the bank's identity, and the extra
 * login fields that operators fill in. It also supplies the service classes for balance, detail,
 * payment, payment query and pretreatment, the business property set, and the rules used to key
 * and index transaction details. The framework calls each override; none of the methods here call
 * one another, so they can be changed independently.
 */
package kd.ebg.aqap.banks.bbgb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.payment.PayImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 北部湾银行元数据类型定义
 */
public class BBGBMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These key strings are the field names passed to getMlBankLoginConfig below: ciperPort in the
     * basic supplement, the other four in the bank login list, so renaming one changes the name
     * its field is registered under.
     */
    public static String ciperPort = "ciper_port";//信封服务端口
    public static String customNo = "custom_no";
    public static String userId = "user_id";
    public static String customSN = "custom_sn";
    public static String bankPublicSN = "bank_public_sn";

    @Override
    public void baseConfigInit() {
        // Sets protocol, timeout and charset first; the builder then relabels the generic IP and
        // port fields as the security box address and its communication port, while the signing
        // and envelope ports are added separately in getBasicConfigSupplement.
        setExchangeProtocol("HTTP");
        setTimeOut(3);//设置银行系统的超时时间
        setCharSet("UTF-8");
        builder()
                .ipName(new MultiLangEnumBridge("信安盒子IP地址","BBGBMetaDataImpl_0", "ebg-aqap-banks-bbgb-dc"))
                .ipDesc(new MultiLangEnumBridge("信安盒子部署IP地址","BBGBMetaDataImpl_1", "ebg-aqap-banks-bbgb-dc"))
                .portName(new MultiLangEnumBridge("通讯服务端口","BBGBMetaDataImpl_2", "ebg-aqap-banks-bbgb-dc"))
                .portDesc(new MultiLangEnumBridge("信安盒子通信服务端口","BBGBMetaDataImpl_3", "ebg-aqap-banks-bbgb-dc"))
                .build();
    }

    @Override
    public void metaDataInit() {
        // Display texts go through ResManager with a resource key and the module name so they can
        // be localised, while the version ID and short name are plain codes.
        setBankName(ResManager.loadKDString("北部湾银行", "BBGBMetaDataImpl_4", "ebg-aqap-banks-bbgb-dc"));
        setBankVersionID("BBGB_DC");
        setBankShortName("BBGB");
        setBankVersionName(ResManager.loadKDString("北部湾银行直联系统", "BBGBMetaDataImpl_5", "ebg-aqap-banks-bbgb-dc"));
        setDescription(ResManager.loadKDString("北部湾银行", "BBGBMetaDataImpl_6", "ebg-aqap-banks-bbgb-dc"));
        // An empty list is passed, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());

    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds three fields on top of the generic IP and port. Only signProtocol gets a non-empty
        // default, "HTTP", and a true first flag; signPort and ciperPort pass an empty default
        // with both flags false.
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig("signPort",
                        new MultiLangEnumBridge("签名服务端口","BBGBMetaDataImpl_7", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge("信安盒子签名服务端口。","BBGBMetaDataImpl_8", "ebg-aqap-banks-bbgb-dc"),
                        "",
                        false,
                        false),

                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名协议","BBGBMetaDataImpl_9", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge(),
                        "HTTP",
                        true,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig(BBGBMetaDataImpl.ciperPort,
                        new MultiLangEnumBridge("信封服务端口","BBGBMetaDataImpl_10", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge("信安盒子数字信封服务端口。","BBGBMetaDataImpl_11", "ebg-aqap-banks-bbgb-dc"),
                        "",
                        false,
                        false)
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The four bank-issued fields use the key constants above. The user ID reuses description
        // key BBGBMetaDataImpl_13 from the customer number, so both fields show the same text. The
        // inherited testServerDate8 is appended as the fifth entry.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(BBGBMetaDataImpl.customNo,
                new MultiLangEnumBridge("客户号","BBGBMetaDataImpl_12", "ebg-aqap-banks-bbgb-dc"),
                new MultiLangEnumBridge("银行提供","BBGBMetaDataImpl_13", "ebg-aqap-banks-bbgb-dc"),
                "",
                false,
                false),

                BankLoginConfigUtil.getMlBankLoginConfig(BBGBMetaDataImpl.userId,
                        new MultiLangEnumBridge("用户ID","BBGBMetaDataImpl_14", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge("银行提供","BBGBMetaDataImpl_13", "ebg-aqap-banks-bbgb-dc"),
                        "",
                        false,
                        false),

                BankLoginConfigUtil.getMlBankLoginConfig(BBGBMetaDataImpl.customSN,
                        new MultiLangEnumBridge("客户SN","BBGBMetaDataImpl_15", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge("加签、解数字信封使用。","BBGBMetaDataImpl_16", "ebg-aqap-banks-bbgb-dc"),
                        "",
                        false,
                        false),

                BankLoginConfigUtil.getMlBankLoginConfig(BBGBMetaDataImpl.bankPublicSN,
                        new MultiLangEnumBridge("银行公钥证书SN","BBGBMetaDataImpl_19", "ebg-aqap-banks-bbgb-dc"),
                        new MultiLangEnumBridge("制作数字信封、安全HTTP服务接口使用，银行提供。","BBGBMetaDataImpl_20", "ebg-aqap-banks-bbgb-dc"),
                        "",
                        false,
                        false),

                testServerDate8
        );
    }

    /**
     * 输出该银行提供的所有实现类【可以多服务】
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Five service classes are returned; a new service class for this bank needs an entry here
        // to be reported to the framework.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PayImpl.class,
                QueryPayImpl.class, PretreatmentImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call, and its payment and detail items become
        // this bank's property set.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the rule always lists accNo, tranDate, reference
        // and rateSeqNo in that order. Each field is typed as a string, and together they form one
        // combined key for a detail record.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("reference", DetailUniqueTypeEnum.STRING.getType());
        result.put("rateSeqNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * 明细索引规则
     * 格式： key：业务用途别名 value：rule
     * rule中的key：现金流平台的实体字段 value：访问对账明细的表达式字符串
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only the "default" alias is defined. Each key is a platform entity field and each value
        // is the detail field read for it; for example, oppAccNo reads othBaseAcctNo and Amount
        // reads tranAmt.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "othBaseAcctNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "tranAmt");
        ruleMap.put("cdFlag", "rateSeqNo");
        ruleMap.put("serialNo", "reference");
        result.put("default", ruleMap);

        return result;
    }

}

/*
 * Describes the BJB_OPA bank version to the surrounding framework: exchange defaults, display
 * names, and the configuration fields for the bank gateway, the proxy, login and uploaded keys. It
 * also lists the service classes for today's balance, today's detail, payment, pretreatment and
 * payment query, and gives the rules for identifying and numbering transaction details. The public
 * string constants are shared keys. The gateway, login and key-upload builders pass one as the
 * first argument, so each such entry's key equals its constant's value. getConcurrencyConfig is
 * the only method that edits a list it gets from the parent. The version ID set in metaDataInit
 * matches the one reported by BankBusinessConfig, which getPropertyConfig returns.
 */
package kd.ebg.aqap.banks.bjb.opa;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.bjb.opa.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.bjb.opa.service.payment.PaymentImpl;
import kd.ebg.aqap.banks.bjb.opa.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.bjb.opa.service.payment.QueryPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class BjbOpaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Each constant's value is the key its configuration entry is built under, so changing a value
     * changes that key for every builder that uses the constant.
     */
    public static final String appId = "appId";//即应用ID，银行提供
    public static final String publicKey = "publicKey";//平台公钥
    public static final String appPublicKey = "appPublicKey";//平台-应用公钥
    public static final String merchantPrivate = "merchantPrivate";//私钥
    public static final String KeyStringA1 = "KeyStringA1";//A1级密钥
    public static final String KeyStringA2 = "KeyStringA2";//A2级密钥
    public static final String openCaName = "openCaName";//开放平台证书名字
    public static final String openCaDir = "openCaDir";//开放平台证书路径
    public static final String caTopic = "caTopic";//BJCA数字证书主题
    public static final String caPawd = "caPawd";//证书密码
    public static final String caName = "caName";//数字证书名字
    public static final String caPrefix = "caPrefix";//数字证书路径
    public static final String loginUserID = "loginUserID";//登录用户号
    public static final String loginUserPWD = "loginUserPWD";//登录用户密码
    public static final String publicUrl = "publicUrl";
    /**
     * openIp, openPort and openProtocol key the three gateway entries built in getBankFrontConfig.
     */
    public static final String openIp = "openIp";
    public static final String openPort = "openPort";
    public static final String openProtocol = "openProtocol";
    /**
     * groupId and logonId key the last two login entries in getBankLoginBanksConfig.
     */
    public static final String groupId = "groupId";
    public static final String logonId = "logonId";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description below use the same resource key, BjbOpaMetaDataImpl_0,
        // so both show the same localized text.
        setBankName(ResManager.loadKDString("北京银行","BjbOpaMetaDataImpl_0","ebg-aqap-banks-bjb-opa",new Object[0]));
        // This ID must stay in step with BankBusinessConfig.getBankVersionID.
        setBankVersionID("BJB_OPA");
        setBankShortName("BJB");
        setBankVersionName(ResManager.loadKDString("北京银行开放平台版", "BjbOpaMetaDataImpl_1", "ebg-aqap-banks-bjb-opa", new Object[0]));
        setDescription(ResManager.loadKDString("北京银行","BjbOpaMetaDataImpl_0","ebg-aqap-banks-bjb-opa",new Object[0]));
        // An empty, non-null list is set, so this version declares no key names here.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {

        // The local variables shadow the static constants of the same names, so each key is
        // written as BjbOpaMetaDataImpl.openIp and so on; without the qualifier, the half-built
        // local would be referenced instead.
        BankLoginConfig openIp = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.openIp, new MultiLangEnumBridge("服务网关地址",
                "BjbOpaMetaDataImpl_2", "ebg-aqap-banks-bjb-opa"), new MultiLangEnumBridge("", "", ""), "", false, false);
        // The port is restricted to an integer no larger than 65535, the highest TCP port number.
        BankLoginConfig openPort = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.openPort, new MultiLangEnumBridge("端口号",
                "BjbOpaMetaDataImpl_3", "ebg-aqap-banks-bjb-opa"), new MultiLangEnumBridge("", "", ""), "", false,false).set2Integer().set2MaxValueNum(65535);
        // This overload takes a choice list, HTTP or HTTPS, with HTTPS preselected, unlike the
        // HTTP set in baseConfigInit.
        BankLoginConfig openProtocol = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.openProtocol, new MultiLangEnumBridge("通讯协议",
                "BjbOpaMetaDataImpl_4", "ebg-aqap-banks-bjb-opa"), new MultiLangEnumBridge("", "", ""), Lists.newArrayList(new MultiLangEnumBridge("HTTP", "", ""), new MultiLangEnumBridge("HTTPS", "", "")), "HTTPS", false, false, false);

        return Lists.newArrayList(openIp, openPort, openProtocol);
    }

    @Override
    public List<BankLoginConfig> getConcurrencyConfig() {
        List<BankLoginConfig> concurrencyConfig = super.getConcurrencyConfig();
        for (BankLoginConfig bankLoginConfig : concurrencyConfig) {
            bankLoginConfig.setHidden(true);
        }
        return concurrencyConfig;
    }



    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        BankLoginConfig ip = BankLoginConfigUtil.getMlBankLoginConfig("ip",
                new MultiLangEnumBridge("金蝶代理服务ip地址",
                    "BjbOpaMetaDataImpl_5", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", ""),
                super.host,false, false);
        BankLoginConfig port = BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                new MultiLangEnumBridge(ResManager.loadKDString("金蝶代理服务端口号",
                        "BjbOpaMetaDataImpl_6", "ebg-aqap-banks-bjb-opa", new Object[0]), "", ""),
                new MultiLangEnumBridge("", "", ""),
                super.port, false, false).set2Integer().set2MaxValueNum(65535);
        // The inherited protocol name is upper-cased as the default, and the field is hidden
        // whatever isProtocolReadonly says.
        BankLoginConfig exchangeProtocol = BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                super.getMlExProtocolName(),
                super.protocol.toUpperCase(), super.isProtocolReadonly, false).setHidden(true);
        // The label gives the unit as minutes, and the inherited timeout is turned into a string
        // because entry defaults are strings.
        BankLoginConfig timeout = BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                new MultiLangEnumBridge("超时设置(单位：分钟)", "BjbOpaMetaDataImpl_7", "ebg-aqap-banks-bjb-opa"),
                String.valueOf(super.timeout), false, false).set2Integer();
        BankLoginConfig charset = BankLoginConfigUtil.getMlBankLoginConfig("charset",
                new MultiLangEnumBridge("字符集", "BjbOpaMetaDataImpl_8", "ebg-aqap-banks-bjb-opa"),
                "UTF-8", false, false).setHidden(true);

        return Lists.newArrayList(ip, port, exchangeProtocol, timeout,charset);
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        BankLoginConfig appId2 = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.appId,
                new MultiLangEnumBridge("appId", "", ""),
                new MultiLangEnumBridge("即应用ID，银行提供", "BjbOpaMetaDataImpl_9", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig openCaName = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.openCaName,
                new MultiLangEnumBridge("开放平台证书名字", "BjbOpaMetaDataImpl_10", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("开放平台证书名字", "BjbOpaMetaDataImpl_10", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig openCaDir = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.openCaDir,
                new MultiLangEnumBridge("开放平台证书路径", "BjbOpaMetaDataImpl_11", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("开放平台证书路径", "BjbOpaMetaDataImpl_11", "ebg-aqap-banks-bjb-opa"), "", false, false);
        // For the four certificate entries the label reads as BJCA, while the description text
        // refers to the partner's certificate.
        BankLoginConfig caTopic = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.caTopic,
                new MultiLangEnumBridge("BJCA数字证书主题", "BjbOpaMetaDataImpl_12", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("合作方证书主题", "BjbOpaMetaDataImpl_13", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig caName = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.caName,
                new MultiLangEnumBridge("BJCA数字证书名字", "BjbOpaMetaDataImpl_14", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("合作方证书名字", "BjbOpaMetaDataImpl_15", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig caPawd = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.caPawd,
                new MultiLangEnumBridge("BJCA数字证书密码", "BjbOpaMetaDataImpl_16", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("合作方证书密码", "BjbOpaMetaDataImpl_17", "ebg-aqap-banks-bjb-opa"), "", false, false, true);
        BankLoginConfig caPrefix = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.caPrefix,
                new MultiLangEnumBridge("BJCA数字证书路径", "BjbOpaMetaDataImpl_18", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("合作方证书路径", "BjbOpaMetaDataImpl_19", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig loginUserID = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.loginUserID,
                new MultiLangEnumBridge("登录用户号", "BjbOpaMetaDataImpl_20", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("登录用户号", "BjbOpaMetaDataImpl_20", "ebg-aqap-banks-bjb-opa"), "", false, false);
        BankLoginConfig loginUserPWD = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.loginUserPWD,
                new MultiLangEnumBridge("登录用户密码", "BjbOpaMetaDataImpl_21", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("登录用户密码", "BjbOpaMetaDataImpl_21", "ebg-aqap-banks-bjb-opa"), "", false, false, true);
        BankLoginConfig groupId = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.groupId,
                new MultiLangEnumBridge("集团ID", "BjbOpaMetaDataImpl_30", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("集团ID", "BjbOpaMetaDataImpl_30", "ebg-aqap-banks-bjb-opa"),
                "", false, false);

        BankLoginConfig logonId = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.logonId,
                new MultiLangEnumBridge("用户ID", "BjbOpaMetaDataImpl_31", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("用户ID", "BjbOpaMetaDataImpl_31", "ebg-aqap-banks-bjb-opa"),
                "", false, false,true);


        // Returns the eleven login entries in display order; appId2 is the entry keyed by appId.
        return Lists.newArrayList(appId2, openCaName, openCaDir, caTopic, caName, caPawd, caPrefix, loginUserID, loginUserPWD,groupId,logonId);
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // The description bridges carry only the module name, with empty text and key, so none of
        // these entries shows a description.
        BankLoginConfig publicKey1 = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.publicKey,
                new MultiLangEnumBridge("平台公钥", "BjbOpaMetaDataImpl_23", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", "ebg-aqap-banks-bjb-opa"),
                "",
                false,
                false).set2InputType("upload");

        BankLoginConfig publicKey2 = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.appPublicKey,
                new MultiLangEnumBridge("平台-应用公钥", "BjbOpaMetaDataImpl_25", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", "ebg-aqap-banks-bjb-opa"),
                "",
                false,
                false).set2InputType("upload");

        BankLoginConfig merchantPrivate = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.merchantPrivate,
                new MultiLangEnumBridge("私钥", "BjbOpaMetaDataImpl_27", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", "ebg-aqap-banks-bjb-opa"),
                "",
                false,
                false).set2InputType("upload");
        // publicKey4 and publicKey5 hold the A1 and A2 key entries despite their names.
        BankLoginConfig publicKey4 = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.KeyStringA1,
                new MultiLangEnumBridge("A1级密钥", "BjbOpaMetaDataImpl_28", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", "ebg-aqap-banks-bjb-opa"),
                "",
                false,
                false).set2InputType("upload");
        BankLoginConfig publicKey5 = BankLoginConfigUtil.getMlBankLoginConfig(BjbOpaMetaDataImpl.KeyStringA2,
                new MultiLangEnumBridge("A2级密钥", "BjbOpaMetaDataImpl_29", "ebg-aqap-banks-bjb-opa"),
                new MultiLangEnumBridge("", "", "ebg-aqap-banks-bjb-opa"),
                "",
                false,
                false).set2InputType("upload");


        return Lists.newArrayList(publicKey1, publicKey2, merchantPrivate, publicKey4, publicKey5);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(TodayBalanceImpl.class,
                TodayDetailImpl.class,
                PaymentImpl.class,
                PretreatmentImpl.class,
                QueryPaymentImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on each call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranCoreSeqNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranCoreSeqNoSub", DetailUniqueTypeEnum.STRING.getType());

        return result;
    }

    /*
     * 功能描述 :流水号生成规则
     **/
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // A plain HashMap is used here, so the order of the rule fields is not kept, unlike the
        // unique rule.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        // oppAccNo, Amount and cdFlag all map to the same value "e", while accNo and transDate map
        // to themselves.
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        // serialNo is taken from tranCoreSeqNo, the same field that is part of the detail unique
        // rule.
        ruleMap.put("serialNo", "tranCoreSeqNo");
        // Only one rule set is registered, under the name "default".
        result.put("default", ruleMap);
        return result;
    }
}

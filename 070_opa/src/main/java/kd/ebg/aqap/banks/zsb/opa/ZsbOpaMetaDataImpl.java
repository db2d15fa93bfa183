/*
 * Describes the open-platform version of this bank: its names and version ID, the connection
 * fields for the API gateway and the file service, the merchant credential and certificate fields,
 * the service classes it offers, its business property config, and the rules for numbering and
 * de-duplicating transaction details. Each part comes from an overridden method of
 * OPAMetaDataTemplate. getBankLoginConfig merges the parent's login fields with the certificate
 * fields built here. Public static strings hold the key names under which the credential,
 * certificate and wait-interval fields are registered.
 */
package kd.ebg.aqap.banks.zsb.opa;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.zsb.opa.services.detail.DetailImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.PayImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.zsb.opa.services.payment.QueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class ZsbOpaMetaDataImpl extends OPAMetaDataTemplate {

    /**
     * These key names are the ones passed to getMlBankLoginConfig below, so a stored value is
     * found under the same string.
     */
    public static String openid = "openid";
    public static String appid = "appid";
    public static String appkey = "appkey";
    public static String cfcafile = "cfcafile";
    public static String cerfile = "cerfile";
    public static String cfcaAcnum = "cfcaAcnum";
    public static String waiting4Data = "waiting4Data";
    public static String baseurl = "baseurl";

    public void baseConfigInit(){
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Builds the connection fields in display order. First come the gateway host (defaulting
        // to the bank's open-API host) and the port, which has no default but only accepts
        // integers from 0 to 65535, with 443 given as the production hint. Then come URI /api and
        // protocol HTTPS. After these are the host, port and URI /fgtw of the file service,
        // charset GBK, and a timeout of 3, read as minutes. The list ends with waiting4Data, a
        // 500-millisecond pause between reads while a bank-side file is still being produced.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", new MultiLangEnumBridge("服务网关地址",
                                "ZsbOpaMetaDataImpl_0", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("服务网关地址", "ZsbOpaMetaDataImpl_0", "ebg-aqap-banks-zsb-opa"),
                        "openapi.czbank.com", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", new MultiLangEnumBridge("端口号",
                                "ZsbOpaMetaDataImpl_30", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("生产环境为443",
                                "ZsbOpaMetaDataImpl_22", "ebg-aqap-banks-zsb-opa"),
                        "", false, false)
                        .set2InputType(ConfigInputType.INTEGER.getInputType())
                        .set2MinValueNum(0)
                        .set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeUri", new MultiLangEnumBridge("URI路径",
                                "ZsbOpaMetaDataImpl_23", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("固定为/api",
                                "ZsbOpaMetaDataImpl_24", "ebg-aqap-banks-zsb-opa"),
                        "/api", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", new MultiLangEnumBridge("通讯协议",
                                "ZsbOpaMetaDataImpl_25", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("均为https",
                                "ZsbOpaMetaDataImpl_26", "ebg-aqap-banks-zsb-opa"),
                        "HTTPS", false, false, false),
                //上传文件的对应的配置 start
                BankLoginConfigUtil.getMlBankLoginConfig("fileurl", new MultiLangEnumBridge("文件服务地址",
                                "ZsbOpaMetaDataImpl_27", "ebg-aqap-banks-zsb-opa"),
                        "openapi.czbank.com", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("filePort", new MultiLangEnumBridge("文件端口",
                                "ZsbOpaMetaDataImpl_28", "ebg-aqap-banks-zsb-opa"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("file_uri",
                        new MultiLangEnumBridge("文件URI路径",
                                "ZsbOpaMetaDataImpl_29", "ebg-aqap-banks-zsb-opa"), "/fgtw", false, false),
                //上传文件的对应的配置 end
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集",
                                "ZsbOpaMetaDataImpl_3", "ebg-aqap-banks-zsb-opa"), "GBK", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                        new MultiLangEnumBridge("超时设置(分钟)。",
                                "ZsbOpaMetaDataImpl_4", "ebg-aqap-banks-zsb-opa"), "3", false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data, new MultiLangEnumBridge("获取文件流读取过程中等待时间间隔（单位：毫秒）。",
                        "ZsbOpaMetaDataImpl_13", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("银企等待银行或银行前置机生成文件响应的时间间隔，用于文件生成时间不固定时保障银企可以正确时间获取文件信息。",
                                "ZsbOpaMetaDataImpl_21", "ebg-aqap-banks-zsb-opa"),
                        "500", false, true)
                        .set2Integer()

        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Merchant credentials: openid (merchant number), appid (application number) and appkey
        // (application authorization code), each with an empty default and registered under the
        // static key names above.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(openid, new MultiLangEnumBridge("商户编号",
                                "ZsbOpaMetaDataImpl_7", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("openid（商户编号）",
                                "ZsbOpaMetaDataImpl_8", "ebg-aqap-banks-zsb-opa"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(appid, new MultiLangEnumBridge("应用编号",
                                "ZsbOpaMetaDataImpl_9", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("appid（应用编号）",
                                "ZsbOpaMetaDataImpl_10", "ebg-aqap-banks-zsb-opa"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(appkey, new MultiLangEnumBridge("应用认证码",
                                "ZsbOpaMetaDataImpl_11", "ebg-aqap-banks-zsb-opa"),
                        new MultiLangEnumBridge("appkey（应用认证码）",
                                "ZsbOpaMetaDataImpl_12", "ebg-aqap-banks-zsb-opa"), "", false, false)
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // The parent's fields form the base list, which the next step rebuilds by filtering, so
        // later additions go to the filtered list.
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        //移除父类的私钥配置，改用本版本的证书配置并标记为私钥配置
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType())).collect(Collectors.toList());
        // Giving each certificate field the PGP_CONFIG type puts it in the group the filtered-out
        // parent fields held. The final order is the remaining parent fields, then the private key
        // file, its password and the public certificate.
        List<BankLoginConfig>  configs = getBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        loginConfigs.addAll(configs);
        return loginConfigs;
    }
    /**
     * Creates three certificate fields. The first is an uploaded .sm2 private key file and the
     * second is its password, entered as a password input. The third is an uploaded .cer public
     * certificate. The last string argument gives each field's input kind, upload or password.
     */
    private List<BankLoginConfig> getBankPGPConfig() {
        BankLoginConfig cfcaFile = BankLoginConfigUtil.getMlBankLoginConfig(cfcafile, new MultiLangEnumBridge("商户私钥证书文件",
                "ZsbOpaMetaDataImpl_14", "ebg-aqap-banks-zsb-opa"),
                "", false, false,"upload");
        cfcaFile.setDesc(new MultiLangEnumBridge("商户私钥证书文件，文件为.sm2格式。",
                "ZsbOpaMetaDataImpl_15", "ebg-aqap-banks-zsb-opa"));
        BankLoginConfig cfcapwd = BankLoginConfigUtil.getMlBankLoginConfig(cfcaAcnum, new MultiLangEnumBridge("商户私钥证书密码",
                "ZsbOpaMetaDataImpl_16", "ebg-aqap-banks-zsb-opa"),
                "", false, false,"password");
        // The description reuses the label's resource key, ZsbOpaMetaDataImpl_16, so the password
        // field shows the same text as its name and description.
        cfcapwd.setDesc(new MultiLangEnumBridge("商户私钥证书密码",
                "ZsbOpaMetaDataImpl_16", "ebg-aqap-banks-zsb-opa"));
        BankLoginConfig cerFile = BankLoginConfigUtil.getMlBankLoginConfig(cerfile, new MultiLangEnumBridge("商户公钥证书文件",
                "ZsbOpaMetaDataImpl_17", "ebg-aqap-banks-zsb-opa"),
                "", false, false,"upload");
        cerFile.setDesc(new MultiLangEnumBridge("商户公钥证书文件，文件为.cer格式。",
                "ZsbOpaMetaDataImpl_18", "ebg-aqap-banks-zsb-opa"));
        return Lists.newArrayList(
                cfcaFile,
                cfcapwd,
                cerFile
        );
    }



    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("浙商银行", "ZsbOpaMetaDataImpl_19", "ebg-aqap-banks-zsb-opa"));//银行名称
        setBankVersionID("ZSB_OPA");//版本标识
        setBankShortName("ZSB");//银行简称
        // The version name and the description both load resource key ZsbOpaMetaDataImpl_20, so
        // they always show the same text.
        setBankVersionName(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_20", "ebg-aqap-banks-zsb-opa"));//版本名称
        setDescription(ResManager.loadKDString("浙商银行开放平台版", "ZsbOpaMetaDataImpl_20", "ebg-aqap-banks-zsb-opa"));
        // An empty list is set, so this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers the five service classes imported from the balance, detail and payment
        // packages. A service class that is not listed here is not offered by this version.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                QueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is returned on each call, but its KD-flag item is a static field, so
        // every instance reads the same setting.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only a "default" rule is returned. Each entry pairs a key with a detail field name, and
        // every key equals its value except "Amount", which maps to lower-case "amount". Both maps
        // are HashMaps, so their entries keep no order.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo", "serialNo");
        result.put("default", ruleMap);
        return result;

    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so the fields are listed as accNo, transDate,
        // serialNo, cdFlag, amount, each typed STRING. Unlike the numbering rule above, this set
        // leaves out oppAccNo. Two details that differ only in the counterpart account therefore
        // agree on all fields listed here.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("serialNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("cdFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

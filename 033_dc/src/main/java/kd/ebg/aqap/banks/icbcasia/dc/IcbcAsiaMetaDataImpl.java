/*
 * Describes this bank version to the framework. baseConfigInit sets the transport defaults and the
 * gateway field labels, and metaDataInit sets the bank names and version ID. The remaining getters
 * hand over the service classes, a new property config and four groups of login-form fields: front
 * connection, bank login, certificate/signing, and application keys. getDetailUniqueRule tells the
 * framework which five fields identify a duplicate transaction-detail row.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.services.ICBCCheck;
import kd.ebg.aqap.banks.icbcasia.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea.PaymentImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea.QueryPayImpl;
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
 * 工商银行（新加坡）直联版
 */
public class IcbcAsiaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    private static final String BANK_VERSION_ID = "icbcasia";
    /**
     * Key of the optional test-server-date login field built in getBankLoginBanksConfig.
     */
    public static final String testServerDate = "testServerDate";

    public void baseConfigInit() {
        setExchangeProtocol("HTTPS");//交易协议
        // The timeout field in getBankFrontConfig is labelled in minutes, so this default of 3
        // means three minutes.
        setTimeOut(3);//超时设置
        setCharSet("GBK");//字符集
        // The label and description of the gateway address field; the description carries the
        // gateway URL as a hint.
        this.builder().ipName(new MultiLangEnumBridge("网关地址", "IcbcAsiaMetaDataImpl_0", "ebg-aqap-banks-icbcasia-dc"))
                .ipDesc("https://gw.open.icbc.com.cn/api/").build();
    }

    public void metaDataInit() {
        setBankName(ResManager.loadKDString("工商银行（新加坡）", "IcbcAsiaMetaDataImpl_1", "ebg-aqap-banks-icbcasia-dc"));//银行名称
        setBankVersionID("ICBCSG_DC");//银行版本ID
        setBankShortName("ICBCSG");
        setBankVersionName(ResManager.loadKDString("工商银行（新加坡）直联版", "IcbcAsiaMetaDataImpl_2", "ebg-aqap-banks-icbcasia-dc"));//银行版本名称
        setDescription(ResManager.loadKDString("工商银行（新加坡）", "IcbcAsiaMetaDataImpl_1", "ebg-aqap-banks-icbcasia-dc"));//描述信息
        // No key names are registered for this bank version.
        this.setKeyNames(Lists.newArrayList());
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These five service classes make up this version's features: balance, details, overseas
        // payment, payment status query and the check service. Each class must implement
        // IBankService, as the return type requires.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PaymentImpl.class, QueryPayImpl.class, ICBCCheck.class);
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list, so no bank-specific batch sequence ID creator is registered.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list, so no bank-specific detail sequence ID creator is registered.
        return Lists.newArrayList();
    }

    public BankPropertyConfig getPropertyConfig() {
        // A new config instance is returned on each call.
        return new BankBusinessConfig();
    }

    public List<BankLoginConfig> getBankFrontConfig() {
        // The IP field is capped at 100 characters. The timeout is shown as text through
        // String.valueOf and checked as an integer. The charset passes true in the position where
        // the protocol passes isProtocolReadonly.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip",
                                getMlIpName(), getMlIpDesc(), host, false, false)
                        .set2MaxLength(100),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                        getMlExProtocolName(), protocol, isProtocolReadonly, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                                new MultiLangEnumBridge("超时设置(单位：分钟)", "IcbcAsiaMetaDataImpl_3", "ebg-aqap-banks-icbcasia-dc"),
                                String.valueOf(timeout), false, false)
                        .set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "IcbcAsiaMetaDataImpl_4", "ebg-aqap-banks-icbcasia-dc"),
                        charset, true, false)
        );
    }

    /**
     * 银行登录配置：cis、bankCode、银行测试系统日期
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // All three fields start empty. The test server date is checked as an 8-character date by
        // set2Date8.
        return Lists.newArrayList(
                //集团CIS号
                BankLoginConfigUtil.getMlBankLoginConfig("cis",
                        new MultiLangEnumBridge("集团CIS号", "IcbcAsiaMetaDataImpl_7", "ebg-aqap-banks-icbcasia-dc"),
                        new MultiLangEnumBridge("客户注册时的归属编号", "IcbcAsiaMetaDataImpl_8", "ebg-aqap-banks-icbcasia-dc"),
                        "", false, true),
                //归属银行编号
                BankLoginConfigUtil.getMlBankLoginConfig("bankCode",
                        new MultiLangEnumBridge("归属银行编号", "IcbcAsiaMetaDataImpl_9", "ebg-aqap-banks-icbcasia-dc"),
                        new MultiLangEnumBridge("客户注册时的归属单位。", "IcbcAsiaMetaDataImpl_10", "ebg-aqap-banks-icbcasia-dc"),
                        "", false, true),
                //银行测试系统日期
                BankLoginConfigUtil.getMlBankLoginConfig(testServerDate,
                                new MultiLangEnumBridge("银行测试系统日期", "IcbcAsiaMetaDataImpl_11", "ebg-aqap-banks-icbcasia-dc"),
                                new MultiLangEnumBridge("银行测试服务器日期非当前系统日期时设置，用于测试交易明细，正式环境留空。", "IcbcAsiaMetaDataImpl_12", "ebg-aqap-banks-icbcasia-dc"),
                                "", false, true)
                        .set2Date8()
        );
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement(){
        // The certificate ID may be left empty. The signing algorithm is chosen from RSA, RSA2 and
        // CA, with RSA as the default. The CA public and private keys are uploaded as files, and
        // the password field is masked. The three CA fields say in their descriptions that they
        // are required for the CA type, but nothing in this list makes them conditional.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("certificateId", new MultiLangEnumBridge("证书ID", "IcbcAsiaMetaDataImpl_13", "ebg-aqap-banks-icbcasia-dc"),
                                new MultiLangEnumBridge("证书ID，无证书客户可为空。", "IcbcAsiaMetaDataImpl_14","ebg-aqap-banks-icbcasia-dc"), ""
                        ).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("signType", new MultiLangEnumBridge("签名算法", "IcbcAsiaMetaDataImpl_15", "ebg-aqap-banks-icbcasia-dc"),
                        new MultiLangEnumBridge("签名算法,可填写CA、RSA、RSA2","IcbcAsiaMetaDataImpl_16","ebg-aqap-banks-icbcasia-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("RSA", "", ""),new MultiLangEnumBridge("RSA2","",""),new MultiLangEnumBridge("CA","","")),
                                "RSA", false, false, false),
                /*证书公钥*/
                BankLoginConfigUtil.getMlBankLoginConfig("capublicstr", new MultiLangEnumBridge("证书公钥", "IcbcAsiaMetaDataImpl_17", "ebg-aqap-banks-icbcasia-dc"),
                         "", false, true, "upload")
                        .setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填。", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc")),
                /*证书私钥*/
                BankLoginConfigUtil.getMlBankLoginConfig("caprivatestr", new MultiLangEnumBridge("证书私钥", "IcbcAsiaMetaDataImpl_19", "ebg-aqap-banks-icbcasia-dc"),
                         "", false, true, "upload")
                        .setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填。", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc")),
                /*证书验证密码*/
                BankLoginConfigUtil.getMlBankLoginConfig("capassword", new MultiLangEnumBridge("证书密码", "IcbcAsiaMetaDataImpl_20", "ebg-aqap-banks-icbcasia-dc"),
                        "", false, true)
                        .setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填。", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc"))
                        .set2password()

        );
    }

    //补充基础配置：应用ID、网关公钥、应用私钥
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // The application ID is typed in, while the gateway public key and the application private
        // key are uploaded as files.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("appId", new MultiLangEnumBridge("应用ID", "IcbcAsiaMetaDataImpl_21", "ebg-aqap-banks-icbcasia-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("public_key", new MultiLangEnumBridge("网关公钥", "IcbcAsiaMetaDataImpl_22", "ebg-aqap-banks-icbcasia-dc"), "", false, false, "upload"),
                BankLoginConfigUtil.getMlBankLoginConfig("private_key", new MultiLangEnumBridge("应用私钥", "IcbcAsiaMetaDataImpl_23", "ebg-aqap-banks-icbcasia-dc"), "", false, false, "upload")
        );
    }
    /**
     * 自定义明细重复规则
     */
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the rule fields in the order they are put. Each field is compared as
        // a STRING, so two rows with the same account, date and sequence but a debit amount of
        // 100.00 in one and 200.00 in the other count as different records.
        Map<String, String> result = new LinkedHashMap<>(16);
        //账号、日期、流水号及借贷金额共同确定一条明细
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("date", DetailUniqueTypeEnum.STRING.getType());
        result.put("only_sequence", DetailUniqueTypeEnum.STRING.getType());
        result.put("debit_amount", DetailUniqueTypeEnum.STRING.getType());
        result.put("credit_amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Details for one account may come in more than one currency.
        return true;
    }
}

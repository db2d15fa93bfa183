/*
 * Describes this bank version to the framework. It supplies identity and display names, front-end
 * connection settings, extra login fields, key-file upload fields, the service classes offered,
 * and the fields that make a transaction detail unique. getBankLoginConfig merges the inherited
 * login items with the key-file items from getBankPGPConfig, after tagging each key-file item with
 * the PGP config type. Business settings come from a new BankBusinessConfig, whose
 * getBankVersionID returns BANK_VERSION_ID from here. Both sequence-ID creator lists are empty, so
 * no batch or detail ID creators are registered.
 */
package kd.ebg.aqap.banks.gdb.opb;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.gdb.opb.service.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.gdb.opb.service.detail.DetailImpl;
import kd.ebg.aqap.banks.gdb.opb.service.payment.single.QuerySinglePayImpl;
import kd.ebg.aqap.banks.gdb.opb.service.payment.single.SinglePayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class GdbOpbMetaDataImpl extends OPAMetaDataTemplate {
    /**
     * Version key shared with BankBusinessConfig, so both classes report the same identifier.
     * Changing it here changes it for both.
     */
    public final static String BANK_VERSION_ID = "GDB_OPB";
    /**
     * Keys of the extra login fields. privateKey and publicKey below are the keys of the key-file
     * upload fields. Code that reads these settings must use the same strings.
     */
    public final static String CST_NO = "cst_no";
    public final static String APP_ID = "app_id";
    public final static String OP_NO = "op_no";
    public final static String OP_PD = "op_pd";
    public final static String privateKey = "private_key";
    public final static String publicKey = "public_key";

    @Override
    public void metaDataInit() {
        // Display names are loaded through ResManager by resource key, with the Chinese literal as
        // the fallback text.
        setBankName(ResManager.loadKDString("广发银行", "GdbOpbMetaDataImpl_0", "ebg-aqap-banks-gdb-opb"));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("GDB");
        setBankVersionName(ResManager.loadKDString("广发银行云直连版", "GdbOpbMetaDataImpl_1", "ebg-aqap-banks-gdb-opb"));
        setDescription(ResManager.loadKDString("广东发展银行", "GdbOpbMetaDataImpl_2", "ebg-aqap-banks-gdb-opb"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Six front-end items, in this order: gateway host, port, URI, protocol, timeout in
        // minutes, and charset. Host and port start empty, and the port is limited to integers
        // from 0 to 65535. URI and protocol carry fixed defaults, the timeout defaults to 3 with a
        // minimum of 0, and the charset is read-only UTF-8.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "ip",
                        new MultiLangEnumBridge("服务网关地址", "GdbOpbMetaDataImpl_3", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("请求银行的IP地址/域名，测试环境由银行提供，生产环境固定为：ebank.cgbchina.com.cn。", "GdbOpbMetaDataImpl_4", "ebg-aqap-banks-gdb-opb"),
                        "",
                        false,
                        false
                ),

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "exchangePort",
                        new MultiLangEnumBridge("端口号", "GdbOpbMetaDataImpl_5", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("请求银行的端口号，测试环境由银行提供，生产环境固定为：443。", "GdbOpbMetaDataImpl_6", "ebg-aqap-banks-gdb-opb"),
                        "",
                        false,
                        false
                ).set2InputType(ConfigInputType.INTEGER.getInputType()).set2MinValueNum(0).set2MaxValueNum(65535)
                ,
                BankLoginConfigUtil.getBankLoginConfig(
                        "exchangeUri",
                        "URI",
                        "",
                        "/deib/E1DEIB/E101",
                        true,
                        false, false
                ).set2MlDesc(new MultiLangEnumBridge("请求银行的URI，固定为：/deib/E1DEIB/E101。", "GdbOpbMetaDataImpl_7", "ebg-aqap-banks-gdb-opb")),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "exchangeProtocol",
                        new MultiLangEnumBridge("通讯协议", "GdbOpbMetaDataImpl_8", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("通讯协议", "GdbOpbMetaDataImpl_8", "ebg-aqap-banks-gdb-opb"),
                        "HTTPS",
                        true,
                        false, false
                ),

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "timeout",
                        new MultiLangEnumBridge("超时设置(单位：分钟)", "GdbOpbMetaDataImpl_9", "ebg-aqap-banks-gdb-opb"),
                        "3"
                ).set2InputType(ConfigInputType.INTEGER.getInputType()).set2MinValueNum(0)
                ,

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "charset",
                        new MultiLangEnumBridge("字符集", "GdbOpbMetaDataImpl_10", "ebg-aqap-banks-gdb-opb"),
                        "UTF-8"
                ).set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Four extra login fields: customer number, APPID, operator and operator password, all
        // with empty defaults. APPID is built with a literal label and gets its localised
        // description afterwards. Only the password field is marked by set2password, so it is
        // handled as a password input.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CST_NO,
                        new MultiLangEnumBridge("客户号", "GdbOpbMetaDataImpl_11", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("客户号，银行提供", "GdbOpbMetaDataImpl_12", "ebg-aqap-banks-gdb-opb"), "", false,
                        false
                ),
                BankLoginConfigUtil.getBankLoginConfig(
                        APP_ID,
                        "APPID",
                        "",
                        "",
                        false,
                        false
                ).set2MlDesc(new MultiLangEnumBridge("appid，银行提供或从数字证书内查询。", "GdbOpbMetaDataImpl_13", "ebg-aqap-banks-gdb-opb")),
                BankLoginConfigUtil.getMlBankLoginConfig(OP_NO,
                        new MultiLangEnumBridge("操作员", "GdbOpbMetaDataImpl_14", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("银行提供", "GdbOpbMetaDataImpl_18", "ebg-aqap-banks-gdb-opb"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(OP_PD,
                        new MultiLangEnumBridge("操作员密码", "GdbOpbMetaDataImpl_15", "ebg-aqap-banks-gdb-opb"),
                        new MultiLangEnumBridge("银行提供", "GdbOpbMetaDataImpl_18", "ebg-aqap-banks-gdb-opb"), "", false,
                        false
                ).set2password()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        // Removes any inherited items already typed as PGP config, so the key-file items added
        // below replace them instead of appearing twice.
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType())).collect(Collectors.toList());
        // Each key-file item is tagged with the PGP config type in place. getBankPGPConfig builds
        // new objects on every call, so this tagging does not touch items held elsewhere.
        List<BankLoginConfig> configs = getBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        // The key-file items are appended after the inherited items, so they always come last.
        loginConfigs.addAll(configs);
        return loginConfigs;
    }

    /**
     * Builds two upload fields, the customer private key file and the bank public key file, both
     * empty by default. The PGP type is set only in getBankLoginConfig, so a direct caller gets
     * these items without it.
     */
    public List<BankLoginConfig> getBankPGPConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(privateKey,
                        new MultiLangEnumBridge("客户私钥文件", "GdbOpbMetaDataImpl_16", "ebg-aqap-banks-gdb-opb"), "", false, false, "upload"),
                BankLoginConfigUtil.getMlBankLoginConfig(publicKey,
                        new MultiLangEnumBridge("银行公钥文件", "GdbOpbMetaDataImpl_17", "ebg-aqap-banks-gdb-opb"), "", false, false, "upload")
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Five service implementations: current balance, historical balance, transaction details,
        // single payment, and single payment status query.
        return Lists.newArrayList(BalanceImpl.class, HisBalanceImpl.class, DetailImpl.class, SinglePayImpl.class, QuerySinglePayImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // The empty list registers no batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // The empty list registers no detail sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is created on each call, but its property items are static, so every
        // instance shares them.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps insertion order, so the rule lists account number, transaction
        // date and unique code in that order. All three are compared as strings. 16 is only the
        // initial capacity.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("trxDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("uniqueCode", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

/*
 * Describes the SRCB_DC bank version to the framework. It sets the base connection settings
 * (HTTPS, UTF-8, a fixed URI) and the display names. It defines the login configuration entries:
 * six text fields for institution, certificate and application credentials, plus four SM2 key
 * uploads that take the place of the inherited PGP-typed entries. It also registers the balance
 * and detail services and returns a fresh BankBusinessConfig for properties. Finally, it defines
 * which detail fields form the uniqueness rule.
 */
package kd.ebg.aqap.banks.srcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srcb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.srcb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class SrcbDcMetaDataImpl extends OPAMetaDataTemplate {
    /**
     * These constants are the keys of the login entries built in getBankLoginBanksConfig; the four
     * SM2 keys below name the upload entries built in getBankPGPConfig.
     */
    public static final String InstId = "InstId";
    public static final String InstName = "InstName";
    public static final String CertId = "CertId";
    public static final String BankCertId = "BankCertId";
    public static final String AppId = "AppId";
    public static final String AppSecret = "AppSecret";
    public static final String SM2_Private_Key = "sm2_private_key";
    public static final String SM2_Bank_Public_Key = "sm2_bank_public_key";
    public static final String SM2_Custom_Key = "sm2_custom_key";
    public static final String SM2_Bank_Key = "sm2_bank_key";
    @Override
    public  void baseConfigInit(){
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
        setUri("/frontend/channel/branch/bank-api-3");
    }
    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("深圳农村商业银行。", "SrcbDcMetaDataImpl_0","ebg-aqap-banks-srcb-dc"));
        // This must stay the same literal as BankBusinessConfig.getBankVersionID, since both
        // classes describe the same version.
        setBankVersionID("SRCB_DC");
        setBankShortName("SRCB");
        setBankVersionName(ResManager.loadKDString("深圳农村商业银行银政直联版", "SrcbDcMetaDataImpl_1","ebg-aqap-banks-srcb-dc"));
        // The description reuses resource key SrcbDcMetaDataImpl_1, so it always shows the same
        // text as the version name.
        setDescription(ResManager.loadKDString("深圳农村商业银行银政直联版", "SrcbDcMetaDataImpl_1","ebg-aqap-banks-srcb-dc"));
        // An empty key-name list is set rather than left at the inherited value.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        // replace the inherited key-file entries with the SM2 key uploads of this bank
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType())).collect(Collectors.toList());
        // The SM2 entries are retagged with the PGP config type, so they sit where the
        // filtered-out entries were. For example, if super returns five entries and two of them
        // are PGP-typed, the result holds three plus four, seven entries.
        List<BankLoginConfig> configs = this.getBankPGPConfig().stream().map(b -> {
            b.setType(MetaDataConfigType.PGP_CONFIG.getName());
            return b;
        }).collect(Collectors.toList());
        loginConfigs.addAll(configs);
        return loginConfigs;
    }

    /**
     * Builds four upload entries, each with an empty default and both flags false: the customer
     * signing private key, the bank verification public key, the customer decryption private key
     * and the bank encryption public key. Each has a localized warning description.
     */
    private List<BankLoginConfig> getBankPGPConfig() {
        BankLoginConfig sm2Pri = BankLoginConfigUtil.getMlBankLoginConfig(SM2_Private_Key, new MultiLangEnumBridge("国密签名私钥","SrcbDcMetaDataImpl_2","ebg-aqap-banks-srcb-dc"),"" ,false,false,"upload");
        sm2Pri.setDesc(new MultiLangEnumBridge("客户自己的国密私钥，请求报文签名时使用，请妥善保管，防止泄露。","SrcbDcMetaDataImpl_3","ebg-aqap-banks-srcb-dc"));
        BankLoginConfig sm2Pub = BankLoginConfigUtil.getMlBankLoginConfig(SM2_Bank_Public_Key, new MultiLangEnumBridge("国密验签公钥","SrcbDcMetaDataImpl_4","ebg-aqap-banks-srcb-dc"),"" ,false,false,"upload");
        sm2Pub.setDesc(new MultiLangEnumBridge("银行的国密公钥，线下交换给客户自己保存，对响应报文进行验签时使用，请妥善保管，防止泄露。","SrcbDcMetaDataImpl_5","ebg-aqap-banks-srcb-dc"));
        BankLoginConfig sm2Custom = BankLoginConfigUtil.getMlBankLoginConfig(SM2_Custom_Key, new MultiLangEnumBridge("客户解密私钥","SrcbDcMetaDataImpl_6","ebg-aqap-banks-srcb-dc"),"" ,false,false,"upload");
        sm2Custom.setDesc(new MultiLangEnumBridge("客户自己的解密私钥，响应报文解密时使用，请妥善保管，防止泄露。","SrcbDcMetaDataImpl_7","ebg-aqap-banks-srcb-dc"));
        BankLoginConfig sm2Bank = BankLoginConfigUtil.getMlBankLoginConfig(SM2_Bank_Key,  new MultiLangEnumBridge("银行加密公钥","SrcbDcMetaDataImpl_8","ebg-aqap-banks-srcb-dc"),"" ,false,false,"upload");
        sm2Bank.setDesc(new MultiLangEnumBridge("银行的加密公钥，请求报文加密时使用，请妥善保管，防止泄露。","SrcbDcMetaDataImpl_9","ebg-aqap-banks-srcb-dc"));
        return Lists.newArrayList(sm2Pri, sm2Pub, sm2Custom, sm2Bank);
    }

    /**
     * Six text entries for institution, certificate and application credentials. InstName uses the
     * shorter overload without the two boolean flags, so it gets whatever defaults that overload
     * applies.
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(InstId, new MultiLangEnumBridge("机构ID","SrcbDcMetaDataImpl_10","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("由深农商中间业务系统统一颁发。", "SrcbDcMetaDataImpl_11","ebg-aqap-banks-srcb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(InstName, new MultiLangEnumBridge("机构名称","SrcbDcMetaDataImpl_12","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("请求方机构名称",  "SrcbDcMetaDataImpl_13","ebg-aqap-banks-srcb-dc"), ""),
                BankLoginConfigUtil.getMlBankLoginConfig(CertId, new MultiLangEnumBridge("客户的证书ID","SrcbDcMetaDataImpl_14","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("由深农商中间业务系统统一分配。",  "SrcbDcMetaDataImpl_15","ebg-aqap-banks-srcb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(BankCertId, new MultiLangEnumBridge("银行的证书ID。",  "SrcbDcMetaDataImpl_16","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("由深农商中间业务系统统一分配。",  "SrcbDcMetaDataImpl_15","ebg-aqap-banks-srcb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(AppId, new MultiLangEnumBridge("应用ID",  "SrcbDcMetaDataImpl_17","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("系统接入时，由深农商颁发。",  "SrcbDcMetaDataImpl_18","ebg-aqap-banks-srcb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(AppSecret, new MultiLangEnumBridge("应用密钥",  "SrcbDcMetaDataImpl_19","ebg-aqap-banks-srcb-dc"), new MultiLangEnumBridge("系统接入时，由深农商颁发，登录获取令牌接口使用。",  "SrcbDcMetaDataImpl_20","ebg-aqap-banks-srcb-dc"), "", false, false)
        );
    }

    /**
     * Only the balance and detail services are registered for this version.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class);
    }

    /**
     * Both sequence-ID creator lists are empty, so no batch or detail ID creator class is
     * supplied.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * A new BankBusinessConfig is created on every call.
     */
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * The LinkedHashMap keeps the five fields in insertion order: account number, date, time,
     * LoanFlag and amount. Each is typed as STRING, so amounts are compared by their text, not
     * numerically.
     */
    public Map<String, String> getDetailUniqueRule() {
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("TranTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("LoanFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean showInJdy() {
        return false;
    }
}

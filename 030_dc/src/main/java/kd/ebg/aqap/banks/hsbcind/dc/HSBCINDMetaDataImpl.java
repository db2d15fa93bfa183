/*
 * Describes this bank version to the framework as an SFTP-based channel: UTF-8 charset, localized
 * bank and version names, the version ID and short name from Constants, and PGP login settings. It
 * also points the framework to the classes that do the work: BalanceImpl and DetailImpl as
 * services, BankBusinessConfig for properties, and the CAMT file handler for downloaded statement
 * files. Detail records may mix currencies, and the map from getDetailUniqueRule names the fields
 * that make one detail record distinct from another.
 */
package kd.ebg.aqap.banks.hsbcind.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsbcind.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.hsbcind.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.hsbcind.dc.service.handle.HSBCIND_DC_CAMT053_Handler;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 银行meta定义
 */
public class HSBCINDMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // Each display text is looked up by resource key and module so it follows the user's
        // language, with the Chinese literal as the base text.
        setBankName(ResManager.loadKDString("汇丰银行", "HSBCINDMetaDataImpl_0", "ebg-aqap-banks-hsbcind-dc", new Object[0]));
        setBankVersionID(Constants.BANK_VERSION_ID);
        setBankShortName(Constants.BANK_SHORT_NAME);
        setBankVersionName(ResManager.loadKDString("汇丰银行（马来西亚）直联版", "HSBCINDMetaDataImpl_1", "ebg-aqap-banks-hsbcind-dc", new Object[0])); //国际化
        // Reuses key HSBCINDMetaDataImpl_1, so the description always shows the same text as the
        // version name.
        setDescription(ResManager.loadKDString("汇丰银行（马来西亚）直联版", "HSBCINDMetaDataImpl_1", "ebg-aqap-banks-hsbcind-dc", new Object[0]));
        // 在获取详细信息的时候，需要用到的一些属性
        setKeyNames(Lists.newArrayList());
    }

    /**
     * Returns four login settings in this order: a yes/no PGP switch, the bank public key file,
     * the customer private key file and that key's password. In the switch, labels pair by
     * position with stored values, so the first label is saved as "false" and the second as
     * "true", and "true" is preset.
     */
    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        //是否需要PGP加解密
        BankLoginConfig needPgp = BankLoginConfigUtil.getMlBankLoginConfig("is_need_pgp",
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "HSBCINDMetaDataImpl_2", "ebg-aqap-banks-hsbcind-dc"),
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "HSBCINDMetaDataImpl_2", "ebg-aqap-banks-hsbcind-dc"),
                Lists.newArrayList(new MultiLangEnumBridge("否", "HSBCINDMetaDataImpl_3", "ebg-aqap-banks-hsbcind-dc"),
                        new MultiLangEnumBridge("是", "HSBCINDMetaDataImpl_4", "ebg-aqap-banks-hsbcind-dc")
                ),
                Lists.newArrayList("false", "true"), "true", false, false, false);
        //银行pgp公钥
        BankLoginConfig pgpPubKey = BankLoginConfigUtil.getMlBankLoginConfig("bank_pgp_public_key",
                new MultiLangEnumBridge("银行PGP公钥", "HSBCINDMetaDataImpl_5", "ebg-aqap-banks-hsbcind-dc"), "", false, true, "upload");
        // Each upload or password field gets a longer help text through setDesc, separate from its
        // short label.
        pgpPubKey.setDesc(new MultiLangEnumBridge("银行PGP公钥，需要使用pgp时上传，由银行提供。", "HSBCINDMetaDataImpl_6", "ebg-aqap-banks-hsbcind-dc"));
        //客户PGP私钥
        BankLoginConfig pgpPriKey = BankLoginConfigUtil.getMlBankLoginConfig("custom_pgp_private_key",
                new MultiLangEnumBridge("客户PGP私钥", "HSBCINDMetaDataImpl_7", "ebg-aqap-banks-hsbcind-dc"), "", false, true, "upload");
        pgpPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用PGP时上传", "HSBCINDMetaDataImpl_8", "ebg-aqap-banks-hsbcind-dc"));
        //客户PGP私钥密码
        BankLoginConfig pgpPriKeyPd = BankLoginConfigUtil.getMlBankLoginConfig("custom_pgp_private_key_ciper",
                new MultiLangEnumBridge("客户PGP私钥密码", "HSBCINDMetaDataImpl_9", "ebg-aqap-banks-hsbcind-dc"), "", false, true, "password");
        pgpPriKeyPd.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用PGP时配置。", "HSBCINDMetaDataImpl_10", "ebg-aqap-banks-hsbcind-dc"));
        return Lists.newArrayList(needPgp, pgpPubKey, pgpPriKey, pgpPriKeyPd);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The framework sees exactly these two service classes for this bank version.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new BankBusinessConfig on every call; that class exposes the framework's
        // additional bank properties and reports the bank as foreign.
        return new BankBusinessConfig();
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // True lets one account's detail carry several currencies, which is why Ccy is part of the
        // unique rule below.
        return true;
    }

    /**
     * 外联类型的处理器
     *
     * @return 银行的处理器
     */
    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // The CAMT handler is the single handler class registered for file-based processing.
        return Lists.newArrayList(HSBCIND_DC_CAMT053_Handler.class);
    }

    /**
     * 直联是否需要删除sftp服务器上的文件
     *
     * @return 标识直联是否需要删除sftp服务器上的文件
     */
    @Override
    public boolean isNeedDeleteSftpFile() {
        return true;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps keys in insertion order, so anyone iterating sees accNo first and
        // AcctSvcrRef last; 16 is only the starting capacity.
        Map<String, String> result = new LinkedHashMap<>(16);
        // A detail record is unique by account number, date, amount, currency, debit/credit
        // indicator and the bank's entry reference, all compared as strings, so two equal
        // entries of one day stay apart.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Dt", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amt", DetailUniqueTypeEnum.STRING.getType());
        result.put("Ccy", DetailUniqueTypeEnum.STRING.getType());
        result.put("CdtDbtInd", DetailUniqueTypeEnum.STRING.getType());
        result.put("AcctSvcrRef", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

/*
 * Describes this Vietnam direct-connect bank to the framework through the SFTP metadata template.
 * It sets the UTF-8 charset and the display names, adds four PGP login settings, and registers the
 * balance and detail services, the property config and the CAMT handler. It also allows
 * multi-currency detail and declares which fields together form each statement entry's unique key.
 */
package kd.ebg.aqap.banks.hsbcvnm.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsbcvnm.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.hsbcvnm.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.hsbcvnm.dc.services.handle.HSBCVNM_DC_CAMT053_Handler;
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
 * 银行元数据文件，即该银行的整体说明，通常包括{银行名称，版本号，简称等}
 */
public class HSBCVNMMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {
    //设置银行字符集编码格式
    @Override
    public void baseConfigInit() {
        // Declares UTF-8 as the character set for the inherited template to use.
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // Each display name is looked up by resource key in the module's bundle, so changing a key
        // changes which translation is shown.
        setBankName(ResManager.loadKDString("汇丰银行", "HSBCVNMMetaDataImpl_0", "ebg-aqap-banks-hsbcvnm-dc"));
        setBankVersionID(Constants.BANK_VERSION_ID);
        setBankShortName(Constants.BANK_SHORT_NAME);
        setBankVersionName(ResManager.loadKDString("汇丰银行（越南）直联版", "HSBCVNMMetaDataImpl_1", "ebg-aqap-banks-hsbcvnm-dc"));
        // Reuses resource key HSBCVNMMetaDataImpl_1, so the description always shows the same text
        // as the version name.
        setDescription(ResManager.loadKDString("汇丰银行（越南）直联版", "HSBCVNMMetaDataImpl_1", "ebg-aqap-banks-hsbcvnm-dc"));
        // An empty list is set, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * PGP相关配置：是否需要PGP加解密、银行PGP公钥、客户PGP私钥及其密码
     */
    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {

        // Yes/no choice whose labels 否 and 是 map by position to the stored values "false" and
        // "true". Because "true" is the default, PGP is on unless a user changes it.
        BankLoginConfig isNeedPgb = BankLoginConfigUtil.getMlBankLoginConfig(
                "is_need_pgp",
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "HSBCVNMMetaDataImpl_2", "ebg-aqap-banks-hsbcvnm-dc"),
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "HSBCVNMMetaDataImpl_2","ebg-aqap-banks-hsbcvnm-dc"),
                Lists.newArrayList(
                        new MultiLangEnumBridge("否", "HSBCVNMMetaDataImpl_3", "ebg-aqap-banks-hsbcvnm-dc"),
                        new MultiLangEnumBridge("是", "HSBCVNMMetaDataImpl_4","ebg-aqap-banks-hsbcvnm-dc")
                ),
                Lists.newArrayList("false", "true"), "true", false, false, false
        );

        // Upload-type setting with an empty default. Its description says it is needed only when
        // PGP is used.
        BankLoginConfig metaDataBankPubKey = BankLoginConfigUtil.getMlBankLoginConfig(
                "bank_pgp_public_key",
                new MultiLangEnumBridge("银行PGP公钥","HSBCVNMMetaDataImpl_5", "ebg-aqap-banks-hsbcvnm-dc"),
                "",
                false,
                true,
                "upload");
        metaDataBankPubKey.setDesc(new MultiLangEnumBridge("银行PGP公钥，需要使用pgp时上传，由银行提供。","HSBCVNMMetaDataImpl_6", "ebg-aqap-banks-hsbcvnm-dc"));

        // The customer's private key is uploaded the same way as the bank key, and its password is
        // kept as a separate password-type entry below.
        BankLoginConfig metaDataCustomPriKey = BankLoginConfigUtil.getMlBankLoginConfig(
                "custom_pgp_private_key",
                new MultiLangEnumBridge("客户PGP私钥","HSBCVNMMetaDataImpl_7", "ebg-aqap-banks-hsbcvnm-dc"),
                "",
                false,
                true,
                "upload");
        metaDataCustomPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用PGP时上传","HSBCVNMMetaDataImpl_8", "ebg-aqap-banks-hsbcvnm-dc"));

        BankLoginConfig metaDataCustomPriKeyPassword = BankLoginConfigUtil.getMlBankLoginConfig(
                "custom_pgp_private_key_ciper",
                new MultiLangEnumBridge("客户PGP私钥密码","HSBCVNMMetaDataImpl_9", "ebg-aqap-banks-hsbcvnm-dc"),
                "",
                false,
                true,
                "password");
        metaDataCustomPriKeyPassword.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用PGP时配置。","HSBCVNMMetaDataImpl_10", "ebg-aqap-banks-hsbcvnm-dc"));

        return Lists.newArrayList(isNeedPgb, metaDataBankPubKey, metaDataCustomPriKey, metaDataCustomPriKeyPassword);
    }

    //设置使用的业务实现类
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these two service classes are registered here; the CAMT handler is registered
        // separately below.
        return Lists.newArrayList(
                BalanceImpl.class, DetailImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config is built on each call; it keeps no fields, so every instance behaves alike.
        return new BankBusinessConfig();
    }

    /**
     * 指定当前银行明细是否支持多币种
     */
    @Override
    public boolean isDetailSupportMultiCurrency() {
        // True lets one account's detail carry entries in several currencies, which is why Ccy is
        // part of the unique key below.
        return true;
    }

    /**
     * 境外CAMT报文处理器
     */
    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // Only this one handler class is listed for processing the bank's CAMT files.
        return Lists.newArrayList(HSBCVNM_DC_CAMT053_Handler.class);
    }

    @Override
    public boolean isNeedDeleteSftpFile() {
        // Answers the SFTP template's deletion question with yes; when and how files are deleted
        // is left to the template.
        return true;
    }

    /**
     * 唯一性判断字段及类型
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so the unique key is always built as accNo, Dt,
        // Amt, Ccy, CdtDbtInd, AcctSvcrRef. The bank's entry reference keeps two equal entries of
        // one day apart; dropping a field may merge distinct entries.
        Map<String, String> result = new LinkedHashMap<>(16);
        // accNo comes first, so entries from different accounts never share a key even when all
        // bank fields match.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Dt", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amt", DetailUniqueTypeEnum.STRING.getType());
        result.put("Ccy", DetailUniqueTypeEnum.STRING.getType());
        result.put("CdtDbtInd", DetailUniqueTypeEnum.STRING.getType());
        result.put("AcctSvcrRef", DetailUniqueTypeEnum.STRING.getType());

        return result;
    }
}

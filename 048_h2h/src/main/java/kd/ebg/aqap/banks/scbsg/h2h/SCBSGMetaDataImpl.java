/*
 * Describes this bank channel to the framework through the SFTP metadata template. It sets the
 * charset, the display names and the version ID, and adds four PGP login settings. It also lists
 * the balance, detail, payment and query services, the property config, and the handlers for files
 * the bank returns. The framework calls the init methods and getters. The class keeps no fields of
 * its own; only the template setters store values.
 */
package kd.ebg.aqap.banks.scbsg.h2h;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbsg.h2h.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.scbsg.h2h.services.detail.DetailImpl;
import kd.ebg.aqap.banks.scbsg.h2h.services.handler.SCBSG_H2H_CAMT052_Handler;
import kd.ebg.aqap.banks.scbsg.h2h.services.handler.SCBSG_H2H_CAMT053_Handler;
import kd.ebg.aqap.banks.scbsg.h2h.services.handler.SCBSG_H2H_PAY_ACK_Handler;
import kd.ebg.aqap.banks.scbsg.h2h.services.payment.ach.PayImpl;
import kd.ebg.aqap.banks.scbsg.h2h.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * Description: 新加坡渣打
 */
public class SCBSGMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Sets only the character set; no other base template setting is changed here.
     */
    @Override
    public void baseConfigInit() {
        //必选配置(粗体)
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("渣打银行", "SCBSGMetaDataImpl_0",
                "ebg-aqap-banks-scbsg-h2h", new Object[0]));
        // The version ID and short name are plain codes. The bank name, version name and
        // description above and below are loaded through ResManager, using resource keys with
        // Chinese default text.
        this.setBankVersionID("SCBSG_SFTP");
        this.setBankShortName("SCBSG");
        this.setBankVersionName(ResManager.loadKDString("渣打银行（新加坡）SFTP直联版", "SCBSGMetaDataImpl_1",
                "ebg-aqap-banks-scbsg-h2h", new Object[0]));
        // Reuses resource key SCBSGMetaDataImpl_1, so the description always shows the same text
        // as the version name.
        this.setDescription(ResManager.loadKDString("渣打银行（新加坡）SFTP直联版", "SCBSGMetaDataImpl_1",
                "ebg-aqap-banks-scbsg-h2h", new Object[0]));
        // No key names are declared; an explicit empty list is set.
        this.setKeyNames(Lists.newArrayList());
    }

    public List<BankLoginConfig> getPgpConfigSupplement() {
        // A two-option switch whose labels 否 (no) and 是 (yes) pair by position with the stored
        // values "false" and "true". Its default is "true", so PGP stays on unless changed.
        BankLoginConfig pgpUsedConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "is_need_pgp",
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "SCBSGMetaDataImpl_2",
                        "ebg-aqap-banks-scbsg-h2h"),
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "SCBSGMetaDataImpl_2",
                        "ebg-aqap-banks-scbsg-h2h"),
                Lists.newArrayList(new MultiLangEnumBridge("否", "SCBSGMetaDataImpl_3",
                                "ebg-aqap-banks-scbsg-h2h"),
                        new MultiLangEnumBridge("是", "SCBSGMetaDataImpl_4",
                                "ebg-aqap-banks-scbsg-h2h")), Lists.newArrayList("false", "true"), "true",
                false, false,
                false);

        // An upload entry with an empty default. The private key entry follows the same pattern,
        // and the password entry uses the "password" input type instead of "upload".
        BankLoginConfig bankPublicKeyConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "bank_pgp_public_key",
                new MultiLangEnumBridge("银行PGP公钥", "SCBSGMetaDataImpl_5",
                "ebg-aqap-banks-scbsg-h2h"), "", false, true, "upload");
        bankPublicKeyConfig.setDesc(new MultiLangEnumBridge("渣打银行PGP公钥，需要使用pgp时上传，由银行提供。",
                "SCBSGMetaDataImpl_6", "ebg-aqap-banks-scbsg-h2h"));

        BankLoginConfig localPrivateKeyConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "custom_pgp_private_key",
                new MultiLangEnumBridge("客户PGP私钥", "SCBSGMetaDataImpl_7",
                "ebg-aqap-banks-scbsg-h2h"), "", false, true, "upload");
        localPrivateKeyConfig.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用PGP时上传",
                "SCBSGMetaDataImpl_8", "ebg-aqap-banks-scbsg-h2h"));

        BankLoginConfig privateKeyPwdConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "custom_pgp_private_key_ciper",
                new MultiLangEnumBridge("客户PGP私钥密码", "SCBSGMetaDataImpl_9",
                "ebg-aqap-banks-scbsg-h2h"), "", false, true,
                "password");
        privateKeyPwdConfig.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用PGP时配置。",
                "SCBSGMetaDataImpl_10", "ebg-aqap-banks-scbsg-h2h"));

        // The switch comes first, followed by the bank public key, the client private key and then
        // its password.
        List<BankLoginConfig> pgpConfigList = Lists.newArrayList(pgpUsedConfig, bankPublicKeyConfig,
                localPrivateKeyConfig, privateKeyPwdConfig);
        return pgpConfigList;
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Three payment classes share the simple name PayImpl, so the TT, BT and LBT ones are
        // written fully qualified and only the ACH one is imported. Seven service classes are
        // registered in total.
        return Lists.<Class<? extends IBankService>>newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,//ach
                kd.ebg.aqap.banks.scbsg.h2h.services.payment.tt.PayImpl.class,//tt
                QueryPayImpl.class,
                kd.ebg.aqap.banks.scbsg.h2h.services.payment.bt.PayImpl.class,//bt
                kd.ebg.aqap.banks.scbsg.h2h.services.payment.lbt.PayImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new BankBusinessConfig on every call; its items are static fields, so every
        // instance exposes the same items.
        return new BankBusinessConfig();
    }

    /**
     * 配置此项为true， 那么查询明细的接口，可以查询到不同币种的数据
     *
     * @return true
     */
    @Override
    public boolean isDetailSupportMultiCurrency() {
        return true;
    }

    /**
     * 注册境外文件回单、通知文件处理类
     */
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // Handlers are registered by class rather than as instances: two for camt.052 and camt.053
        // files, and one for payment acknowledgements.
        return Lists.newArrayList(
                SCBSG_H2H_CAMT052_Handler.class,
                SCBSG_H2H_CAMT053_Handler.class,
                SCBSG_H2H_PAY_ACK_Handler.class
        );
    }
    @Override
    public boolean isNeedDeleteSftpFile() {
        // Returns true for every account; no configuration item is consulted.
        return true;
    }
}

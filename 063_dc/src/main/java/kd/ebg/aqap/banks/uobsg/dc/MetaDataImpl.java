/*
 * Describes this bank version to an SFTP-based framework template and lists everything the
 * framework needs to run it. It sets transport settings and display names, and adds extra login
 * fields for the payment-file prefix and for PGP keys. It also lists the service classes, the
 * handlers for downloaded files and the property configuration supplied by BankBusinessConfig. The
 * framework calls the init and getter methods; the only state kept here is the static
 * pay_file_name key. No batch or detail sequence-ID creators are registered.
 */
package kd.ebg.aqap.banks.uobsg.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.uobsg.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.uobsg.dc.services.handler.UOBSG_DC_MT940_Handler;
import kd.ebg.aqap.banks.uobsg.dc.services.handler.UOBSG_DC_MT942_Handler;
import kd.ebg.aqap.banks.uobsg.dc.services.handler.UOBSG_DC_PAY_ACK_XML_Handler;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.fast.PayImpl;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.fast.SingleFastPayImpl;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.SingleTTPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class MetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the extra login field declared in getBankLoginExtraConfig; it is a static but
     * non-final field, so reassigning it changes the key used from then on.
     */
    public static String pay_file_name = "pay_file_name";//与银行商定文件名前缀


    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTPS");
        // The unit of this timeout value is defined by the template, not here.
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("大华银行", "MetaDataImpl_0", "ebg-aqap-banks-uobsg-dc", new Object[0]));// 银行名
        this.setBankVersionID("UOBSG_DC");
        this.setBankShortName("UOBSG");//银行英文简称
        this.setBankVersionName(ResManager.loadKDString("大华银行（新加坡）直联版", "MetaDataImpl_1", "ebg-aqap-banks-uobsg-dc", new Object[0]));// 版本名称
        this.setDescription(ResManager.loadKDString("大华银行", "MetaDataImpl_0", "ebg-aqap-banks-uobsg-dc", new Object[0]));//描述
        // No key names are declared for this version.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // One text field for the file-name prefix, with an empty default; the meaning of the two
        // trailing booleans is defined by BankLoginConfigUtil.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(pay_file_name,
                        new MultiLangEnumBridge("付款文件的前缀", "MetaDataImpl_2", "ebg-aqap-banks-uobsg-dc"),
                        new MultiLangEnumBridge("付款文件名的前缀，由银行提供。", "MetaDataImpl_3", "ebg-aqap-banks-uobsg-dc"),
                        "",
                        false,
                        true)
        );
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // Labels and values pair up by position: the first label maps to "false" and the second to
        // "true". The default "true" means PGP handling is on unless switched off.
        BankLoginConfig needPpg = BankLoginConfigUtil.getMlBankLoginConfig("is_need_pgp",
                new MultiLangEnumBridge("文件是否需要进行pgp加解密", "MetaDataImpl_4", "ebg-aqap-banks-uobsg-dc"),
                new MultiLangEnumBridge("文件是否需要进行pgp加解密", "MetaDataImpl_4", "ebg-aqap-banks-uobsg-dc"),
                Lists.newArrayList(new MultiLangEnumBridge("否", "MetaDataImpl_5", "ebg-aqap-banks-uobsg-dc"), new MultiLangEnumBridge("是", "MetaDataImpl_6", "ebg-aqap-banks-uobsg-dc")),
                Lists.newArrayList("false", "true"),
                "true",
                false,
                false,
                false);
        // The two key files use the "upload" field type and the passphrase uses "password". This
        // overload takes no description argument, so each description is set right after creation.
        BankLoginConfig pgpPubKey = BankLoginConfigUtil.getMlBankLoginConfig("bank_pgp_public_key",
                new MultiLangEnumBridge("银行PGP公钥", "MetaDataImpl_7", "ebg-aqap-banks-uobsg-dc"),
                "",
                false,
                true,
                "upload");
        pgpPubKey.setDesc(new MultiLangEnumBridge("银行PGP公钥，需要使用pgp时上传，由银行提供。", "MetaDataImpl_8", "ebg-aqap-banks-uobsg-dc"));
        BankLoginConfig pgpPriKey = BankLoginConfigUtil.getMlBankLoginConfig("custom_pgp_private_key",
                new MultiLangEnumBridge("客户PGP私钥", "MetaDataImpl_9", "ebg-aqap-banks-uobsg-dc"),
                "",
                false,
                true,
                "upload");
        pgpPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用pgp时上传。", "MetaDataImpl_10", "ebg-aqap-banks-uobsg-dc"));
        BankLoginConfig pgpPriKeyPd = BankLoginConfigUtil.getMlBankLoginConfig("custom_pgp_private_key_ciper",
                new MultiLangEnumBridge("客户PGP私钥密码", "MetaDataImpl_11", "ebg-aqap-banks-uobsg-dc"),
                "",
                false,
                true,
                "password");
        pgpPriKeyPd.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用pgp时配置。", "MetaDataImpl_12", "ebg-aqap-banks-uobsg-dc"));
        // These four fields are returned in this order.
        return Lists.newArrayList(
                needPpg,
                pgpPubKey,
                pgpPriKey,
                pgpPriKeyPd
        );
    }

    /**
     * The FAST and TT payment classes share the simple name PayImpl, so the TT one is written
     * fully qualified to avoid a clash with the import. There are seven services in all.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                //查询余额
                BalanceImpl.class,
                //查询交易明细
                DetailImpl.class,
                //FAST付款
                PayImpl.class,
                //TT付款
                kd.ebg.aqap.banks.uobsg.dc.services.payment.tt.PayImpl.class,
                //付款状态查询
                QueryPayImpl.class,
                //单笔FAST付款
                SingleFastPayImpl.class,
                SingleTTPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: no batch sequence-ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: no detail sequence-ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Each call creates a new config object, but its property items are static, so every
        // instance reads and writes the same items.
        return new BankBusinessConfig();
    }

    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // Three handler classes for downloaded files: MT940 and MT942 statements and the payment
        // acknowledgement XML.
        return Lists.newArrayList(
                UOBSG_DC_MT940_Handler.class, UOBSG_DC_MT942_Handler.class, UOBSG_DC_PAY_ACK_XML_Handler.class
        );
    }

    // 是否需要删除SFTP 服务器上下载的文件 true:删除
    public boolean isNeedDeleteSftpFile() {

        return true;
    }

}

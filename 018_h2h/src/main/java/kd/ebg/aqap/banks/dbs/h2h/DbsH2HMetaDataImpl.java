/*
 * Supplies the framework with this SFTP-based bank version's metadata through template overrides.
 * It sets the UTF-8 charset and the display names and IDs, and it declares the PGP and extra login
 * settings. It lists the service implementations and the handler classes it registers, the rule
 * that decides when two detail records count as the same, and a flag asking for SFTP files to be
 * deleted. The static key fields connect the extra login settings to the code that reads them.
 * getPropertyConfig links this metadata to BankBusinessConfig.
 */
package kd.ebg.aqap.banks.dbs.h2h;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.h2h.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.dbs.h2h.services.detail.DetailImpl;
import kd.ebg.aqap.banks.dbs.h2h.services.handler.DBSSG_DC_PAY_ACK_Handler;
import kd.ebg.aqap.banks.dbs.h2h.services.handler.DBSSG_H2H_MT940_Handler;
import kd.ebg.aqap.banks.dbs.h2h.services.handler.DBSSG_H2H_MT942_Handler;
import kd.ebg.aqap.banks.dbs.h2h.services.payments.QueryPayImpl;
import kd.ebg.aqap.banks.dbs.h2h.services.payments.bpy.PayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class DbsH2HMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login config keys used by getBankLoginExtraConfig. Code that reads these settings must use
     * the same strings.
     */
    public static String pay_file_name = "pay_file_name";
    public static String organization_id = "organization_id";
    public static String organization_name = "organization_name";

    @Override
    public void baseConfigInit() {
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("星展银行", "DbsH2HMetaDataImpl_0", "ebg-aqap-banks-dbs-h2h"));
        // Same value as Constant.BANK_VERSION_ID. BalanceImpl filters stored balances by the
        // context's bank version ID, so both strings must change together.
        setBankVersionID("DBS_H2H");
        setBankShortName("DBS");
        setBankVersionName(ResManager.loadKDString("星展银行（新加坡）H2H版", "DbsH2HMetaDataImpl_1", "ebg-aqap-banks-dbs-h2h"));
        setDescription(ResManager.loadKDString("星展银行（新加坡）H2H版", "DbsH2HMetaDataImpl_1", "ebg-aqap-banks-dbs-h2h"));
        // An empty key name list; this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }


    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // The display labels 否/是 match the stored values "false"/"true" by position. The default
        // is "true", so PGP is on unless it is switched off.
        BankLoginConfig needPgp = BankLoginConfigUtil.getMlBankLoginConfig("is_need_pgp",
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "DbsH2HMetaDataImpl_2", "ebg-aqap-banks-dbs-h2h"),
                new MultiLangEnumBridge("文件是否需要进行PGP加解密", "DbsH2HMetaDataImpl_2", "ebg-aqap-banks-dbs-h2h"),
                Lists.newArrayList(new MultiLangEnumBridge("否", "DbsH2HMetaDataImpl_3", "ebg-aqap-banks-dbs-h2h"), new MultiLangEnumBridge("是", "DbsH2HMetaDataImpl_4", "ebg-aqap-banks-dbs-h2h")),
                Lists.newArrayList("false", "true"),
                "true",
                false,
                false,
                false);

        // A key file uploaded by the user, with an empty default. Its description says it is
        // needed only when PGP is used.
        BankLoginConfig pgpPubKey =
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "bank_pgp_public_key",
                        new MultiLangEnumBridge("银行PGP公钥", "DbsH2HMetaDataImpl_5", "ebg-aqap-banks-dbs-h2h"),
                        "",
                        false,
                        true,
                        "upload");

        pgpPubKey.setDesc(new MultiLangEnumBridge(ResManager.loadKDString("星展银行PGP公钥，需要使用pgp时上传，由银行提供。", "DbsH2HMetaDataImpl_6", "ebg-aqap-banks-dbs-h2h"), "DbsH2HMetaDataImpl_6", "ebg-aqap-banks-dbs-h2h"));

        BankLoginConfig pgpPriKey =
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "custom_pgp_private_key",
                        new MultiLangEnumBridge("客户PGP私钥", "DbsH2HMetaDataImpl_7", "ebg-aqap-banks-dbs-h2h"),
                        "",
                        false,
                        true,
                        "upload");

        pgpPriKey.setDesc(new MultiLangEnumBridge("客户PGP私钥，需要使用PGP时上传", "DbsH2HMetaDataImpl_8", "ebg-aqap-banks-dbs-h2h"));

        // A password-type item for the private key's passphrase, paired with the uploaded private
        // key above.
        BankLoginConfig pgpPriKeyPd =
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "custom_pgp_private_key_ciper",
                        new MultiLangEnumBridge("客户PGP私钥密码", "DbsH2HMetaDataImpl_9", "ebg-aqap-banks-dbs-h2h"),
                        "",
                        false,
                        true,
                        "password");

        pgpPriKeyPd.setDesc(new MultiLangEnumBridge("客户PGP私钥密码，需要使用PGP时配置。", "DbsH2HMetaDataImpl_10", "ebg-aqap-banks-dbs-h2h"));

        // Returns the PGP switch first, then the bank public key, the customer private key and its
        // password.
        return Lists.newArrayList(needPgp, pgpPubKey, pgpPriKey, pgpPriKeyPd);
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Three text settings keyed by the static fields: the payment file name prefix, the
        // organization ID and the organization name. All have empty defaults.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(pay_file_name, new MultiLangEnumBridge("付款文件的前缀", "DbsH2HMetaDataImpl_11", "ebg-aqap-banks-dbs-h2h"), new MultiLangEnumBridge("付款文件名的前缀，由银行提供。", "DbsH2HMetaDataImpl_12", "ebg-aqap-banks-dbs-h2h"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(organization_id, new MultiLangEnumBridge("Organization ID", "", ""), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(organization_name, new MultiLangEnumBridge("Organization Name", "", ""), "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Three of these classes are named PayImpl and sit in different packages. Only the first
        // is imported, so the mep and tt ones must stay fully qualified.
        return Lists.newArrayList(
                //支付
                PayImpl.class,
                //mep支付
                kd.ebg.aqap.banks.dbs.h2h.services.payments.mep.PayImpl.class,
                //tt支付
                kd.ebg.aqap.banks.dbs.h2h.services.payments.tt.PayImpl.class,
                //余额接口
                BalanceImpl.class,
                //明细接口
                DetailImpl.class,
                //付款查询
                QueryPayImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new BankBusinessConfig on each call, which is how this version exposes the sub
        // organization ID item.
        return new BankBusinessConfig();
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that detail queries can cover more than one currency for an account.
        return true;
    }

    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        // Handler classes for files pushed from overseas. BalanceImpl reads balances from stored
        // records and gives no request of its own.
        return Lists.newArrayList(
                DBSSG_DC_PAY_ACK_Handler.class,
                DBSSG_H2H_MT940_Handler.class,
                DBSSG_H2H_MT942_Handler.class
                );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the key order accNo, then detail_no. Two details match only when
        // both string fields are equal, so the same detail_no on two accounts stays distinct.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("detail_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isNeedDeleteSftpFile() {
        // Asks the SFTP template to delete files once processed.
        return true;
    }
}

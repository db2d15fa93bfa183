/*
 * Registers the UOB China direct-connect channel with the bank framework. It supplies the
 * connection settings, the display metadata, the login fields a user fills in, the certificate
 * fields, the service classes the framework may call and the property configuration. The public
 * key constants name each configured value and are the same keys passed to BankLoginConfigUtil
 * below.
 */
package kd.ebg.aqap.banks.uob.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uob.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.uob.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.uob.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.uob.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class MetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Keys for configured values: APPLICATION_ID, API_KEY and CLIENT_ID are used in
     * getBankLoginBanksConfig, and SSL_KEY, SIGN_KEY and SIGN_KEY_ALIAS are used in
     * getPgpConfigSupplement.
     */
    public final static String APPLICATION_ID = "appid";
    public final static String API_KEY = "apikey";
    public final static String CLIENT_ID = "clientid";
    public final static String SIGN_KEY = "signkey";
    public final static String SSL_KEY = "sslkey";
    public final static String SIGN_KEY_ALIAS = "sign_key_alias";

    @Override
    public void baseConfigInit() {
        // Transport settings passed to the template are HTTPS with UTF-8 encoding and a timeout
        // value of 3.
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
        // The gateway address field gets a localized name, but its description bridge has an empty
        // resource key and project, unlike every other bridge in this class.
        builder().ipName(new MultiLangEnumBridge("网关地址", "MetaDataImpl_0", "ebg-aqap-banks-uob-dc"))
                .ipDesc(new MultiLangEnumBridge("Api Gateway", "", ""))
                .build();

    }

    @Override
    public void metaDataInit() {
        // The bank name and the description load the same resource key, so they always show the
        // same localized text.
        setBankName(ResManager.loadKDString("大华银行", "MetaDataImpl_1", "ebg-aqap-banks-uob-dc"));
        setBankVersionID("UOBCN_DC");
        setBankShortName("UOBCN");
        setBankVersionName(ResManager.loadKDString("大华银行（中国大陆）直联版", "MetaDataImpl_2", "ebg-aqap-banks-uob-dc"));
        setDescription(ResManager.loadKDString("大华银行", "MetaDataImpl_1", "ebg-aqap-banks-uob-dc"));
        // No key names are declared; an empty list is passed rather than null.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Three plain login fields, each with an empty default and both flags false. Their
        // descriptions cover the calling application's id, the API key and the client id that
        // selects the certificate used to verify the JWT signature.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(APPLICATION_ID,
                                new MultiLangEnumBridge("应用程序 ID", "MetaDataImpl_3", "ebg-aqap-banks-uob-dc"),
                                "", false, false)
                        .setDesc(new MultiLangEnumBridge("用于标识调用应用程序的唯一标识符。", "MetaDataImpl_4", "ebg-aqap-banks-uob-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(API_KEY,
                                new MultiLangEnumBridge("API 密钥", "MetaDataImpl_5", "ebg-aqap-banks-uob-dc"),
                                "", false, false)
                        .setDesc(new MultiLangEnumBridge("用于确定 API 访问权限的唯一标识符。", "MetaDataImpl_6", "ebg-aqap-banks-uob-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(CLIENT_ID,
                                new MultiLangEnumBridge("客户端 ID", "MetaDataImpl_7", "ebg-aqap-banks-uob-dc"),
                                "", false, false)
                        .setDesc(new MultiLangEnumBridge("用于确定用于验证 JWT 签名的证书的唯一标识符。", "MetaDataImpl_8", "ebg-aqap-banks-uob-dc")));
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // Certificate fields: the SSL and signing certificates take an extra "upload" argument,
        // while the alias entry does not.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(SSL_KEY, new MultiLangEnumBridge("SSL证书", "MetaDataImpl_13", "ebg-aqap-banks-uob-dc"), "", false, false,
                                "upload")
                        .setDesc(new MultiLangEnumBridge("用于SSL连接的证书。", "MetaDataImpl_14", "ebg-aqap-banks-uob-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(SIGN_KEY, new MultiLangEnumBridge("加密证书", "MetaDataImpl_9", "ebg-aqap-banks-uob-dc"), "", false, false,
                                "upload")
                        .setDesc(new MultiLangEnumBridge("用于对 JWT TOKEN 负载签名的证书。", "MetaDataImpl_10", "ebg-aqap-banks-uob-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(SIGN_KEY_ALIAS, new MultiLangEnumBridge("加密证书别名", "MetaDataImpl_11", "ebg-aqap-banks-uob-dc"), "", false, true)
                        .setDesc(new MultiLangEnumBridge("如果证书存在多个条目，需要指定别名，为空将默认取证书第一个别名。", "MetaDataImpl_12", "ebg-aqap-banks-uob-dc")));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The framework can dispatch only to the services listed here: balance, detail, payment
        // and payment-status query.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PaymentImpl.class, QueryPayImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // This list and the next are empty, so no bank-specific batch or detail sequence ID
        // creators are registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call, so its account-type items are rebuilt
        // every time.
        return new BankBusinessConfig();
    }
}

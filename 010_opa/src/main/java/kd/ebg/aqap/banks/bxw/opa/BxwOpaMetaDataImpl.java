/*
 * Describes the bank connector to the framework: the base settings (HTTP, UTF-8, a timeout of 3
 * and a request path), the display names, and the front-end, login and certificate fields a user
 * fills in. It also names the service classes, the detail sequence creator, the property config
 * and the rule that makes a detail record unique. The login field keys declared here are the names
 * the services read later, so BalanceImpl's lookups of "canal" and "appID" depend on these
 * strings. baseConfigInit and metaDataInit are marked as required overrides, and the remaining
 * getters build a new list or object on each call.
 */
package kd.ebg.aqap.banks.bxw.opa;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bxw.opa.services.BXW_SeqId_Creator;
import kd.ebg.aqap.banks.bxw.opa.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.bxw.opa.services.detail.DetailImpl;
import kd.ebg.aqap.banks.bxw.opa.services.pay.PaymentImpl;
import kd.ebg.aqap.banks.bxw.opa.services.pay.QryPaymentImpl;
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

public class BxwOpaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys of the configured login and certificate fields. BalanceImpl reads the channel and appID
     * values by the same literal strings, so renaming a constant here without changing those
     * lookups would make them use a key that is no longer configured.
     */
    public static final String APP_ID = "appID";
    public static final String CANAL = "canal";
    public static final String SERVER_PK = "server_pk";
    public static final String CERT_CHAIN = "cert_chain";
    public static final String USER_CERT = "user_cert";
    public static final String CERT_CIPHER = "cert_cipher";

    /**
     * 银企基础配置初始化,必须覆盖
     * 银行超时时间, 交互协议, ip host 字符编码 安全认证协议
     */
    @Override
    public void baseConfigInit() {
        // Requests go over HTTP, and text is encoded as UTF-8.
        this.setExchangeProtocol("HTTP");
        // getBankFrontConfig labels its timeout field in minutes.
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
        // Registers the multilingual label and the default address for the open platform request
        // path.
        this.builder().ipName(new MultiLangEnumBridge("开放平台请求路径", "BxwOpaMetaDataImpl_0", "ebg-aqap-banks-bxw-opa")).ipDesc("https://opensmtest.hopebank.com:40027").build();
    }

    /**
     * 业务配置初始化,必须覆盖
     * 配置所有和业务有关的信息，比如名称，支持的服务，API，等等
     */
    @Override
    public void metaDataInit() {
        // The bank name, the description and the single key name all load resource
        // BxwOpaMetaDataImpl_1, so they always show the same translated text. Only the version
        // name uses its own key.
        this.setBankName(ResManager.loadKDString("新网银行", "BxwOpaMetaDataImpl_1", "ebg-aqap-banks-bxw-opa", new Object[0]));
        // The version ID and short name are plain codes and are not loaded through the resource
        // manager.
        this.setBankVersionID("BXW_OPA");
        this.setBankShortName("BXW");
        this.setBankVersionName(ResManager.loadKDString("新网银行直联版", "BxwOpaMetaDataImpl_2", "ebg-aqap-banks-bxw-opa", new Object[0]));
        this.setDescription(ResManager.loadKDString("新网银行", "BxwOpaMetaDataImpl_1", "ebg-aqap-banks-bxw-opa", new Object[0]));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("新网银行", "BxwOpaMetaDataImpl_1", "ebg-aqap-banks-bxw-opa", new Object[0])));
    }

    /**
     * 前置机连接配置：请求路径与超时时间
     */
    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Two front-end fields. The request path is built from host and capped at 100 characters.
        // The timeout is built from the timeout value as text and restricted to integers.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("ip", this.getMlIpName(), this.getMlIpDesc(), this.host, false, false).set2MaxLength(100),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(单位：分钟)", "BxwOpaMetaDataImpl_3", "ebg-aqap-banks-bxw-opa"), String.valueOf(this.timeout), false, false).set2Integer());
    }

    /**
     * 银行登录信息配置
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two login fields with empty defaults. The appID label is passed with an empty resource
        // key and module, while the channel number label has its own key.
        return Lists.newArrayList(
                //appID
                BankLoginConfigUtil.getMlBankLoginConfig(APP_ID,
                        new MultiLangEnumBridge("appID", "", ""),
                        new MultiLangEnumBridge("官网申请的appID", "BxwOpaMetaDataImpl_4", "ebg-aqap-banks-bxw-opa"),
                        ""),
                //渠道编号
                BankLoginConfigUtil.getMlBankLoginConfig(CANAL,
                        new MultiLangEnumBridge("渠道编号", "BxwOpaMetaDataImpl_5", "ebg-aqap-banks-bxw-opa"),
                        new MultiLangEnumBridge("渠道编码由新网提供。", "BxwOpaMetaDataImpl_6", "ebg-aqap-banks-bxw-opa"),
                        ""));
    }

    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // Three upload fields for the server public key, the certificate chain and the user
        // certificate. They are followed by a password-masked field for the user certificate's
        // password, which takes no upload argument.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(SERVER_PK,
                        new MultiLangEnumBridge("服务端公钥", "BxwOpaMetaDataImpl_7", "ebg-aqap-banks-bxw-opa"),
                        "",
                        false,
                        true,
                        "upload").setDesc(new MultiLangEnumBridge("开放平台生成的服务端国密公钥。", "BxwOpaMetaDataImpl_8", "ebg-aqap-banks-bxw-opa")),
                BankLoginConfigUtil.getMlBankLoginConfig(CERT_CHAIN,
                        new MultiLangEnumBridge("服务端证书链", "BxwOpaMetaDataImpl_9", "ebg-aqap-banks-bxw-opa"),
                        "",
                        false,
                        true,
                        "upload").setDesc(new MultiLangEnumBridge("服务端授权的证书链文件。", "BxwOpaMetaDataImpl_10", "ebg-aqap-banks-bxw-opa")),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_CERT,
                        new MultiLangEnumBridge("用户证书", "BxwOpaMetaDataImpl_11", "ebg-aqap-banks-bxw-opa"),
                        "",
                        false,
                        true,
                        "upload").setDesc(new MultiLangEnumBridge("新网颁发给企业用户证书文件。", "BxwOpaMetaDataImpl_12", "ebg-aqap-banks-bxw-opa")),
                BankLoginConfigUtil.getMlBankLoginConfig(CERT_CIPHER,
                        new MultiLangEnumBridge("用户证书密码", "BxwOpaMetaDataImpl_13", "ebg-aqap-banks-bxw-opa"),
                        "",
                        false,
                        true)
                        .set2password()
                        .setDesc(new MultiLangEnumBridge("用户证书文件密码", "BxwOpaMetaDataImpl_14", "ebg-aqap-banks-bxw-opa")));
    }

    /**
     * 支持的实现类
     *
     * @return
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Four service implementations are registered. BalanceImpl is the one that answers the
        // queryBalance business code.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                QryPaymentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creator is registered, so the list is empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Detail sequence IDs come from BXW_SeqId_Creator, whose values change only once per
        // second.
        return Lists.newArrayList(BXW_SeqId_Creator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // Insertion order is kept. Only seq_no identifies a detail record, and it is compared as
        // the STRING type of DetailUniqueTypeEnum.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("seq_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

/*
 * Describes this bank channel to the framework. It sets fixed transport settings and names, and
 * lists the login parameters each customer enters. It also names the service classes for balance,
 * detail and payment work, the business property config, and the fields that make a transaction
 * detail unique. The framework calls these hooks itself. The key constants declared here are read
 * back elsewhere through the request context; for example, Packer places the CORPCODE value in
 * every request header.
 */
package kd.ebg.aqap.banks.tfyh.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tfyh.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.tfyh.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.tfyh.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.tfyh.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.tfyh.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class TFYHDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Keys of the login parameters defined in getBankLoginBanksConfig. Code that needs a
     * customer's value passes the matching key to the request context.
     */
    public static final String CORPCODE = "corpCode";
    public static final String UNITCODE = "unitCode";
    public static final String USERCODE = "userCode";
    public static final String PRVNAME = "prv_name";
    public static final String PUBNAME = "pub_name";

    @Override
    public void baseConfigInit() {
        // Every request for this channel uses HTTPS and UTF-8 with this timeout value. BalanceImpl
        // encodes and decodes its XML with the charset taken from the request context.
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("四川天府银行", "TFYHDCMetaDataImpl_2", "ebg-aqap-banks-tfyh-dc", new Object[0]));
        setBankVersionID("TFYH_DC");           // 不要修改！
        setBankShortName("TFYH");
        setBankVersionName(ResManager.loadKDString("四川天府银行直联版", "TFYHDCMetaDataImpl_3", "ebg-aqap-banks-tfyh-dc", new Object[0]));
        setDescription(ResManager.loadKDString("四川天府银行", "TFYHDCMetaDataImpl_2", "ebg-aqap-banks-tfyh-dc", new Object[0]));
        // No key names are registered, so the list is empty rather than null.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * Five login items in a fixed order: three text fields, then two key-file fields. The key-file
     * items pass two extra false flags and switch their input type to file upload. Both key-file
     * items share the same description resource key.
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CORPCODE,
                        new MultiLangEnumBridge("机构代码", "TFYHDCMetaDataImpl_4", "ebg-aqap-banks-tfyh-dc"),
                        new MultiLangEnumBridge("由银行提供，登录客户的机构代码。", "TFYHDCMetaDataImpl_5", "ebg-aqap-banks-tfyh-dc"),
                        ""),
                BankLoginConfigUtil.getMlBankLoginConfig(UNITCODE,
                        new MultiLangEnumBridge("机构名称", "TFYHDCMetaDataImpl_6", "ebg-aqap-banks-tfyh-dc"),
                        new MultiLangEnumBridge("由银行提供，登录客户的机构名称。", "TFYHDCMetaDataImpl_7", "ebg-aqap-banks-tfyh-dc"),
                        ""),
                BankLoginConfigUtil.getMlBankLoginConfig(USERCODE,
                        new MultiLangEnumBridge("登录账号", "TFYHDCMetaDataImpl_8", "ebg-aqap-banks-tfyh-dc"),
                        new MultiLangEnumBridge("由银行提供，登录账号。", "TFYHDCMetaDataImpl_9", "ebg-aqap-banks-tfyh-dc"),
                        ""),
                BankLoginConfigUtil.getMlBankLoginConfig(PRVNAME,
                        new MultiLangEnumBridge("私钥文件名", "TFYHDCMetaDataImpl_10", "ebg-aqap-banks-tfyh-dc"),
                        new MultiLangEnumBridge("由银行提供，用于报文加密使用。", "TFYHDCMetaDataImpl_11", "ebg-aqap-banks-tfyh-dc"),
                        "", false, false).set2InputType(ConfigInputType.UPLOAD.getInputType()),
                BankLoginConfigUtil.getMlBankLoginConfig(PUBNAME,
                        new MultiLangEnumBridge("公钥文件名", "TFYHDCMetaDataImpl_12", "ebg-aqap-banks-tfyh-dc"),
                        new MultiLangEnumBridge("由银行提供，用于报文加密使用。", "TFYHDCMetaDataImpl_11", "ebg-aqap-banks-tfyh-dc"),
                        "", false, false).set2InputType(ConfigInputType.UPLOAD.getInputType())
        );
    }

    /**
     * Service implementations the framework can dispatch to for this bank. The payment
     * preprocessing class is listed alongside the payment and payment-query classes.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PretreatmentImpl.class,//付款预处理
                PaymentImpl.class,
                QryPaymentImpl.class
        );
    }

    public BankPropertyConfig getPropertyConfig() {
        // Each call returns a new object, but its items are static fields, so every instance
        // exposes the same settings.
        return new BankBusinessConfig();
    }

    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so the rule lists accNo, tradeTime, detailCode,
        // tradeSign and tradeMoney in that order, each compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("detailCode", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeSign", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeMoney", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

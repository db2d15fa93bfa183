/*
 * Describes the XIB_DC direct-connect version of Xiamen International Bank. It sets connection
 * defaults, display metadata, the login fields a user fills in, the service classes for each
 * business, the settings object, and the rules for numbering and deduplicating transaction
 * details. baseConfigInit and metaDataInit store values through inherited setters. Every other
 * override builds and returns a fresh list or map on each call. Balance, detail, transfer,
 * payment-query and salary services are registered in getBizImplClasses, and the settings come
 * from a new BankBusinessConfig.
 */
package kd.ebg.aqap.banks.xib.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.balace.BalanceImpl;
import kd.ebg.aqap.banks.xib.dc.service.balace.HisBalanceImpl;
import kd.ebg.aqap.banks.xib.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.xib.dc.service.detail.DetailPageImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.QueryImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.pay.OtherPaymentImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.pay.SamePaymentImpl;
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

public class XibDcMetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the customer-number login field built in getBankLoginBanksConfig. It is public so
     * that the same key can be used wherever that field is looked up.
     */
    public static final String CUST_Id   = "Cust_Id";

    /**
     * Matches the value that BankBusinessConfig.getBankVersionID returns.
     */
    private static final String BANK_VERSION_ID   = "XIB_DC";
    public static final String KD = "KD@";

    @Override
    public void baseConfigInit() {
        // The exchange protocol is HTTP, the same value that the read-only signProtocol field in
        // getBasicConfigSupplement shows.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit()  {
        this.setBankName(ResManager.loadKDString("厦门国际银行", "XibDcMetaImpl_0", "ebg-aqap-banks-xib-dc"));
        this.setBankVersionID(BANK_VERSION_ID);
        this.setBankShortName("XIB");
        this.setBankVersionName(ResManager.loadKDString("厦门国际银行直联版", "XibDcMetaImpl_1", "ebg-aqap-banks-xib-dc"));
        this.setDescription(ResManager.loadKDString("厦门国际银行", "XibDcMetaImpl_0", "ebg-aqap-banks-xib-dc"));
        // A mutable empty list is set rather than null, so no key names are declared for this
        // version.
        this.setKeyNames(Lists.newArrayList());
    }

    /**
     * 补充基本信息便于交互和使用
     */
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement()  {
        // Two signing fields are added. signProtocol shows HTTP and is marked read-only, so it
        // cannot be edited. signPort defaults to 4437, with a hint that this is the usual port.
        // The trailing false is simply passed on to getMlBankLoginConfig.
        List<BankLoginConfig> blcs = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议","XibDcMetaImpl_2","ebg-aqap-banks-xib-dc"), "HTTP").set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名服务端口号。","XibDcMetaImpl_3","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("通常是4437","XibDcMetaImpl_4","ebg-aqap-banks-xib-dc"), "4437", false));
        return blcs;
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        List<BankLoginConfig> blcs = Lists.newArrayList();
        // The customer number identifies the enterprise and, per its description, must match the
        // customer number used in online banking. No default text is supplied.
        blcs.add(BankLoginConfigUtil.getMlBankLoginConfig(CUST_Id, new MultiLangEnumBridge("客户号","XibDcMetaImpl_5","ebg-aqap-banks-xib-dc"), new MultiLangEnumBridge("客户号(标识企业身份，与网银的客户号一致)。","XibDcMetaImpl_6","ebg-aqap-banks-xib-dc"), ""));
        return blcs;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Transfers are split across three classes: allocation PaymentImpl, OtherPaymentImpl and
        // SamePaymentImpl, with QueryImpl handling status. The allocation and salary classes share
        // simple names (PaymentImpl, and QueryImpl for salary) with other classes, so they are
        // written fully qualified to keep the names apart.
        return Lists.newArrayList(BalanceImpl.class,
                HisBalanceImpl.class,
                DetailImpl.class,
                DetailPageImpl.class,

                // 以下是支付
                kd.ebg.aqap.banks.xib.dc.service.payment.allocation.PaymentImpl.class,
                OtherPaymentImpl.class,
                SamePaymentImpl.class,
                QueryImpl.class,

                // 以下是代发
                kd.ebg.aqap.banks.xib.dc.service.payment.salary.PaymentImpl.class,
                kd.ebg.aqap.banks.xib.dc.service.payment.salary.QueryImpl.class,
                PretreatmentImpl.class);
    }

    /**
     * This version registers no batch sequence ID creators of its own.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Likewise, it registers no detail sequence ID creators.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is returned on each call. Its items are static, so every instance exposes
        // the same settings.
        return new BankBusinessConfig();
    }

    /**
     * A single rule set is stored under the key "default". Each key is a detail field paired with
     * a value: accNo and transDate pair with their own names and serialNo pairs with bankSerialNo,
     * while oppAccNo, Amount and cdFlag all pair with the literal "e".
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule(){
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo","accNo");//账号
        ruleMap.put("oppAccNo","e");//对方账号
        ruleMap.put("transDate","transDate");//交易日期
        ruleMap.put("Amount","e");//金额
        ruleMap.put("cdFlag","e");//借贷标志
        ruleMap.put("serialNo","bankSerialNo");//银行流水号
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule(){
        // LinkedHashMap keeps the insertion order accNo, tranDate, bankSerialNo, so anyone
        // iterating the map sees the fields in that order. Each field is typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("bankSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

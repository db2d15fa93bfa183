/*
 * Registers this bank version with the framework, covering transport defaults, display names, and
 * connection fields. It also declares the per-bank customer number, the balance and detail
 * services, the property config and the rule for telling detail records apart. The services read
 * these values back at request time. The balance service reads the customer number and exchange
 * URI through RequestContextUtils.getBankParameterValue, so the keys here must match the strings
 * used there.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sfrcb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.sfrcb.dc.services.detail.DetailImpl;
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

public class SfrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * TodayBalanceImpl.pack reads this value with the literal "custNo" rather than this constant,
     * so the two must be kept identical by hand.
     */
    public static final String CUST_NO = "custNo";


    @Override
    public void baseConfigInit() {
        // Transport defaults: HTTP exchange, a timeout of 3 and UTF-8, which the balance service
        // later pulls back through RequestContextUtils.getCharset for encoding and URL decoding.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("辽宁沈抚农村商业银行", "SfrcbDcMetaDataImpl_0", "ebg-aqap-banks-sfrcb-dc", new Object[0]));
        setBankVersionID(Constant.BANK_VERSION_ID);
        setBankShortName(Constant.BANK_SHORT_NAME);
        setBankVersionName(ResManager.loadKDString("辽宁沈抚农村商业银行直联版", "SfrcbDcMetaDataImpl_1", "ebg-aqap-banks-sfrcb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("辽宁沈抚农村商业银行", "SfrcbDcMetaDataImpl_0", "ebg-aqap-banks-sfrcb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds three connection fields: exchangeUri, defaulting to "/corporbank/httpAccess", which
        // TodayBalanceImpl.configFactory uses as the request URI; signPort with an empty default;
        // and signProtocol defaulting to "TCP".
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeUri",
                        new MultiLangEnumBridge("前置机接口地址",
                                "SfrcbDcMetaDataImpl_2", "ebg-aqap-banks-sfrcb-dc"),
                        new MultiLangEnumBridge("/corporbank/httpAccess", "", ""),
                        "/corporbank/httpAccess", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signPort",
                        new MultiLangEnumBridge("签名服务端口",
                                "SfrcbDcMetaDataImpl_3", "ebg-aqap-banks-sfrcb-dc"),
                        "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名服务协议",
                                "SfrcbDcMetaDataImpl_4", "ebg-aqap-banks-sfrcb-dc"),
                        "TCP", true, false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The customer number is entered per bank login and is sent as cstNo and as the first
        // field of the signed string in each balance request.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO,
                        new MultiLangEnumBridge("客户号",
                                "SfrcbDcMetaDataImpl_5", "ebg-aqap-banks-sfrcb-dc"),
                        "", false, true)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these two services are offered, so a business type without an entry here has no
        // implementation for this bank.
        return Lists.newArrayList(
                TodayBalanceImpl.class, DetailImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: no bank-specific batch sequence ID creator is supplied.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: no bank-specific detail sequence ID creator is supplied.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Reports that detail queries support more than one currency.
        return true;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The five keys form the uniqueness rule for detail records, each compared as a string.
        // LinkedHashMap keeps them in insertion order, so two records that share account, date,
        // host sequence number and both debit and credit amounts count as the same record.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("hostSeqNb", DetailUniqueTypeEnum.STRING.getType());
        result.put("cadDebit", DetailUniqueTypeEnum.STRING.getType());
        result.put("cadCredit", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

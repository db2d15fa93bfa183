/*
 * Registers the HSB_DC bank version with the framework. It names the service classes for balance,
 * transaction detail, allocation, company and salary payments, and pretreatment. It also supplies
 * the property config, connection defaults, bank identity, and the front and login fields.
 * Transaction detail is set up by two maps. One lists the fields whose combined values identify a
 * unique detail record, and the other maps generic detail fields to this bank's field names under
 * the key "default". Both sequence-ID creator lists are empty.
 */
package kd.ebg.aqap.banks.hsb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.hsb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryQueryPayImpl;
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

public class HsbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These constants are the config keys used below. CORP_NO names the login field in
     * getBankLoginBanksConfig, and waiting4Data names the wait-interval field added in
     * getBankFrontConfig.
     */
    public static final String CORP_NO = "CORP_NO";
    public static final String waiting4Data = "waiting4Data";
    public static final String filePort = "filePort";

    /**
     * Each payment kind is paired with a submit class and a matching query class: allocation,
     * company and salary. Balance, detail and pretreatment are the remaining services.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                AllocationPayImpl.class,
                AllocationQueryPayImpl.class,
                CompanyPayImpl.class,
                CompanyQueryPayImpl.class,
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    /**
     * No custom batch sequence-ID creators are supplied for this version.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return new ArrayList<>();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return new ArrayList<>();
    }

    /**
     * Returns a new instance on every call. Its version id, "HSB_DC", matches the one set in
     * metaDataInit.
     */
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // Messages for this bank are encoded in GBK rather than the platform default.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("徽商银行", "HsbDcMetaDataImpl_0", "ebg-aqap-banks-hsb-dc"));
        setBankVersionID("HSB_DC");
        setBankShortName("HSB");
        setBankVersionName(ResManager.loadKDString("徽商银行直联版", "HsbDcMetaDataImpl_1", "ebg-aqap-banks-hsb-dc"));
        setDescription(ResManager.loadKDString("徽商银行", "HsbDcMetaDataImpl_0", "ebg-aqap-banks-hsb-dc"));
        // Sets an empty list of key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Three proxy entries. The port is an integer with an empty default and a ceiling of
        // 65535, the highest TCP port number. The protocol is fixed at "HTTP", read-only and
        // hidden. The timeout defaults to "5", in minutes according to its label, and is hidden.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                new MultiLangEnumBridge("星河代理服务端口号", "LzccbDcMetaDataImpl_6", "ebg-aqap-banks-lzccb-dc"),
                new MultiLangEnumBridge("星河前置机代理程序的端口号", "LzccbDcMetaDataImpl_7", "ebg-aqap-banks-lzccb-dc"),
                "", false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol",
                new MultiLangEnumBridge("星河代理服务器通讯协议", "LzccbDcMetaDataImpl_8", "ebg-aqap-banks-lzccb-dc"), "HTTP").
                        set2ReadOnly().setHidden(true),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_timeOut",
                new MultiLangEnumBridge("星河代理服务器超时时间(单位：分钟)", "LzccbDcMetaDataImpl_9", "ebg-aqap-banks-lzccb-dc"), "5").
                        setHidden(true));
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Extends the inherited front-config list rather than replacing it. It adds a nullable
        // integer wait interval with a default of "500" milliseconds, used while waiting for the
        // bank to produce file responses.
        List<BankLoginConfig> list = super.getBankFrontConfig();
        list.add(BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data,
                new MultiLangEnumBridge("获取文件流读取过程中等待时间间隔（单位：毫秒）。",
                        "HsbDcMetaDataImpl_13", "ebg-aqap-banks-hsb-dc"),
                new MultiLangEnumBridge("银企等待银行或银行前置机生成文件响应的时间间隔，用于文件生成时间不固定时保障银企可以正确时间获取文件信息。",
                        "HsbDcMetaDataImpl_14", "ebg-aqap-banks-hsb-dc"),
                "500").set2Nullable().set2Integer());
        return list;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The only bank login field is the customer number. It is nullable, so it may be left
        // empty.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CORP_NO,
                        new MultiLangEnumBridge("客户号", "HsbDcMetaDataImpl_4", "ebg-aqap-banks-hsb-dc")).
                        set2Nullable()

        );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the uniqueness fields come out as accNo,
        // tr_acdt, host_serial_no, crdr_flag and amt. A record is unique by all five fields
        // together, and each is compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that detail queries for this version cover more than one currency.
        return true;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // The outer map holds one rule set under "default". In the inner map, each key is a
        // generic name and each value is this bank's field. For example, Amount maps to amt,
        // cdFlag to crdr_flag, and serialNo to host_serial_no, while accNo and transDate map to
        // themselves. Plain hash maps are used here, so unlike the uniqueness rule, order is not
        // kept.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAcntNumber");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "amt");
        ruleMap.put("cdFlag", "crdr_flag");
        ruleMap.put("serialNo", "host_serial_no");

        result.put("default", ruleMap);
        return result;
    }
}

/*
 * Registers the NJB_DC bank version with the framework. It supplies base connection settings,
 * display names, extra login and front-proxy fields, the service classes, the property config, and
 * the rules for matching and numbering transaction details. Every list and map is built fresh on
 * each call, so callers can change what they receive without affecting later calls.
 * getPropertyConfig returns BankBusinessConfig, whose version ID is the same "NJB_DC" set in
 * metaDataInit.
 */
package kd.ebg.aqap.banks.njb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.njb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.njb.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.CompanyPayImpl;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.CompanyPayQueryImpl;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.NJBPreCheck;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.PretreatmentImpl;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch.CompanyBatchPayImpl;
import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch.CompanyBatchPayQueryImpl;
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

public class NjbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    public static final String dataDir = "dataDir";

    /**
     * 客户号
     */
    public static final String CifNo = "CifNo";

    /**
     * 当前柜员
     */

    public static final String UserId = "UserId";

    public static final String Locale = "Locale";

    public static final String amountline = "amountline";

    public static final String isSingle = "isSingle";

    /**
     * Connection defaults for this version: TCP exchange, a timeout of 3 and GBK as the character
     * set.
     */
    public void baseConfigInit() {
        this.setExchangeProtocol("TCP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    /**
     * The name and the description load the same resource key, so they show identical text. The
     * key-name list is set to empty.
     */
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("南京银行", "NjbMetaDataImpl_0", "ebg-aqap-banks-njb-dc"));
        this.setBankVersionID("NJB_DC");
        this.setBankShortName("NJB");
        this.setBankVersionName(ResManager.loadKDString("南京银行直联版", "NjbMetaDataImpl_1", "ebg-aqap-banks-njb-dc"));
        this.setDescription(ResManager.loadKDString("南京银行", "NjbMetaDataImpl_0", "ebg-aqap-banks-njb-dc"));
        this.setKeyNames(Lists.newArrayList());
    }

    /**
     * cms_corp_no uses the overload that takes an empty default and two flags. The other three
     * fields are made optional through set2Nullable, so only cms_corp_no can be configured as
     * required here.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("cms_corp_no", new MultiLangEnumBridge("现金管理客户号", "NjbMetaDataImpl_2", "ebg-aqap-banks-njb-dc"), "", false, true),

                BankLoginConfigUtil.getMlBankLoginConfig("user_no", new MultiLangEnumBridge("用户号", "NjbMetaDataImpl_3", "ebg-aqap-banks-njb-dc")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("org_code", new MultiLangEnumBridge("机构号", "NjbMetaDataImpl_4", "ebg-aqap-banks-njb-dc")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("channel", new MultiLangEnumBridge("渠道标识", "NjbMetaDataImpl_5", "ebg-aqap-banks-njb-dc")).set2Nullable()

        );
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Keeps every inherited front setting and appends file_timeout, with default "500". Its
        // label gives the unit as milliseconds, and it sets how long to wait between reads while
        // the bank side generates a file.
        List<BankLoginConfig> bankFrontConfig = super.getBankFrontConfig();
        BankLoginConfig mlBankLoginConfig = BankLoginConfigUtil.getMlBankLoginConfig("file_timeout", new MultiLangEnumBridge("获取文件流读取过程中等待时间间隔（单位：毫秒）", "NjbMetaDataImpl_6", "ebg-aqap-banks-njb-dc"), new MultiLangEnumBridge("银企等待银行或银行前置机生成文件响应的时间间隔，用于文件生成时间不固定时保障银企可以正确时间获取文件信息。", "NjbMetaDataImpl_10", "ebg-aqap-banks-njb-dc"), "500");
        bankFrontConfig.add(mlBankLoginConfig);
        return bankFrontConfig;
    }

    /**
     * The port defaults to 2306, is typed as an integer and is capped at 65535, the highest TCP
     * port. The protocol is fixed at HTTP, read-only and hidden, so users cannot change it.
     */
    public List<BankLoginConfig> getFrontProxyConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port", new MultiLangEnumBridge("金蝶代理服务端口号", "NjbMetaDataImpl_7", "ebg-aqap-banks-njb-dc"), new MultiLangEnumBridge("南京银行代理程序服务中的端口", "NjbMetaDataImpl_8", "ebg-aqap-banks-njb-dc"), "2306", false, true).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol", new MultiLangEnumBridge("金蝶代理服务通讯协议", "NjbMetaDataImpl_9", "ebg-aqap-banks-njb-dc"), "HTTP").set2ReadOnly().setHidden(true)
        );
    }

    /**
     * Service classes the framework can use for this version: today and historical balance,
     * today's detail, single and batch payment each with its query, a pre-check and pretreatment.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.<Class<? extends IBankService>>newArrayList(
                TodayBalanceImpl.class,
                HisBalanceImpl.class,//历史余额
                TodayDetailImpl.class,
                CompanyBatchPayImpl.class,
                CompanyBatchPayQueryImpl.class,
                CompanyPayImpl.class,
                CompanyPayQueryImpl.class,
                NJBPreCheck.class,
                PretreatmentImpl.class//预处理

        );
    }

    /**
     * Empty list, so no custom batch sequence ID creator is supplied.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Empty list, so no custom detail sequence ID creator is supplied.
     */
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }


    /**
     * Returns a new config object on every call.
     */
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * 明细排重字段
     */
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the fields are reported as accNo, tr_acdt,
        // host_serial_no, crdr_flag, amt. Each field is compared as a string, so two details that
        // agree on all five values count as the same record.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * Holds one rule set, under the key "default". Each entry maps a standard detail name to this
     * bank's field name, e.g. "Amount" to "amt" and "serialNo" to "host_serial_no2". A HashMap is
     * used, so entry order is not kept.
     */
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = new HashMap<>(16);

        Map<String, String> ruleMap = new HashMap<>(16);

        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "amt");
        ruleMap.put("cdFlag", "crdr_flag2");
        ruleMap.put("serialNo", "host_serial_no2");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * Always true: details for this version may carry more than one currency.
     */
    public boolean isDetailSupportMultiCurrency() {
        return true;
    }
}

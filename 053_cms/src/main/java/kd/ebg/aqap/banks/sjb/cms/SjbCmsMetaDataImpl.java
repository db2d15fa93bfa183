/*
 * Describes the bank integration to the framework. It sets the communication defaults (TCP, a
 * timeout of 3, GBK text), the bank's display names, and the login-configuration entries for the
 * front proxy and the file wait interval. It also lists the ten business service classes and the
 * field rules used to detect duplicate transaction details. Each getter builds a new list or map
 * on every call, and no mutable state is kept between calls.
 */
package kd.ebg.aqap.banks.sjb.cms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.sjb.cms.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.sjb.cms.services.detail.DetailImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.salary.SalaryQueryPayImpl;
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

/**
 * 银行实现模块
 *
 */
public class SjbCmsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Configuration key names exposed as constants; waiting4Data and frontProxy_timeOut are the
     * same keys as the entries declared in the two configuration methods below.
     */
    public static final String UploadDir = "UploadDir";

    public static final String DownloadDir = "DownloadDir";

    public static final String waiting4Data = "waiting4Data";

    public static final String frontProxy_timeOut = "frontProxy_timeOut";

    /**
     * 基础通讯配置
     */
    @Override
    public void baseConfigInit() {
        // 基础 Exchange 协议
        setExchangeProtocol("TCP");
        // 默认超时时间
        setTimeOut(3);
        //设置发送/接收报文的编码
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description load the same resource key, SjbCmsMetaDataImpl_0, so
        // they always show the same localized text.
        setBankName(ResManager.loadKDString("盛京银行", "SjbCmsMetaDataImpl_0", "ebg-aqap-banks-sjb-cms"));
        setBankVersionID("SJB_CMS");
        setBankShortName("SJB");
        setBankVersionName(ResManager.loadKDString("盛京银行直联版", "SjbCmsMetaDataImpl_1", "ebg-aqap-banks-sjb-cms"));
        setDescription(ResManager.loadKDString("盛京银行", "SjbCmsMetaDataImpl_0", "ebg-aqap-banks-sjb-cms"));
        // An empty list is passed, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Four front-proxy entries: the IP and the port may be left blank, the protocol is fixed
        // to "HTTP" and read-only, and the timeout in minutes defaults to "5" and is typed as an
        // integer.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_ip",new MultiLangEnumBridge("金蝶代理服务器IP地址", "SjbCmsMetaDataImpl_2", "ebg-aqap-banks-sjb-cms")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port", new MultiLangEnumBridge("金蝶代理服务器端口号", "SjbCmsMetaDataImpl_3", "ebg-aqap-banks-sjb-cms")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol", new MultiLangEnumBridge("金蝶代理服务通讯协议", "SjbCmsMetaDataImpl_6", "ebg-aqap-banks-sjb-cms"), "HTTP").set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_timeOut", new MultiLangEnumBridge("金蝶代理服务超时设置（分钟）", "SjbCmsMetaDataImpl_5", "ebg-aqap-banks-sjb-cms"), "5", false, true).set2Integer());
    }

    public List<BankLoginConfig> getBasicConfigSupplement() {
        // One extra basic setting, waiting4Data, with a default of "500" milliseconds and a longer
        // help text.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data, new MultiLangEnumBridge("获取文件流读取过程中等待时间间隔（单位：毫秒）", "SjbCmsMetaDataImpl_4", "ebg-aqap-banks-sjb-cms"), new MultiLangEnumBridge("银企等待银行或银行前置机生成文件响应的时间间隔，用于文件生成时间不固定时保障银企可以正确时间获取文件信息。", "SjbCmsMetaDataImpl_7", "ebg-aqap-banks-sjb-cms"), "500", false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // 银行业务实现类列表
        return Lists.newArrayList(HisBalanceImpl.class, TodayBalanceImpl.class,
                DetailImpl.class, CompanyPayImpl.class,
                CompanyQueryPayImpl.class, AllocationPayImpl.class, AllocationQueryPayImpl.class,
                SalaryPayImpl.class, SalaryQueryPayImpl.class, PretreatmentImpl.class);
    }


    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list registers no bank-specific batch sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list registers no bank-specific detail sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on every call.
        return new BankBusinessConfig();
    }

    /**
     * 数据传输完整性校验配置：参与明细唯一性校验的字段
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the unique-check fields come out as accNo,
        // tr_acdt, host_serial_no, crdr_flag, amt, and all five are compared as strings.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * 流水防重规则：标准字段与返回字段名的对应关系
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // The outer map has the single key "default". Its inner map links each standard field name
        // to the field name in the bank's response; for example, transDate reads from tr_acdt and
        // cdFlag reads from nCDFG. HashMap keeps no key order.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "tr_acdt");
        ruleMap.put("Amount", "amt");
        ruleMap.put("cdFlag", "nCDFG");
        ruleMap.put("serialNo", "serialNo");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * 是否支持多币种明细
     */
    public boolean isDetailSupportMultiCurrency() {
        // Unconditionally reports that details may cover more than one currency.
        return true;
    }

}

/*
 * Registers the BOD_CMP bank version with the framework. It supplies the bank's display names, its
 * extra login, front-proxy and front-connection fields, and the service and detail-ID classes the
 * framework loads for it. It also provides the property config and the rules used to deduplicate
 * and number transaction details. metaDataInit and baseConfigInit set fields on the inherited
 * template. Each getter builds a new list or map on every call.
 */
package kd.ebg.aqap.banks.bod.cmp;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.bod.cmp.service.detail.DetailImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.BodSeqIdCreator;
import kd.ebg.aqap.banks.bod.cmp.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.batch.BatchQueryPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.salary.QuerySalaryPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.single.SinglePayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.single.SingleQueryPayImpl;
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
 * 东莞银行META信息
 *
 *
 */

public class BodCmpMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Keys of the two extra login fields built in getBankLoginExtraConfig. They are public so that
     * other code can refer to the same names.
     */
    public static final String testServerDate = "testServerDate";
    public static final String CORP_NO = "CORP_NO";


    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("东莞银行", "BodCmpMetaDataImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]));
        // Same ID that BankBussinessConfig.getBankVersionID returns, which ties the property items
        // to this bank version.
        setBankVersionID("BOD_CMP");
        setBankShortName("BOD");
        setBankVersionName(ResManager.loadKDString("东莞银行推广版", "BodCmpMetaDataImpl_1", "ebg-aqap-banks-bod-cmp", new Object[0]));
        // Reuses resource key BodCmpMetaDataImpl_0, so the description shows the same text as the
        // bank name.
        setDescription(ResManager.loadKDString("东莞银行", "BodCmpMetaDataImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]));
        // Sets an empty list of key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The customer-number field is given only a key and a label. The test-date field gets an
        // empty default and, through set2Date8, a date input type.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(CORP_NO,
                new MultiLangEnumBridge("客户号", "BodCmpMetaDataImpl_2", "ebg-aqap-banks-bod-cmp")),
                // 仅给交易开发使用
                BankLoginConfigUtil.getMlBankLoginConfig(testServerDate,
                        new MultiLangEnumBridge("银行测试系统日期", "BodCmpMetaDataImpl_3", "ebg-aqap-banks-bod-cmp"),
                        new MultiLangEnumBridge("银行测试服务器日期非当前系统日期时设置，测试查询付款结果，正式环境留空。", "BodCmpMetaDataImpl_4", "ebg-aqap-banks-bod-cmp"),
                        "", false, true).set2Date8());
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Single front-proxy field: the proxy port, with "2901" as its default.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                new MultiLangEnumBridge("金蝶代理程序端口号", "BodCmpMetaDataImpl_5", "ebg-aqap-banks-bod-cmp"), "2901", false, false));

    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Every business service this version offers must be listed here. The list covers today's
        // balance, details, single, batch and salary payments with their result queries, and
        // payment pretreatment.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                SinglePayImpl.class,
                SingleQueryPayImpl.class,
                BatchPayImpl.class,
                BatchQueryPayImpl.class,
                QuerySalaryPayImpl.class,
                SalaryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creator is registered for this version.
        return Lists.newArrayList();
    }


    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // BodSeqIdCreator is the only detail sequence ID creator for this version.
        return Lists.newArrayList(BodSeqIdCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is returned on each call, but its items are static constants, so
        // their values are shared across instances.
        return new BankBussinessConfig();
    }

    /**
     * Connection defaults are HTTP, a timeout of 3, and UTF-8. The timeout unit matches the
     * "timeout" front field, which is labelled in minutes, and the UTF-8 charset matches that
     * field's default.
     */
    public void baseConfigInit() {
        // 网络协议
        setExchangeProtocol("HTTP");
        // 网络超时时间，单位分钟
        setTimeOut(3);
        // 报文编码
        setCharSet("UTF-8");
    }

    /**
     * 银企直连联前置配置
     *
     * @see kd.ebg.egf.common.model.bank.login.BankLoginConfig
     */
    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // The port is an integer capped at 65535, the largest TCP port. The charset can be UTF-8
        // or GB18030, and its default is UTF-8.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(),
                        host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", getMlPortName(), getMlPortDesc(),
                        port, false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(),
                        protocol.toUpperCase(), isProtocolReadonly, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(单位：分钟)。",
                                "BodCmpMetaDataImpl_6", "ebg-aqap-banks-bod-cmp"), String.valueOf(timeout), false, false)
                        .set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集",
                                "BodCmpMetaDataImpl_7", "ebg-aqap-banks-bod-cmp"), Lists.newArrayList("UTF-8", "GB18030"), "UTF-8",
                        false, false, false));
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the order accNo, tr_acdt, serial_no. A detail's identity is built
        // from these three fields, each compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        // accNo is the first of the three fields that make up a detail's identity.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("serial_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }


    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Returns true, declaring that detail queries for this version support more than one
        // currency.
        return true;
    }

    /**
     * 明细编号生成规则
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Plain HashMap, so the field order is not kept. accNo and transDate map to themselves,
        // and serialNo maps to serial_no, the same field used in the unique rule. oppAccNo, Amount
        // and cdFlag map to "e" as written.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "serial_no");
        // The whole rule is stored under the single key "default".
        result.put("default", ruleMap);
        return result;
    }
}

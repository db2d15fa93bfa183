/*
 * Describes the ZZB_DC bank version to the framework. baseConfigInit and metaDataInit set the
 * transport, charset, names and version ID. The getters supply the login fields, the front-proxy
 * field, the service classes to register, the property config, and the rules that key and map
 * transaction detail records. The version ID "ZZB_DC" set here matches the one held by
 * BankBusinessConfig, and getPropertyConfig hands out a fresh instance of that class. No batch or
 * detail sequence-ID creators are registered.
 */
package kd.ebg.aqap.banks.zzb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.zzb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.QueryTransferImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.TransferSameBankImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherQueryPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.salary.SalaryPaymImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankQueryPayImpl;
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

public class ZzbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    public static final String CIFNO = "CifNo";
    public static final String USERID = "userID";
    public static final String USERCipher = "userPassword";
    public static final String OPERATORID = "operatorID";
    public static final String SIGNDATE4TEST = "signDate4Test";
    public static final String CONTRACTNO = "contractNo";

    public static final String FRONTPROXY_PROTOCOL = "frontProxy_protocol";
    public static final String FRONTPROXY_IP = "frontProxy_ip";
    public static final String FRONTPROXY_PORT = "frontProxy_port";
    public static final String FRONTPROXY_TIMEOUT = "frontProxy_timeOut";

    @Override
    public void baseConfigInit() {
        // 表示本银行通信接口为HTTP协议
        setExchangeProtocol("HTTP");
        // 设置挡板超时的超时时间,用于指定超时的时长
        setTimeOut(3);
        // 设置编码类型
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The resource key ZzbMetaDataImpl_0 is reused for the description, so the bank name and
        // the description share one translation.
        setBankName(ResManager.loadKDString("郑州银行", "ZzbMetaDataImpl_0", "ebg-aqap-banks-zzb-dc"));// 郑州银行
        setBankVersionID("ZZB_DC");
        setBankShortName("ZZB");
        setBankVersionName(ResManager.loadKDString("郑州银行直联版", "ZzbMetaDataImpl_1", "ebg-aqap-banks-zzb-dc"));
        setDescription(ResManager.loadKDString("郑州银行", "ZzbMetaDataImpl_0", "ebg-aqap-banks-zzb-dc"));
        // Registers an empty key-name list for this version.
        setKeyNames(Lists.newArrayList());
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds three login fields in this order: the user password, marked as a password field;
        // the bank test-system date, set as a date field, whose hint says to leave it blank in
        // production; and the salary-payment contract number.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USERCipher,
                        new MultiLangEnumBridge("用户密码", "ZzbMetaDataImpl_2", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("银行提供，前置机默认为111111。", "ZzbMetaDataImpl_3", "ebg-aqap-banks-zzb-dc"),
                        ""
                ).set2password(),// 用户密码  银行提供，前置机默认为111111。
                BankLoginConfigUtil.getMlBankLoginConfig(SIGNDATE4TEST,
                        new MultiLangEnumBridge("银行测试系统日期", "ZzbMetaDataImpl_4", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("测试环境下配置银行测试服务器时间，用于测试查询同行及跨行支付结果，正式环境留空。", "ZzbMetaDataImpl_5", "ebg-aqap-banks-zzb-dc"),
                        ""
                ).set2Date8(), // 银行测试系统日期   测试环境下配置银行测试服务器时间，用于测试查询同行及跨行支付结果，正式环境留空。
                BankLoginConfigUtil.getMlBankLoginConfig(CONTRACTNO,
                        new MultiLangEnumBridge("代发工资合同号", "ZzbMetaDataImpl_6", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("银行提供", "ZzbMetaDataImpl_7", "ebg-aqap-banks-zzb-dc"),
                        ""
                )
        );
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Declares only the port field for the front proxy, with "8001" passed after its label.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(FRONTPROXY_PORT,
                        new MultiLangEnumBridge("金蝶代理服务端口号", "ZzbMetaDataImpl_8", "ebg-aqap-banks-zzb-dc"),
                        "8001"
                )// 金蝶代理服务端口号
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Lists the eleven service classes for this version. Each payment kind (same-bank, other,
        // salary) appears with its matching query class, and the same-bank transfer appears with
        // QueryTransferImpl. Balance, detail and pretreatment classes are also included.
        return Lists.newArrayList(
                TodayBalanceImpl.class, DetailImpl.class, SameBankPayImpl.class,
                SameBankQueryPayImpl.class, OtherPayImpl.class, OtherQueryPayImpl.class,
                SalaryPaymImpl.class, SalaryQueryPayImpl.class, QueryTransferImpl.class,
                TransferSameBankImpl.class, PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creator is supplied, so the returned list is empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Likewise empty: no detail sequence-ID creator is supplied.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Creates a new config object on every call. The option items it exposes are static, so
        // separate instances report the same current values.
        return new BankBusinessConfig();
    }

    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the key fields always come out as account,
        // posting date, journal number, debit/credit flag and amount. Each one is typed as a
        // string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.STRING.getType()); // 记账日期
        result.put("JnlNo", DetailUniqueTypeEnum.STRING.getType()); // 流水号
        result.put("DCFlag", DetailUniqueTypeEnum.STRING.getType()); // 借贷标志
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());// 发生金额
        return result;
    }

    public Map<String, Map<String, String>> getDetailNoRule() {

        // Maps the framework's logical names to the bank's field names under the single rule key
        // "default". The casing differs from the unique rule: logical transDate reads bank field
        // TransDate, cdFlag reads DCFlag, and serialNo reads JnlNo.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e"); // 对方账号
        ruleMap.put("transDate", "TransDate"); // 交易日期
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "DCFlag"); // 借贷标识
        ruleMap.put("serialNo", "JnlNo"); // 流水号
        result.put("default", ruleMap);

        return result;
    }
}

/*
 * Registers the BJB_DC bank version with the framework. It sets the transport (HTTP, GB18030
 * charset) and the display metadata, and defines the signing and login fields shown for
 * configuration. It also lists the service classes that handle balance, detail, payment and salary
 * requests and gives the rules used to number and de-duplicate transaction details. The batch
 * sequence generator and the BankBusinessConfig parameters are provided from here as well.
 */
package kd.ebg.aqap.banks.bjb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.BankBatchSeqIdGenerate;
import kd.ebg.aqap.banks.bjb.dc.service.balance.CollectAccNoTodayBalanceImpl;
import kd.ebg.aqap.banks.bjb.dc.service.balance.LastDayBalanceImpl;
import kd.ebg.aqap.banks.bjb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.bjb.dc.service.detail.HisDetailImpl;
import kd.ebg.aqap.banks.bjb.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.appoint.AppointPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.appoint.AppointQueryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.company.CommPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.pay.PayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.pay.QueryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.salary.CommSalaryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.salary.CommSalaryQueryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.salary.SalaryQueryPayImpl;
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

public class BjbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    public final static String USERID = "userID";
    public final static String USERPD = "userPWD";

    public BjbDcMetaDataImpl() {
    }

    /**
     * Fixes the exchange protocol, timeout and character set used for every exchange with the bank
     * in this version.
     */
    @Override
    public void baseConfigInit() {
        //设置http交互类型为HTTP
        setExchangeProtocol("HTTP");
        //设置超时时间
        setTimeOut(3);
        setCharSet("GB18030");
    }

    /**
     * The version ID set here must match BankBusinessConfig.getBankVersionID so the parameters and
     * services resolve to this bank version.
     */
    @Override
    public void metaDataInit() {
        //设置银行名称，此名称要在国际化资源文件中一致，用来实现多语言
        setBankName(ResManager.loadKDString("北京银行", "BjbDcMetaDataImpl_0", "ebg-aqap-banks-bjb-dc"));
        //设置银行标准版本号
        setBankVersionID("BJB_DC");
        //银行缩写
        setBankShortName("BJB");
        //银行银企联菜单展示名称
        setBankVersionName(ResManager.loadKDString("北京银行直联版", "BjbDcMetaDataImpl_1", "ebg-aqap-banks-bjb-dc"));
        //描述
        setDescription(ResManager.loadKDString("北京银行", "BjbDcMetaDataImpl_0", "ebg-aqap-banks-bjb-dc"));
        // Passes an empty key-name list, so this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * Adds a signing port field with no default and a signing protocol field that defaults to HTTP
     * and is read-only, so users cannot change the protocol.
     */
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "BjbDcMetaDataImpl_2", "ebg-aqap-banks-bjb-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议", "BjbDcMetaDataImpl_3", "ebg-aqap-banks-bjb-dc"), "HTTP").set2ReadOnly());
    }

    /**
     * Both login fields start empty; the password field is marked as a password so its value is
     * masked, and the hints give the expected lengths from online-banking enrollment.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig(USERID, new MultiLangEnumBridge("用户登录ID", "BjbDcMetaDataImpl_4", "ebg-aqap-banks-bjb-dc"), new MultiLangEnumBridge("小于24位的字符串(由网银开户后获得)。", "BjbDcMetaDataImpl_5", "ebg-aqap-banks-bjb-dc"), ""),
                BankLoginConfigUtil.getMlBankLoginConfig(USERPD, new MultiLangEnumBridge("用户网银密码", "BjbDcMetaDataImpl_6", "ebg-aqap-banks-bjb-dc"), new MultiLangEnumBridge("6位字符串(由网银开户后获得)", "BjbDcMetaDataImpl_7", "ebg-aqap-banks-bjb-dc"), "").set2password());
    }

    /**
     * Lists each service implementation the framework may use for this version; balance lookups
     * include today's, collection-account today's and previous-day implementations.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        List<Class<? extends IBankService>> classes = Lists.newArrayList(
                TodayBalanceImpl.class,
                CollectAccNoTodayBalanceImpl.class,
                TodayDetailImpl.class,
                HisDetailImpl.class,
                AppointPayImpl.class,
                CommPayImpl.class,
                AppointQueryPayImpl.class,
                CommSalaryPayImpl.class,
                CommSalaryQueryPayImpl.class,
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class,
                PayImpl.class,
                QueryPayImpl.class,
                LastDayBalanceImpl.class
        );
        return classes;
    }

    /**
     * Gives a single rule set under the key default, mapping each detail field to the source used
     * to build the detail number; serialNo is taken from dateNetSerial.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "dateNetSerial");

        result.put("default", ruleMap);
        return result;
    }

    /**
     * A LinkedHashMap keeps the key order as inserted, so uniqueness is judged on account number
     * and then dateNetSerial, both compared as strings; this matches the serialNo source used in
     * getDetailNoRule.
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("dateNetSerial", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    /**
     * Batch sequence IDs come from BankBatchSeqIdGenerate, while getDetailSeqIDClasses returns an
     * empty list, so no detail sequence creator is registered.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList(BankBatchSeqIdGenerate.class);
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new BankBusinessConfig on each call; its items are static, so every instance
     * shares the same parameter definitions.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
}

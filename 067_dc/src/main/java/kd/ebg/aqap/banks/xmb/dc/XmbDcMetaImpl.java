/*
 * Declares the XMB_DC bank channel to the framework. This covers its connection defaults, the
 * settings shown to users for the front machine, signing and login, the service classes that
 * handle each business, and the rules for numbering and deduplicating account detail records.
 * baseConfigInit and metaDataInit fill in fields of the FBEMetaDataTemplate base. The getters
 * other than getBankFrontConfig build new lists or maps on each call.
 */
package kd.ebg.aqap.banks.xmb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.xmb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.xmb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown.PaymentImpl;
import kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown.QueryPayImpl;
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

public class XmbDcMetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the bank test-system date setting, the last entry in getBankLoginBanksConfig. Being
     * public, it lets other classes look that value up by the same name.
     */
    public static final String TEST_TIME = "TEST_TIME";

    /**
     * Sets HTTP as the exchange protocol, a timeout of 3 and UTF-8 as the charset, then gives the
     * front-machine IP and port fields their labels.
     */
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
        builder()
                .ipDesc(new MultiLangEnumBridge("前置机IP地址", "XmbDcMetaImpl_0", "ebg-aqap-banks-xmb-dc"))
                .portName(new MultiLangEnumBridge("通讯端口号", "XmbDcMetaImpl_1", "ebg-aqap-banks-xmb-dc"))
                .build();
    }

    /**
     * Sets the version ID XMB_DC and short name XMB along with localized display names, and leaves
     * the key-name list empty.
     */
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("厦门银行", "XmbDcMetaImpl_2", "ebg-aqap-banks-xmb-dc", new Object[0]));
        setBankVersionID("XMB_DC");
        setBankShortName("XMB");
        setBankVersionName(ResManager.loadKDString("厦门银行直联版", "XmbDcMetaImpl_3", "ebg-aqap-banks-xmb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("厦门银行", "XmbDcMetaImpl_2", "ebg-aqap-banks-xmb-dc", new Object[0]));

        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Starts from the base class's front-machine settings and edits that list in place.
        List<BankLoginConfig> bankFrontConfig = super.getBankFrontConfig();

        // 移除默认的字符集配置，改用本行支持的字符集选项
        Iterator<BankLoginConfig> iterator = bankFrontConfig.iterator();
        // The loop runs over the whole list, so every entry with id charset is removed, not just
        // the first.
        while (iterator.hasNext()) {
            BankLoginConfig bankLoginConfig = iterator.next();
            String id = bankLoginConfig.getKey().getBankConfigId();
            if ("charset".equals(id)) {
                iterator.remove();
            }
        }
        // The replacement offers GBK and UTF-8 with GBK as its default, while baseConfigInit sets
        // UTF-8. Adding it after the removal leaves exactly one charset entry in the list.
        BankLoginConfig charset = BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "XmbDcMetaImpl_12", "ebg-aqap-banks-xmb-dc"),
                Lists.newArrayList(
                        new MultiLangEnumBridge("银行前置机支持字符集：已支持UTF-8、GBK；", "XmbDcMetaImpl_13", "ebg-aqap-banks-xmb-dc"),
                        new MultiLangEnumBridge("请根据实际情况进行调整；", "XmbDcMetaImpl_14", "ebg-aqap-banks-xmb-dc")
                ),
                Lists.newArrayList(
                        new MultiLangEnumBridge("GBK", "", "ebg-aqap-banks-xmb-dc"),
                        new MultiLangEnumBridge("UTF-8", "", "ebg-aqap-banks-xmb-dc")),
                Lists.newArrayList("GBK", "UTF-8"),
                "GBK",
                false,
                false);
        bankFrontConfig.add(charset);

        return bankFrontConfig;
    }

    /**
     * Adds two signing settings: signPort, typed as an integer port, and signProtocol, which
     * defaults to HTTP.
     */
    public List<BankLoginConfig> getBasicConfigSupplement() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "XmbDcMetaImpl_4", "ebg-aqap-banks-xmb-dc")).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名协议", "XmbDcMetaImpl_5", "ebg-aqap-banks-xmb-dc"),
                        "HTTP",
                        true, false)
        );
    }

    /**
     * Login settings in display order: the user ID, a password-typed direct-connect password, the
     * unit number needed for payroll, and the test-system date under TEST_TIME, which stays empty
     * in production.
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig("userID",
                        new MultiLangEnumBridge("用户登录ID", "XmbDcMetaImpl_6", "ebg-aqap-banks-xmb-dc"),
                        "",
                        false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("userPWD",
                        new MultiLangEnumBridge("用户银企直联密码", "XmbDcMetaImpl_7", "ebg-aqap-banks-xmb-dc"),
                        "",
                        false, false).set2password(),

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "compNo",
                        new MultiLangEnumBridge("代发工资业务的'单位编号'", "XmbDcMetaImpl_8", "ebg-aqap-banks-xmb-dc"),
                        new MultiLangEnumBridge("代发业务需要", "XmbDcMetaImpl_9", "ebg-aqap-banks-xmb-dc"),
                        ""),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        TEST_TIME,
                        new MultiLangEnumBridge("银行测试系统日期", "XmbDcMetaImpl_10", "ebg-aqap-banks-xmb-dc"),
                        new MultiLangEnumBridge("银行测试服务器日期非当前系统日期时设置，代发测试时需要，正式环境留空。", "XmbDcMetaImpl_11", "ebg-aqap-banks-xmb-dc"),
                        "").set2Date8()
        );
    }

    /**
     * Lists the nine service classes used for this bank. Several share the names PaymentImpl or
     * QueryPayImpl in different packages. Only one of each is imported, so the rest are written
     * with full package names.
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                kd.ebg.aqap.banks.xmb.dc.service.payment.company.inner.PaymentImpl.class,
                kd.ebg.aqap.banks.xmb.dc.service.payment.company.outer.PaymentImpl.class,
                kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary.PaymentImpl.class,
                QueryPayImpl.class,
                kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary.QueryPayImpl.class,
                PretreatmentImpl.class);
    }

    /**
     * No batch sequence-ID creators are supplied, so the list is empty.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * No detail sequence-ID creators are supplied either.
     */
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new BankBusinessConfig on each call.
     */
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * Under the single key default, pairs each detail-number field with a detail field name. For
     * example, oppAccNo pairs with accountSeqNo, Amount with txnAmt and cdFlag with flag.
     */
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        //账号
        ruleMap.put("accNo", "accNo");
        //交易对手账号
        ruleMap.put("oppAccNo", "accountSeqNo");
        //交易日期
        ruleMap.put("transDate", "transDate");
        //交易金额
        ruleMap.put("Amount", "txnAmt");
        //借贷类型
        ruleMap.put("cdFlag", "flag");
        //交易流水号
        ruleMap.put("serialNo", "hostFlowNo");
        result.put("default", ruleMap);
        return result;
    }

    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so anything iterating it sees accNo, txnDt,
        // hostFlowNo in that order. All three are typed as strings.
        Map<String, String> result = new LinkedHashMap<>(16);

        //账号
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        // Transaction date field, also typed as a string.
        result.put("txnDt", DetailUniqueTypeEnum.STRING.getType());
        //交易流水号
        result.put("hostFlowNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

/*
 * Describes the Fujian Haixia Bank direct-link connector to the framework: its transport settings,
 * display names, front-machine and login configuration fields, service classes, property config
 * and the rules for identifying and numbering account details. baseConfigInit and metaDataInit
 * fill fields through inherited setters, while the remaining methods build and return fresh lists
 * or maps on each call. getBankFrontConfig starts from the inherited front-machine fields and
 * swaps the inherited charset field for one limited to GBK and UTF-8. The two login field keys are
 * public constants, so other code can read the saved values by the same keys.
 */
package kd.ebg.aqap.banks.fjhxb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.payment.salary.SalaryQueryImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.payment.samebank.PaymentImpl;
import kd.ebg.aqap.banks.fjhxb.dc.services.payment.samebank.QueryPayImpl;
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
 * Registered as the metadata for the FJHXB_DC version; getPropertyConfig ties it to
 * BankBusinessConfig.
 */
public class FjhxbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * The Java name and the stored key differ: this constant holds the key "userPassword" used for
     * the communication password field.
     */
    public static final String userAccessNum = "userPassword";
    public static final String signDate4Test = "signDate4Test";

    /**
     * Sets HTTP transport, a timeout of 3 and a UTF-8 charset; the charset can be changed per
     * front machine through the charset field built in getBankFrontConfig.
     */
    @Override
    public void baseConfigInit() {
        setExchangeProtocol( "HTTP" );
        setTimeOut( 3 );

        setCharSet("UTF-8");
    }

    /**
     * The key name list is set to empty.
     */
    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("福建海峡银行", "FjhxbDcMetaDataImpl_0", "ebg-aqap-banks-fjhxb-dc",new Object[0]));
        setBankVersionID("FJHXB_DC");
        setBankShortName("FJHXB");
        setBankVersionName(ResManager.loadKDString("福建海峡银行直联版", "FjhxbDcMetaDataImpl_1", "ebg-aqap-banks-fjhxb-dc",new Object[0]));
        setDescription(ResManager.loadKDString("福建海峡银行", "FjhxbDcMetaDataImpl_0", "ebg-aqap-banks-fjhxb-dc",new Object[0]));

        // The same resource string FjhxbDcMetaDataImpl_0 serves as both bank name and description.
        setKeyNames( Lists.newArrayList(  ) );
    }

    /**
     * The inherited list must be mutable, since entries are removed from and added to it.
     */
    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        List<BankLoginConfig> bankFrontConfig = super.getBankFrontConfig();

        // 替换默认的字符集配置
        Iterator<BankLoginConfig> iterator = bankFrontConfig.iterator();
        // Removal goes through the iterator so the list can be changed while it is walked without
        // a ConcurrentModificationException; every entry whose ID is charset is dropped, not only
        // the first.
        while (iterator.hasNext()) {
            BankLoginConfig bankLoginConfig = iterator.next();
            // Calling equals on the literal keeps a null config ID from throwing.
            if ( "charset".equals( bankLoginConfig.getKey().getBankConfigId()  )){
                iterator.remove();
            }
        }

        // The replacement offers GBK and UTF-8, paired by position with their display names, and
        // defaults to UTF-8.
        BankLoginConfig mlBankLoginConfig = BankLoginConfigUtil.getMlBankLoginConfig("charset",
                new MultiLangEnumBridge("字符集","FjhxbDcMetaDataImpl_8","ebg-aqap-banks-fjhxb-dc"),
                Lists.newArrayList(
                        new MultiLangEnumBridge("银行前置机支持字符集：已支持UTF-8、GBK；","FjhxbDcMetaDataImpl_9","ebg-aqap-banks-fjhxb-dc"),
                        new MultiLangEnumBridge("请根据实际情况进行调整；如果选择使用UTF-8，请取消勾选前置机【高级配置】内的【通讯报文自动UTF8转码】；","FjhxbDcMetaDataImpl_10","ebg-aqap-banks-fjhxb-dc")),
                Lists.newArrayList(
                        new MultiLangEnumBridge( "GBK" ,"FjhxbDcMetaDataImpl_11","ebg-aqap-banks-fjhxb-dc"),
                        new MultiLangEnumBridge( "UTF-8","FjhxbDcMetaDataImpl_12","ebg-aqap-banks-fjhxb-dc")),
                Lists.newArrayList("GBK", "UTF-8"),
                "UTF-8", false, false);
        bankFrontConfig.add ( mlBankLoginConfig );

        return bankFrontConfig;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two login fields: the communication password, with an empty default, and the bank test
        // server date, which also has an empty default and is then passed through set2Date8.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(userAccessNum,
                        new MultiLangEnumBridge("通讯密码","FjhxbDcMetaDataImpl_4","ebg-aqap-banks-fjhxb-dc"),
                        new MultiLangEnumBridge( "即银企云与前置机通讯的密码（银行提供，默认为123456）。","FjhxbDcMetaDataImpl_5","ebg-aqap-banks-fjhxb-dc"),
                        "",
                        false,false,true),
                BankLoginConfigUtil.getMlBankLoginConfig(signDate4Test,
                        new MultiLangEnumBridge("银行测试服务器时间","FjhxbDcMetaDataImpl_6","ebg-aqap-banks-fjhxb-dc"),
                        new MultiLangEnumBridge("测试环境下配置银行测试服务器时间，测试查询付款结果，正式环境留空。","FjhxbDcMetaDataImpl_7","ebg-aqap-banks-fjhxb-dc"),
                        "" ).set2Date8()
        );

    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The same-bank and other-bank packages both define PaymentImpl and QueryPayImpl, so the
        // other-bank ones are written with full package names to tell them apart.
        return Lists.newArrayList(
                  BalanceImpl.class,
                  TodayDetailImpl.class,
                  HisDetailImpl.class,
                  PaymentImpl.class,
                  kd.ebg.aqap.banks.fjhxb.dc.services.payment.otherbank.PaymentImpl.class,
                  QueryPayImpl.class,
                  kd.ebg.aqap.banks.fjhxb.dc.services.payment.otherbank.QueryPayImpl.class,
                  SalaryPayImpl.class,
                  SalaryQueryImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creators are supplied.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new instance on each call; the items it exposes are static, so every instance
        // shares them.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // Each of the five fields is typed as STRING; LinkedHashMap keeps the insertion order
        // accNo, TransDate, JnlNo, DtlSeqNum, Amount for any code that iterates the map.
        Map<String, String> result = new LinkedHashMap<>(16);

        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate",  DetailUniqueTypeEnum.STRING.getType());
        result.put("JnlNo",  DetailUniqueTypeEnum.STRING.getType());
        result.put("DtlSeqNum", DetailUniqueTypeEnum.STRING.getType());
        result.put( "Amount",  DetailUniqueTypeEnum.STRING.getType());
        return result;

    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only one rule set is returned, under the key "default".
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);

        Map<String,String> ruleMap = new HashMap<String,String>(16);
        ruleMap.put("accNo","accNo");
        // oppAccNo and cdFlag both map to "e", while serialNo maps to the bank field JnlNo and the
        // other keys map to fields of the same name.
        ruleMap.put("oppAccNo","e");
        ruleMap.put("transDate","transDate");
        ruleMap.put("Amount","Amount");
        ruleMap.put("cdFlag","e");
        ruleMap.put("serialNo","JnlNo");
        ruleMap.put("DtlSeqNum","DtlSeqNum");
        result.put("default",ruleMap);
        return result;
    }
}

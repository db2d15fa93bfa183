/*
 * Registers the HZYQ_DC connector with the framework. metaDataInit and baseConfigInit set its
 * names and transport: HTTP, GBK and a timeout of 3. The other overrides supply the login and
 * front-end fields, the nine service implementations, the property configuration and the rules for
 * identifying transaction details. The three public login constants serve both as field keys and
 * as the last argument passed when those fields are built. getPropertyConfig links to
 * BankBusinessConfig, whose version ID matches the one set here.
 */
package kd.ebg.aqap.banks.hzyq.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.detail.HisDetailImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay.CompanyBatchPayImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay.CompanyBatchPayQueryImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.pay.CompanyPayImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.pay.CompanyPayQueryImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.salary.SalaryQueryPayImpl;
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

public class HzyqMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys for the login fields built in getBankLoginBanksConfig; the value of each constant
     * equals its name.
     */
    public final static String erpSysCode = "erpSysCode";
    public final static String erpPayerCorpCode = "erpPayerCorpCode";
    public final static String custNo = "custNo";

    /**
     * Key of the extra front-end field appended in getBankFrontConfig.
     */
    public final static String uri = "uri";



    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("杭州银行", "HzyqMetaDataImpl_0", "ebg-aqap-banks-hzyq-dc"));
        setBankVersionID("HZYQ_DC");
        setBankShortName("HZYQ");
        setBankVersionName(ResManager.loadKDString("杭州银行财资系统", "HzyqMetaDataImpl_1", "ebg-aqap-banks-hzyq-dc"));
        setDescription(ResManager.loadKDString("杭州银行财资系统", "HzyqMetaDataImpl_1", "ebg-aqap-banks-hzyq-dc"));
        // Sets an empty list, so this connector declares no key names.
        this.setKeyNames(Lists.newArrayList());
    }
    
    @Override
    public List<BankLoginConfig> getBankFrontConfig(){
        // Keeps the inherited front-end fields and appends a URI path field, built with an empty
        // string as its last argument and limited to 200 characters by set2MaxLength.
        List<BankLoginConfig> bankLoginConfigList = super.getBankFrontConfig();

        BankLoginConfig uriConfig = BankLoginConfigUtil
                .getMlBankLoginConfig(uri, new MultiLangEnumBridge("URI路径", "HzyqMetaDataImpl_6", "ebg-aqap-banks-hzyq-dc"),
                        new MultiLangEnumBridge("URI路径","HzyqMetaDataImpl_6","ebg-aqap-banks-hzyq-dc"),"")
                .set2MaxLength(200);

        bankLoginConfigList.add(uriConfig);
        return bankLoginConfigList;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Defines three login fields. Only erpSysCode gets a separate description bridge, through
        // the four-argument overload; the other two use the overload that takes a single name
        // bridge.
        return Lists.newArrayList(BankLoginConfigUtil
                        .getMlBankLoginConfig(erpSysCode, new MultiLangEnumBridge("ERP标识", "HzyqMetaDataImpl_2", "ebg-aqap-banks-hzyq-dc"),
                                new MultiLangEnumBridge("财资系统分配给该接入ERP的接入代号。", "HzyqMetaDataImpl_3", "ebg-aqap-banks-hzyq-dc"),erpSysCode)
                , BankLoginConfigUtil.getMlBankLoginConfig(erpPayerCorpCode, new MultiLangEnumBridge("ERP单位代码", "HzyqMetaDataImpl_4", "ebg-aqap-banks-hzyq-dc"),erpPayerCorpCode)
                , BankLoginConfigUtil.getMlBankLoginConfig(custNo, new MultiLangEnumBridge("系统客户号", "HzyqMetaDataImpl_5", "ebg-aqap-banks-hzyq-dc"), custNo)

        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each payment kind (batch, single and salary) is registered together with its matching
        // query class, alongside the balance service and the today and historical detail services.
        return Lists.newArrayList(BalanceImpl.class,
                TodayDetailImpl.class,
                HisDetailImpl.class,
                CompanyBatchPayImpl.class,
                CompanyBatchPayQueryImpl.class,
                CompanyPayImpl.class,
                CompanyPayQueryImpl.class,
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creator is registered, and getDetailSeqIDClasses likewise returns
        // an empty list.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on each call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds a single rule named "default". accNo and transDate map to fields of the same name
        // and serialNo maps to voucherNo, while oppAccNo, Amount and cdFlag all map to the literal
        // "e". A HashMap keeps no entry order.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        Map<String, String> ruleMap = new HashMap<String, String>();
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "voucherNo");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the entries in insertion order: accNo, then transDate, then
        // serialId, each typed as a string.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());//账号
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());//交易日期
        result.put("serialId", DetailUniqueTypeEnum.STRING.getType());//流水号
        return result;
    }

}

/*
 * Supplies this bank connector's metadata to the framework through overridden callbacks: transport
 * settings, display names, the parameters an operator fills in, the service implementation
 * classes, and the fields that identify a transaction detail record. The key constants declared
 * here are read back by service classes. For example, BalanceImpl.pack looks up userID, userCipher
 * and operatorID through RequestContextUtils.getBankParameterValue to build its request header.
 */
package kd.ebg.aqap.banks.tccb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.tccb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankQueryPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankQueryPayImpl;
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
 * @description： 天津银行元数据信息实现类
 */
public class TCCBDCmetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * 登录参数
     * 客户号
     */
    public static final String userID = "userID";

    /**
     * 用户密码
     */
    public static final String userCipher = "userPassword";

    /**
     *网银操作员
     */
    public static final String operatorID = "operatorID";

    /**
     * URI,例如:/corporbank/httpAccess)
     */
    public static final String HttpUri = "HttpUri";

    /**
     * 基础信息设置
     */
    @Override
    public void baseConfigInit() {
        // Connection settings are set once here, separately from the display metadata set in
        // metaDataInit.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GB18030");
    }

    /**
     * 元数据信息配置
     */
    @Override
    public void metaDataInit() {
        // The bank name and version name are loaded through ResManager, so their text follows the
        // localized resource for each key.
        setBankName(ResManager.loadKDString("天津银行","TCCBDCmetaImpl_0","ebg-aqap-banks-tccb-dc",new Object[0]));
        setBankVersionID("TCCB_DC");
        setBankShortName("TCCB");
        setBankVersionName(ResManager.loadKDString("天津银行直联版","TCCBDCmetaImpl_1","ebg-aqap-banks-tccb-dc",new Object[0]));//银行直联
        // The description reuses resource key TCCBDCmetaImpl_0, the bank name's key, so it shows
        // the same localized text as the bank name.
        setDescription(ResManager.loadKDString("天津银行", "TCCBDCmetaImpl_0","ebg-aqap-banks-tccb-dc",new Object[0]));
        // An empty key-name list is registered rather than null.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * 基础属性配置
     *
     * @return
     */
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        List<BankLoginConfig> configs = Lists.newArrayList();
        // The HttpUri entry defaults to "/corporbank/httpAccess", so an operator who leaves it
        // untouched gets that path.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig(HttpUri,
                new MultiLangEnumBridge("URI", "TCCBDCmetaImpl_2", "ebg-aqap-banks-tccb-dc"),
                new MultiLangEnumBridge("URI,例如:/corporbank/httpAccess)", "TCCBDCmetaImpl_3", "ebg-aqap-banks-tccb-dc"),
                "/corporbank/httpAccess"));
        return configs;
    }

    /**
     * 银行登录参数配置
     *
     * @return
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        List<BankLoginConfig> configs = Lists.newArrayList();
        // Each login entry's key is one of the class constants, so the stored value can be fetched
        // by that constant at request time.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig(userID,
                new MultiLangEnumBridge("客户号", "TCCBDCmetaImpl_4", "ebg-aqap-banks-tccb-dc"),
                new MultiLangEnumBridge("客户号(银行提供)。", "TCCBDCmetaImpl_5", "ebg-aqap-banks-tccb-dc"),
                "",
                false,
                false));
        // The password entry is stored under "userPassword", the value of userCipher, not under a
        // key named userCipher. It takes an extra true argument and is passed through set2password
        // before being added.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig(userCipher,
                new MultiLangEnumBridge("用户密码", "TCCBDCmetaImpl_6", "ebg-aqap-banks-tccb-dc"),
                new MultiLangEnumBridge("用户密码(银行提供)。", "TCCBDCmetaImpl_7", "ebg-aqap-banks-tccb-dc"),
                "",
                false,
                false,
                true).set2password());

        // The three login entries are added in the order client number, password, operator.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig(operatorID,
                new MultiLangEnumBridge("网银操作员", "TCCBDCmetaImpl_8", "ebg-aqap-banks-tccb-dc"),
                new MultiLangEnumBridge("网银操作员(银行提供)。", "TCCBDCmetaImpl_9", "ebg-aqap-banks-tccb-dc"),
                "",
                false,
                false));
        return configs;
    }

    /**
     * 所有原子服务实现类元数据
     *
     * @return
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // BalanceImpl (biz code CBE002) is one of the seven service classes registered here. Any
        // service class not listed is not registered by this collector.
        return Lists.newArrayList(
                BalanceImpl.class,              //余额
                DetailImpl.class,               //交易明细
                InnerBankPayImpl.class,         //行内转账
                InnerBankQueryPayImpl.class,    //行内转账交易查询
                OutterBankPayImpl.class,        //行间转账
                OutterBankQueryPayImpl.class,   //行间转账交易查询
                PretreatmentImpl.class          //预处理
        );
    }

    /**
     * An empty list registers no batch sequence ID creator.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        //暂不增加
        return Lists.newArrayList();
    }

    /**
     * As with batch IDs, no detail sequence ID creator is registered.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {

        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {

        // A new BankBusinessConfig instance is returned on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the five rule fields come back in the order they
        // are put below.
        Map<String, String> result = new LinkedHashMap<>(16);
        // Every field in the rule is typed with DetailUniqueTypeEnum.STRING, including TxAmount,
        // so the amount is typed as a string rather than a number.
        result.put("accNo",DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate",DetailUniqueTypeEnum.STRING.getType());
        result.put("SeqNo",DetailUniqueTypeEnum.STRING.getType());
        result.put("TranFlag",DetailUniqueTypeEnum.STRING.getType());
        result.put("TxAmount",DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

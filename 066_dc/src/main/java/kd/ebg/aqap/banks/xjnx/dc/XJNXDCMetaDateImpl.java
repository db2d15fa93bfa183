/*
 * Registers this bank adapter's metadata with the framework: transport settings, display names,
 * the extra connection and login fields an operator fills in, and the service classes that handle
 * balance, same-day detail, payment, payment-query and pretreatment requests. The framework calls
 * the init methods and getters itself. Values entered for the fields declared here are read back
 * later by key. For example, BalanceImpl and TodayDetailImpl append their action names to the
 * xjnx_uri value when building request URIs. No batch or detail sequence-ID creators are supplied.
 */
package kd.ebg.aqap.banks.xjnx.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xjnx.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.payment.PretreatImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.payment.cross.CrossPaymentImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.payment.inner.InnerPaymentImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class XJNXDCMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the login field for the user number, used together with CERTIFICATESN in
     * getBankLoginBanksConfig.
     */
    public static final String USERID = "userId";
    public static final String CERTIFICATESN = "certificateSN";
    public static final String BANK_VERSION_ID = "XJNX_DC";
    /**
     * Key under which the operator's URI path is stored. getBasicConfigSupplement declares the
     * field with the same literal, and the services fetch it through
     * RequestContextUtils.getBankParameterValue, so both sides must change together.
     */
    public static final String XJNX_URI="xjnx_uri";

    public XJNXDCMetaDateImpl() {
    }

    public void baseConfigInit() {
        // Sets HTTP transport, a timeout value of 3 and GBK as the character set for this bank
        // version.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("新疆农村信用社","XJNXDCMetaDateImpl_0","ebg-aqap-banks-xjnx-dc",new Object[0]));
        // Same value as BANK_VERSION_ID; the two have to stay equal.
        this.setBankVersionID("XJNX_DC");
        this.setBankShortName("XJNX");
        this.setBankVersionName(ResManager.loadKDString("新疆农村信用社直联版","XJNXDCMetaDateImpl_1","ebg-aqap-banks-xjnx-dc",new Object[0]));
        this.setDescription(ResManager.loadKDString("新疆农村信用社","XJNXDCMetaDateImpl_0","ebg-aqap-banks-xjnx-dc",new Object[0]));
        // No key names are declared; an empty list is set rather than leaving the field unset.
        this.setKeyNames(Lists.newArrayList());
    }

    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Records an ordering value of 4 for the xjnx_uri field in the inherited sortMap before
        // the field list is built.
        sortMap.put(XJNX_URI, 4);
        // Declares three connection fields. signProtocol defaults to HTTP and is read-only, and
        // signPort has an empty default. xjnx_uri carries help text saying a request URL is the
        // front-end address and port, then this URI path, then the business interface code.
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议","XJNXDCMetaDateImpl_2","ebg-aqap-banks-xjnx-dc"), "HTTP").set2ReadOnly(), BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名服务端口号","XJNXDCMetaDateImpl_3","ebg-aqap-banks-xjnx-dc"), "", false),BankLoginConfigUtil.getMlBankLoginConfig("xjnx_uri", new MultiLangEnumBridge("URI路径","XJNXDCMetaDateImpl_4","ebg-aqap-banks-xjnx-dc"), Lists.newArrayList( new MultiLangEnumBridge[]{new MultiLangEnumBridge("URI路径（示例：/linkbank），为请求银行业务URL组成重要部分；","XJNXDCMetaDateImpl_5","ebg-aqap-banks-xjnx-dc"),new MultiLangEnumBridge("生产环境请填写/linkbank，测试环境请填写/inkbanktest；","XJNXDCMetaDateImpl_6","ebg-aqap-banks-xjnx-dc"),new MultiLangEnumBridge("业务请求URL组成规则如下：http://前置机ip地址：端口号/URI路径/业务接口代码,如银行反馈该内容需调整，可自行修改后重试；","XJNXDCMetaDateImpl_7","ebg-aqap-banks-xjnx-dc")}), Lists.newArrayList(), Lists.newArrayList(), "", false, false)});
    }


    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Login fields for the user number and the certificate serial number, both with empty
        // defaults.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(USERID, new MultiLangEnumBridge("用户号","XJNXDCMetaDateImpl_8","ebg-aqap-banks-xjnx-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(CERTIFICATESN, new MultiLangEnumBridge("证书序列号","XJNXDCMetaDateImpl_9","ebg-aqap-banks-xjnx-dc"), "", false, false));
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers the six service classes the framework can dispatch to for this bank version.
        return Lists.newArrayList(new Class[]{BalanceImpl.class, TodayDetailImpl.class, CrossPaymentImpl.class, InnerPaymentImpl.class, QueryPaymentImpl.class,PretreatImpl.class});
    }

    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creator is registered; an empty list is returned rather than null.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }
}

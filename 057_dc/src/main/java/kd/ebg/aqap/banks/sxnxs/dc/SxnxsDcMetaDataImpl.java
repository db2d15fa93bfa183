/*
 * Registers one bank channel with the framework: its transport settings, display names, the two
 * login fields a customer fills in, the four service classes it offers, and the detail fields that
 * identify a duplicate record. Each method only sets or returns fixed values. The class keeps no
 * state of its own beyond what the template setters store. CorpNo and OpNo are the keys under
 * which the two login values are stored.
 */
package kd.ebg.aqap.banks.sxnxs.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sxnxs.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.sxnxs.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.sxnxs.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.sxnxs.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class SxnxsDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the first login field built in getBankLoginBanksConfig; any code reading that value
     * must use this same string.
     */
    public static final String CorpNo = "CorpNo";

    public static final String OpNo = "OpNo";

    public void baseConfigInit() {
        // Transport is TCP, the timeout value is 3, and message text is encoded as UTF-8.
        setExchangeProtocol("TCP");
        setTimeOut(3);// 网络超时 Integer

        setCharSet("UTF-8");// 报文请求编码格式

    }

    public void metaDataInit() {
        setBankName(ResManager.loadKDString("山西农信社", "SxnxsDcMetaDataImpl_0", "ebg-aqap-banks-sxnxs-dc", new Object[0]));
        setBankVersionID("SXNXS_DC");
        setBankShortName("SXNXS");
        setBankVersionName(ResManager.loadKDString("山西农信社直联版", "SxnxsDcMetaDataImpl_1", "ebg-aqap-banks-sxnxs-dc", new Object[0]));
        setDescription(ResManager.loadKDString("山西农信社", "SxnxsDcMetaDataImpl_0", "ebg-aqap-banks-sxnxs-dc", new Object[0]));
        // No key names are configured; an empty list is set instead of leaving the value unset.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two text login fields keyed by CorpNo and OpNo, each with a localized label, a localized
        // hint and an empty default string, listed in the order they are built here.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(CorpNo,
                        new MultiLangEnumBridge("企业代码", "SxnxsDcMetaDataImpl_2", "ebg-aqap-banks-sxnxs-dc"),
                        new MultiLangEnumBridge("山西农信社企业代码，由银行提供。", "SxnxsDcMetaDataImpl_3", "ebg-aqap-banks-sxnxs-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(OpNo,
                        new MultiLangEnumBridge("企业经办人", "SxnxsDcMetaDataImpl_4", "ebg-aqap-banks-sxnxs-dc"),
                        new MultiLangEnumBridge("山西农信社企业经办人信息", "SxnxsDcMetaDataImpl_5", "ebg-aqap-banks-sxnxs-dc"),
                        "", false, false));
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // A new service for this channel only takes effect once its class is added to this list.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PaymentImpl.class,QryPaymentImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the five fields in insertion order, and all of them are typed as
        // strings. TransDate, BankSeqNO, DrAmount and CrAmount match child element names of each
        // Record that DetailImpl reads.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("BankSeqNO", DetailUniqueTypeEnum.STRING.getType());

        result.put("DrAmount", DetailUniqueTypeEnum.STRING.getType());
        result.put("CrAmount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

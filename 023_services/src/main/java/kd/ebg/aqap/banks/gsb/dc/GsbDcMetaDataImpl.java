/*
 * Registers the GSB_DC bank version with the framework. baseConfigInit sets the transport and
 * metaDataInit sets the names and identifiers. getBankLoginBanksConfig declares the one
 * per-customer login parameter, and getBizImplClasses lists the services the framework may run.
 * The value stored under CIF_NO is read back by Packer.buildHead into every request's Head/CifNo.
 */
package kd.ebg.aqap.banks.gsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gsb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.gsb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.gsb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * GSB 直联版：余额、历史余额与交易明细（B2EActBalQry、B2EHisActBalQry、B2EActTrsQry）。
 */
public class GsbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the customer-number login parameter. Packer looks it up by this same constant, so the
     * login config and the request head must keep using one string.
     */
    public static final String CIF_NO = "cif_no";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("GSB", "GsbDcMetaDataImpl_0", "ebg-aqap-banks-gsb-dc"));
        // The version ID the framework and the test's ServiceRunner.run("GSB_DC", ...) use to find
        // this bank.
        setBankVersionID("GSB_DC");
        setBankShortName("GSB");
        setBankVersionName(ResManager.loadKDString("GSB直联版", "GsbDcMetaDataImpl_1", "ebg-aqap-banks-gsb-dc"));
        setDescription(ResManager.loadKDString("GSB直联版", "GsbDcMetaDataImpl_1", "ebg-aqap-banks-gsb-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(CIF_NO,
                new MultiLangEnumBridge("企业客户号", "GsbDcMetaDataImpl_2", "ebg-aqap-banks-gsb-dc"),
                new MultiLangEnumBridge("银行提供", "GsbDcMetaDataImpl_3", "ebg-aqap-banks-gsb-dc"), "", false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these three classes are registered, so only the balance, history balance and detail
        // queries are offered. The test runs each one by its simple class name.
        return Lists.newArrayList(BalanceImpl.class, HisBalanceImpl.class, DetailImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

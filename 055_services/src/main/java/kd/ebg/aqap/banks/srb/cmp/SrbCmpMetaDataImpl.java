/*
 * Registers the SRB cash-management version with the platform. baseConfigInit sets the transport,
 * timeout and charset. metaDataInit sets the version's ID and its display texts. getBizImplClasses
 * lists the services it offers, and getPropertyConfig gives no settings.
 */
package kd.ebg.aqap.banks.srb.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.QrySalaryPaymentImpl;
import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * SRB 现金管理版：交易明细、代发工资与代发结果查询。
 */
public class SrbCmpMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        // The tests count frame lengths in GBK bytes, which matches this charset.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("SRB", "SrbCmpMetaDataImpl_0", "ebg-aqap-banks-srb-cmp", new Object[0]));
        setBankVersionID("SRB_CMP");
        setBankShortName("SRB");
        setBankVersionName(ResManager.loadKDString("SRB现金管理版", "SrbCmpMetaDataImpl_1", "ebg-aqap-banks-srb-cmp", new Object[0]));
        // The description reuses the version name's resource key, so both show the same text.
        setDescription(ResManager.loadKDString("SRB现金管理版", "SrbCmpMetaDataImpl_1", "ebg-aqap-banks-srb-cmp", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these three services are registered. The tests call each one by its simple class
        // name.
        return Lists.newArrayList(DetailImpl.class, SalaryPaymentImpl.class, QrySalaryPaymentImpl.class);
    }

    /**
     * 本版本没有业务配置项。
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

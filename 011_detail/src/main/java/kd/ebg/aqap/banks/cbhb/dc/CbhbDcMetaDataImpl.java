/*
 * Registers the CBHB_DC bank version with the platform: the base settings choose HTTP with UTF-8,
 * the metadata step sets the names and version ID, and the two detail services, today's and
 * historical, are the only business classes it offers.
 */
package kd.ebg.aqap.banks.cbhb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cbhb.dc.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.cbhb.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * 渤海银行直联版：当日明细与历史明细（QRACHS）。
 */
public class CbhbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("渤海银行", "CbhbDcMetaDataImpl_0", "ebg-aqap-banks-cbhb-dc", new Object[0]));
        setBankVersionID("CBHB_DC");
        setBankShortName("CBHB");
        setBankVersionName(ResManager.loadKDString("渤海银行直联版", "CbhbDcMetaDataImpl_1", "ebg-aqap-banks-cbhb-dc", new Object[0]));
        // The description reuses the version name's resource key, so both show the same text.
        setDescription(ResManager.loadKDString("渤海银行直联版", "CbhbDcMetaDataImpl_1", "ebg-aqap-banks-cbhb-dc", new Object[0]));
        // An empty list, so this version declares no login fields.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(TodayDetailImpl.class, HisDetailImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

/*
 * Registers the NCB_DC bank version with the platform. It supplies the base settings for the HTTP
 * exchange, the display names loaded through ResManager, the four service classes the platform may
 * run, and the property config. The platform calls the init methods and the getters, and "NCB_DC"
 * is the version ID that callers such as the tests use to reach these services.
 */
package kd.ebg.aqap.banks.ncb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ncb.dc.balance.BalanceImpl;
import kd.ebg.aqap.banks.ncb.dc.detail.DetailImpl;
import kd.ebg.aqap.banks.ncb.dc.payment.samebank.PayImpl;
import kd.ebg.aqap.banks.ncb.dc.payment.samebank.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * NCB 直联版：余额、交易明细、单笔付款与付款结果查询。
 */
public class NcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("NCB", "NcbDcMetaDataImpl_0", "ebg-aqap-banks-ncb-dc", new Object[0]));
        setBankVersionID("NCB_DC");
        setBankShortName("NCB");
        setBankVersionName(ResManager.loadKDString("NCB直联版", "NcbDcMetaDataImpl_1", "ebg-aqap-banks-ncb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("NCB直联版", "NcbDcMetaDataImpl_1", "ebg-aqap-banks-ncb-dc", new Object[0]));
        // An empty list, so this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The four services registered for NCB_DC; offering another service means adding its class
        // here.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PayImpl.class, QueryPayImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
}

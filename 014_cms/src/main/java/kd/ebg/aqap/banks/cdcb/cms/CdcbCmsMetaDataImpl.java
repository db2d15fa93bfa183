/*
 * Registers the CDCB_CMS bank version: it sets the transport, name and description fields the
 * platform reads, and it lists the four service classes the version offers. Pretreatment first
 * picks a same-bank or other-bank PayImpl for each payment. That PayImpl sends the transfer, and
 * QueryPayImpl then settles the final state. No business properties are declared for this version.
 */
package kd.ebg.aqap.banks.cdcb.cms;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdcb.cms.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank.PayImpl;
import kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank.QueryPayImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * CDCB 现金管理直联版：付款（行内、跨行）与交易查证。
 */
public class CdcbCmsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        // The charset set here, GBK, is the one the tests use to check the byte-length prefix that
        // Packer writes.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("CDCB", "CdcbCmsMetaDataImpl_0", "ebg-aqap-banks-cdcb-cms"));
        setBankVersionID("CDCB_CMS");
        setBankShortName("CDCB");
        setBankVersionName(ResManager.loadKDString("CDCB现金管理直联版", "CdcbCmsMetaDataImpl_1", "ebg-aqap-banks-cdcb-cms"));
        setDescription(ResManager.loadKDString("CDCB现金管理直联版", "CdcbCmsMetaDataImpl_1", "ebg-aqap-banks-cdcb-cms"));
        // The key-name list is empty, so this version declares no login or key fields.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The other-bank PayImpl has to be written with its full package name, because the
        // same-bank class of the same simple name is already imported. Only the classes in this
        // list are offered as services of the version.
        return Lists.newArrayList(
                PretreatmentImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.cdcb.cms.service.payment.otherBank.PayImpl.class,
                QueryPayImpl.class);
    }

    /**
     * 本版本没有业务配置项。
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

/*
 * Registers the BNPP_H2H bank version with the platform. It supplies the version's names, its
 * exchange settings, the two payment services it serves, and the MT942 handler that reads
 * statement files. baseConfigInit sets HTTP, a timeout value of 3 and UTF-8. metaDataInit sets the
 * display names and an empty key-name list.
 */
package kd.ebg.aqap.banks.bnpp.h2h;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bnpp.h2h.services.handler.BNPP_H2H_MT942_Handler;
import kd.ebg.aqap.banks.bnpp.h2h.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.bnpp.h2h.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.SFTPMetaDataTemplate;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * 法国巴黎银行H2H版：单笔付款与付款状态查询经前置机（HTTP）收发，当日明细来自 MT942 文件。
 */
public class BnppH2HMetaDataImpl extends SFTPMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("法国巴黎银行", "BnppH2HMetaDataImpl_0", "ebg-aqap-banks-bnpp-h2h", new Object[0]));
        this.setBankVersionID("BNPP_H2H");
        this.setBankShortName("BNPP");
        this.setBankVersionName(ResManager.loadKDString("法国巴黎银行H2H版", "BnppH2HMetaDataImpl_1", "ebg-aqap-banks-bnpp-h2h", new Object[0]));
        // The description reuses the version-name resource key, so both show the same text.
        this.setDescription(ResManager.loadKDString("法国巴黎银行H2H版", "BnppH2HMetaDataImpl_1", "ebg-aqap-banks-bnpp-h2h", new Object[0]));
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only payment and its state query are services; statement lines come from the handler,
        // not from a detail service.
        return Lists.newArrayList(
                //付款
                PaymentImpl.class,
                //付款状态查询
                QueryPaymentImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // No bank-specific property configuration is offered.
        return null;
    }

    /**
     * 注册 MT942 文件处理类
     */
    @Override
    public List<Class<? extends AbstractBizHandler>> getOverseaHandlerClasses() {
        return Lists.newArrayList(BNPP_H2H_MT942_Handler.class);
    }
}

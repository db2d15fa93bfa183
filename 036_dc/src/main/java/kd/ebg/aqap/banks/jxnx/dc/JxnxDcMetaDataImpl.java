/*
 * Registers the JXNX_DC bank version with the platform. It sets the base settings of HTTP
 * transport, a timeout of 3 and the UTF-8 charset, then the bank's names and description, the five
 * service classes it offers and its property configuration. The version's test class runs each of
 * these services by name.
 */
package kd.ebg.aqap.banks.jxnx.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jxnx.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.jxnx.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.jxnx.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.jxnx.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.jxnx.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankService;

public class JxnxDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("江苏农信社", "JxnxDcMetaDataImpl_0", "ebg-aqap-banks-jsnx-dc", new Object[0]));
        setBankVersionID("JXNX_DC");
        setBankShortName("JXNX");
        // The version name and the description share one resource key, so both show the same text.
        setBankVersionName(ResManager.loadKDString("江苏农信社直联版", "JxnxDcMetaDataImpl_1", "ebg-aqap-banks-jsnx-dc", new Object[0]));
        setDescription(ResManager.loadKDString("江苏农信社直联版", "JxnxDcMetaDataImpl_1", "ebg-aqap-banks-jsnx-dc", new Object[0]));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Lists the balance, detail, payment, payment-query and pretreatment services; in the
        // tests, PretreatmentImpl routes plain payments to PaymentImpl.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PaymentImpl.class, QryPaymentImpl.class,
                PretreatmentImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }
}

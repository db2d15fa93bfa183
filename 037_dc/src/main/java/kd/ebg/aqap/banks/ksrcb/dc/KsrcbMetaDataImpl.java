/*
 * Registers the KSRCB_DC bank version with the framework through the template hooks it overrides.
 * It supplies fixed transport settings, display names, front-proxy and bank login fields, and the
 * six service classes. It also supplies the property config and the fields that identify a detail
 * record. baseConfigInit and metaDataInit set state on the inherited template, while the other
 * hooks build and return a new list, map or object on each call. The version ID set here is the
 * same string BankBusinessConfig returns, which ties the two classes to one bank version.
 */
package kd.ebg.aqap.banks.ksrcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.ksrcb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.ksrcb.dc.services.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.ksrcb.dc.services.payment.batch.QueryBatchPayImpl;
import kd.ebg.aqap.banks.ksrcb.dc.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.ksrcb.dc.services.payment.company.CompanyQueryPayImpl;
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

public class KsrcbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the bank login field holding the test server's date; because it is public, other
     * classes can read that setting by the same key.
     */
    public static final String TIME_FOR_TEST = "time_for_test";

    @Override
    public void baseConfigInit() {
        // Messages travel over TCP as GBK text; the timeout value 3 is passed through with no unit
        // stated here.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("昆山农商行", "KsrcbMetaDataImpl_0", "ebg-aqap-banks-ksrcb-dc"));
        setBankVersionID("KSRCB_DC");
        setBankShortName("KSRCB");
        setBankVersionName(ResManager.loadKDString("昆山农商行直联版", "KsrcbMetaDataImpl_1", "ebg-aqap-banks-ksrcb-dc"));
        setDescription(ResManager.loadKDString("昆山农商行", "KsrcbMetaDataImpl_0", "ebg-aqap-banks-ksrcb-dc"));
        // No key names are declared, so an empty list is set.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Two proxy fields: a port defaulting to 2301, described as needed for batch-file
        // business, and a protocol fixed to HTTP that is read-only and hidden.
        return Lists.newArrayList(
                BankLoginConfigUtil
                        .getMlBankLoginConfig("frontProxy_Port",
                                new MultiLangEnumBridge("金蝶代理服务端口号", "KsrcbMetaDataImpl_2", "ebg-aqap-banks-ksrcb-dc"),
                                new MultiLangEnumBridge("批量文件类业务所需", "KsrcbMetaDataImpl_3", "ebg-aqap-banks-ksrcb-dc"),
                                "2301", false, true)
                ,
                BankLoginConfigUtil
                        .getMlBankLoginConfig(
                                "frontProxyProtocol",
                                new MultiLangEnumBridge("金蝶代理服务通讯协议", "KsrcbMetaDataImpl_4", "ebg-aqap-banks-ksrcb-dc"),
                                "HTTP")
                        .set2ReadOnly().setHidden(true)

        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The test date defaults to empty and may stay empty; its description says it is only for
        // testing payment-result queries against a bank server whose date differs, and production
        // leaves it blank.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(TIME_FOR_TEST,
                new MultiLangEnumBridge("银行测试系统日期", "KsrcbMetaDataImpl_5", "ebg-aqap-banks-ksrcb-dc"),
                new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，用于测试查询付款结果，正式环境留空。", "KsrcbMetaDataImpl_6", "ebg-aqap-banks-ksrcb-dc"),
                "")
                .set2Nullable().set2Date8());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Balance and detail come first, then each payment service is followed by its matching
        // result query: company payment, then batch payment.
        return Lists.newArrayList(
                BalanceImpl.class,//余额查询
                DetailImpl.class,//交易明细

                CompanyPayImpl.class,//对公支付
                CompanyQueryPayImpl.class,//对公支付查询

                BatchPayImpl.class,//批量支付
                QueryBatchPayImpl.class//批量支付查询
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: no custom batch sequence ID creators are registered for this version.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: no custom detail sequence ID creators are registered either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance on each call, but its two config items are static, so every instance
        // reads the same values.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The insertion-ordered map keeps the key fields as accNo, TR_ACDT, then SERIAL_NO, each
        // compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TR_ACDT", DetailUniqueTypeEnum.STRING.getType());
        result.put("SERIAL_NO", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Detail queries are declared able to return more than one currency for an account.
        return true;
    }

}

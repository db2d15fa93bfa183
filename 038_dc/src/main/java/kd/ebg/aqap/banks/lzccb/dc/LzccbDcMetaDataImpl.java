/*
 * Registers the LZCCB_DC bank version with the framework. baseConfigInit sets connection defaults
 * (TCP, a timeout of 3 and GBK), and metaDataInit sets the bank names and version ID. The three
 * config getters describe the fields a user fills in for the front end, the bank login and the
 * local proxy. The remaining getters name the five service classes that do the work, the custom
 * property config class, and the ordered set of detail fields that together identify one
 * transaction record.
 */
package kd.ebg.aqap.banks.lzccb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.lzccb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.lzccb.dc.service.payment.CompanyPayImpl;
import kd.ebg.aqap.banks.lzccb.dc.service.payment.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.lzccb.dc.service.payment.PretreatmentImpl;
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

public class LzccbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    @Override
    public void baseConfigInit() {
        // The timeout field in getBankFrontConfig is labelled in minutes, so 3 here is read
        // against that unit.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The same resource key is reused for the description below, so the bank name and the
        // description always show the same text.
        setBankName(ResManager.loadKDString("柳州银行", "LzccbDcMetaDataImpl_0", "ebg-aqap-banks-lzccb-dc", new Object[0]));
        setBankVersionID("LZCCB_DC");
        setBankShortName("LZCCB");
        setBankVersionName(ResManager.loadKDString("柳州银行直联系统", "LzccbDcMetaDataImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("柳州银行", "LzccbDcMetaDataImpl_0", "ebg-aqap-banks-lzccb-dc", new Object[0]));
        // No key names are registered for this version.
        setKeyNames(Lists.newArrayList());

    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Five front-end fields. The protocol default is the literal TCP, matching baseConfigInit.
        // The timeout is passed as text via String.valueOf and then flagged as an integer field.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(), host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", getMlPortName(), getMlPortDesc(), port, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(), "TCP", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(min)", "LzccbDcMetaDataImpl_2", "ebg-aqap-banks-lzccb-dc"), String.valueOf(timeout), false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "LzccbDcMetaDataImpl_3", "ebg-aqap-banks-lzccb-dc"), charset, true, false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // A single login field whose default is empty. Its description says it holds the bank test
        // server's date, is needed for payment signing, and is left empty in production.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("testEnvTime",
                new MultiLangEnumBridge("银行测试系统日期", "LzccbDcMetaDataImpl_4", "ebg-aqap-banks-lzccb-dc"),
                new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，付款签名时需要，正式环境留空。", "LzccbDcMetaDataImpl_5", "ebg-aqap-banks-lzccb-dc"),
                "",
                false, true));
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // The proxy port is an integer field capped at 65535, the highest TCP port. The proxy
        // protocol (HTTP) is read-only and hidden, and the proxy timeout defaults to 5 and is also
        // hidden.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                new MultiLangEnumBridge("金蝶代理服务端口号", "LzccbDcMetaDataImpl_6", "ebg-aqap-banks-lzccb-dc"),
                new MultiLangEnumBridge("金蝶前置机代理程序的端口号", "LzccbDcMetaDataImpl_7", "ebg-aqap-banks-lzccb-dc"),
                "",
                false, false)
                .set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol",
                        new MultiLangEnumBridge("金蝶代理服务器通讯协议", "LzccbDcMetaDataImpl_8", "ebg-aqap-banks-lzccb-dc"),
                        "HTTP"
                ).set2ReadOnly().setHidden(true),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_timeOut",
                        new MultiLangEnumBridge("金蝶代理服务器超时时间(单位：分钟)", "LzccbDcMetaDataImpl_9", "ebg-aqap-banks-lzccb-dc"),
                        "5").setHidden(true)

        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each class listed here is a service this version provides: balance, detail, payment,
        // payment query and pretreatment.
        return Lists.newArrayList(TodayBalanceImpl.class
                , DetailImpl.class
                ,CompanyPayImpl.class
                , CompanyQueryPayImpl.class
                , PretreatmentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list, so no custom batch sequence ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list, so no custom detail sequence ID creator is registered.
        return Lists.newArrayList();
    }

    /**
     * 返回其他配置项类实例
     *
     * @return 自定义配置项类实例
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is created on each call. The KD-mark item is static, though, so every
        // instance reads the same setting.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the five key fields stay in the order listed,
        // and each one is compared as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("acno", DetailUniqueTypeEnum.STRING.getType());
        result.put("cur_code", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("platform_serial_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

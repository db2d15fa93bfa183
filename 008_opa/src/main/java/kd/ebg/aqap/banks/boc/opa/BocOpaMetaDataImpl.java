/*
 * Registers the open-platform bank channel with the framework: its names and version ID, the
 * front-end connection defaults, the six service classes, the property settings and the login
 * settings. The front host depends on a JVM system property, while protocol, port, timeout and
 * charset are the same in every environment. getBankPropertyFunItems maps the DETAIL and PAY
 * business names to function codes that a signing request asks for. getDetailUniqueRule names the
 * fields that identify one transaction-detail record.
 */
package kd.ebg.aqap.banks.boc.opa;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.services.apply.ApplyImpl;
import kd.ebg.aqap.banks.boc.opa.services.apply.QryApplyImpl;
import kd.ebg.aqap.banks.boc.opa.services.detail.DetaIlImpl;
import kd.ebg.aqap.banks.boc.opa.services.payment.company.lca0005Impl;
import kd.ebg.aqap.banks.boc.opa.services.payment.individual.lca0006Impl;
import kd.ebg.aqap.banks.boc.opa.services.payment.query.lca0007Impl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyFunItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class BocOpaMetaDataImpl extends OPAMetaDataTemplate {


    @Override
    public void metaDataInit() {
        // The same resource key "BocOpaMetaDataImpl_0" supplies the bank name, the description and
        // the single key name, so all three show the same localized text.
        setBankName(ResManager.loadKDString("中国银行", "BocOpaMetaDataImpl_0", "ebg-aqap-banks-boc-opa"));
        // Must match BankBussinessConfig.getBankVersionID, which returns the same "BOC_OPA"
        // literal.
        setBankVersionID("BOC_OPA");
        setBankShortName("BOC");
        setBankVersionName(ResManager.loadKDString("中国银行开放平台版", "BocOpaMetaDataImpl_1", "ebg-aqap-banks-boc-opa"));
        setDescription(ResManager.loadKDString("中国银行", "BocOpaMetaDataImpl_0", "ebg-aqap-banks-boc-opa"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中国银行", "BocOpaMetaDataImpl_0", "ebg-aqap-banks-boc-opa")));
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        String host;
        int port;
        String exchangeProtocol;
        // Only the exact value "prod" picks the production host. A missing property, a different
        // case such as "PROD", or any other value selects the test host. Port 443 and HTTPS are
        // set identically in both branches.
        if ("prod".equals(System.getProperty("ebg.server.env"))) {
            host = "e.boc.cn";
            port = 443;
            exchangeProtocol = "HTTPS";
        } else {
            host = "101.231.206.245";
            port = 443;
            exchangeProtocol = "HTTPS";
        }
        // Five front settings are returned in this order: host, port, protocol, timeout and
        // charset. The port is an integer limited to 0..65535. The timeout is in minutes with a
        // default of 3, a minimum of 0 and no maximum. The charset is fixed at UTF-8 and made
        // read-only.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("服务网关地址", "BocOpaMetaDataImpl_14", "ebg-aqap-banks-boc-opa")
                        , ResManager.loadKDString("生产环境为e.boc.cn，测试环境为101.231.206.245", "BocOpaMetaDataImpl_15", "ebg-aqap-banks-boc-opa"), host, false, false)
                , BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("服务端口", "BocOpaMetaDataImpl_16", "ebg-aqap-banks-boc-opa"),
                        ResManager.loadKDString("一般为443", "BocOpaMetaDataImpl_17", "ebg-aqap-banks-boc-opa"), String.valueOf(port), false, false)
                        .set2InputType(ConfigInputType.INTEGER.getInputType())
                        .set2MinValueNum(0).set2MaxValueNum(65535)
                , BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "BocOpaMetaDataImpl_18", "ebg-aqap-banks-boc-opa"),
                        ResManager.loadKDString("一般为HTTPS", "BocOpaMetaDataImpl_19", "ebg-aqap-banks-boc-opa"), exchangeProtocol, false, false, false)
                , BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置(min)", "BocOpaMetaDataImpl_20", "ebg-aqap-banks-boc-opa"), "3")
                        .set2InputType(ConfigInputType.INTEGER.getInputType())
                        .set2MinValueNum(0)
                , BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "BocOpaMetaDataImpl_21", "ebg-aqap-banks-boc-opa"), "UTF-8").set2ReadOnly()
        );


    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The numbered comments give each entry's position.
        return Lists.newArrayList(

                // 0 申请
                ApplyImpl.class,
                // 1 查询申请状态
                QryApplyImpl.class,
                // 2 查询交易明细
                DetaIlImpl.class,
                // 3 对公付款
                lca0005Impl.class,
                // 4 对私付款
                lca0006Impl.class,
                // 5 查询支付交易状态
                lca0007Impl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creators are registered for this channel; the list is empty and new
        // on each call.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence ID creators are registered either, so this also returns an empty
        // list.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBussinessConfig is built on each call; its items are static, so every instance
        // exposes the same item objects.
        return new BankBussinessConfig();
    }

    @Override
    public void baseConfigInit() {
        // These defaults agree with the front settings above: HTTPS, a timeout of 3 and UTF-8.
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
    }


    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        // Drops every login entry whose type equals the PGP config type name and keeps the
        // template's other entries in their order. The result is a new list, so the list returned
        // by super is left unchanged.
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equals(l.getType())).collect(Collectors.toList());
        return loginConfigs;
    }

    @Override
    public List<BankPropertyFunItem> getBankPropertyFunItems() {
        // funStr holds the bank's function codes that a signing asks for (ApplyImpl sends them as
        // functionList): "3" opens the detail query, "1,2" the two payments.
        return Lists.newArrayList(
                BankPropertyFunItem.builder().key(BizName.DETAIL.name()).name(ResManager.loadKDString("查询交易明细", "BocOpaMetaDataImpl_10", "ebg-aqap-banks-boc-opa"))
                        .desc(ResManager.loadKDString("交易明细相关的接口，包括历史明细，当日明细", "BocOpaMetaDataImpl_11", "ebg-aqap-banks-boc-opa")).funStr("3").build(),
                BankPropertyFunItem.builder().key(BizName.PAY.name()).name(ResManager.loadKDString("付款", "BocOpaMetaDataImpl_12", "ebg-aqap-banks-boc-opa"))
                        .desc(ResManager.loadKDString("对公、对私付款", "BocOpaMetaDataImpl_13", "ebg-aqap-banks-boc-opa")).funStr("1,2").build()
        );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A detail record is identified by account number, transaction date and voucher number,
        // each compared as a string. LinkedHashMap keeps the fields in this insertion order.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("vchnum", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

/*
 * Registers the NYB_DC bank version with the framework: its identity strings, connection defaults,
 * login and front-machine settings, the service classes for balance, detail and single-payment
 * work, and the fields that identify a detail record. The framework calls the overridden hooks.
 * baseConfigInit and metaDataInit fill inherited settings, while the getters build fresh lists on
 * each call. getPropertyConfig ties in BankBusinessConfig, and the detail unique rule names the
 * same fields that DetailImpl reads from each record.
 */
package kd.ebg.aqap.banks.nyb.dc.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.nyb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.nyb.dc.service.payment.PretreatmentIml;
import kd.ebg.aqap.banks.nyb.dc.service.payment.single.SingleBankPayImpl;
import kd.ebg.aqap.banks.nyb.dc.service.payment.single.SingleBankQueryPayImpl;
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

public class NybDcMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String USERCif = "userPassword";
    public static final String HTTPUSERID = "HttpUserId";
    /**
     * Key under which the URI path entry is stored in the login configuration.
     */
    public static final String url = "URL";

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // There is only one entry, the front-machine URI path, with /client/dealService as its
        // default value.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(url, new MultiLangEnumBridge("URI路径", "NybDcMetaDateImpl_0", "ebg-aqap-banks-nyb-dc"),
                        new MultiLangEnumBridge("银行前置机URI地址，默认/client/dealService。", "NybDcMetaDateImpl_1", "ebg-aqap-banks-nyb-dc"), "/client/dealService", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Five service classes are registered for this version, and each must implement
        // IBankService.
        return Lists.newArrayList(TodayBalanceImpl.class, DetailImpl.class, SingleBankPayImpl.class,
                SingleBankQueryPayImpl.class, PretreatmentIml.class);
    }


    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        List<BankLoginConfig> list = super.getBankFrontConfig();
        // replace the default protocol entry with an HTTPS/HTTP choice
        Iterator<BankLoginConfig> iterator = list.iterator();
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException. Every entry keyed exchangeProtocol is dropped, not just
        // the first.
        while (iterator.hasNext()) {
            BankLoginConfig bankLoginConfig = iterator.next();
            if ("exchangeProtocol".equals(bankLoginConfig.getKey().getBankConfigId())) {
                iterator.remove();
            }
        }
        // The replacement entry is appended at the end of the list and offers HTTPS and HTTP, with
        // HTTP as its default option.
        BankLoginConfig mlBankLoginConfig = BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", new MultiLangEnumBridge("通讯协议", "NybDcMetaDateImpl_22", "ebg-aqap-banks-nyb-dc"), new MultiLangEnumBridge("", "CmbHKMetaDataImpl_24", "ebg-aqap-banks-nyb-dc"),
                Arrays.asList(new MultiLangEnumBridge("HTTPS", "", ""), new MultiLangEnumBridge("HTTP", "", "")),
                "HTTP", false, false, false);
        list.add(mlBankLoginConfig);
        return list;
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch or detail sequence-ID creators are registered, so both lists are empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }


    @Override
    public void baseConfigInit() {
        // Connection defaults for this version are HTTPS, a timeout value of 3, UTF-8 and a
        // read-only protocol setting.
        this.setExchangeProtocol("HTTPS");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
        this.setProtocolReadonly(true);
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("广东南粤银行", "NybDcMetaDateImpl_2", "ebg-aqap-banks-nyb-dc"));
        this.setBankVersionID("NYB_DC");
        this.setBankShortName("NYB");
        this.setBankVersionName(ResManager.loadKDString("广东南粤银行直联版", "NybDcMetaDateImpl_3", "ebg-aqap-banks-nyb-dc"));
        this.setDescription(ResManager.loadKDString("广东南粤银行", "NybDcMetaDateImpl_2", "ebg-aqap-banks-nyb-dc"));
        // No key names are declared for this version.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the five fields in insertion order, and each field is compared as
        // a string. Two detail records that match on account, trade time, detail code, sign and
        // amount count as the same record.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("detailCode", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeSign", DetailUniqueTypeEnum.STRING.getType());
        result.put("tradeMoney", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

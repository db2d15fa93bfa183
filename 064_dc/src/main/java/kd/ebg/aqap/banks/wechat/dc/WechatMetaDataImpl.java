/*
 * Registers the WECHAT_DC bank version with the framework. It supplies the version's identity
 * metadata, connection settings with default values, DetailImpl as its only business service, a
 * new BankBusinessConfig for account properties, and the fields that make a transaction detail
 * unique. It supplies no batch or detail sequence-ID creators, so both of those lists are empty.
 */
package kd.ebg.aqap.banks.wechat.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.wechat.dc.service.detail.DetailImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class WechatMetaDataImpl implements BankMetaDataCollector {
    /**
     * The login-config key under which getBankLoginConfig registers the interface path, defaulting
     * to "/pay/downloadbill".
     */
    public static final String address ="address";
    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // The version ID is the same value that BankBusinessConfig.getBankVersionID returns. The
        // description reuses the resource key of bankName, so both show the same text.
        return BankVersionMetaInfo.builder()
                .bankShortName("WECHAT")
                .bankVersionID("WECHAT_DC")
                .bankVersionName(ResManager.loadKDString("微信直联版", "WechatMetaDataImpl_0", "ebg-aqap-banks-wechat-dc", new Object[0]))
                .bankName(ResManager.loadKDString("微信", "WechatMetaDataImpl_1", "ebg-aqap-banks-wechat-dc", new Object[0]))
                .keyNames(Lists.newArrayList())
                .description(ResManager.loadKDString("微信", "WechatMetaDataImpl_1", "ebg-aqap-banks-wechat-dc", new Object[0]))
                .build();
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // Defaults are the gateway host, the interface path, port 443, HTTPS, a 3-minute timeout
        // and UTF-8. Only the timeout entry is converted to an integer setting by set2Integer.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", new MultiLangEnumBridge("微信接口网关","WechatMetaDataImpl_2", "ebg-aqap-banks-wechat-dc"), "api.mch.weixin.qq.com", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(address, new MultiLangEnumBridge("接口地址","WechatMetaDataImpl_3", "ebg-aqap-banks-wechat-dc"), "/pay/downloadbill", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", new MultiLangEnumBridge("端口号","WechatMetaDataImpl_4", "ebg-aqap-banks-wechat-dc"), "443", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", new MultiLangEnumBridge("通讯协议","WechatMetaDataImpl_5", "ebg-aqap-banks-wechat-dc"), "HTTPS", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(min)","WechatMetaDataImpl_6", "ebg-aqap-banks-wechat-dc"), "3",false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集","WechatMetaDataImpl_7", "ebg-aqap-banks-wechat-dc"), "UTF-8", true, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // DetailImpl is the only service class registered for this version.
        return Lists.newArrayList(DetailImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Returns an empty list, so this version registers no batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Returns an empty list here as well, so no detail sequence-ID creator is registered.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Each call returns a new instance, but its config items are static fields, so all
        // instances share them.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the fields in insertion order: accNo, transTime, transNo, amount.
        // Each field is typed STRING, amount included.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("transNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

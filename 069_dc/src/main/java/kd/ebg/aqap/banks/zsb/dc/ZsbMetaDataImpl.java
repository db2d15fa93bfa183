/*
 * Registers the ZSB direct-connect bank with the framework. It sets the transport defaults and the
 * localized names, and declares the login, proxy and supplementary configuration fields. It also
 * lists the service classes to load, the property config, and the rules for detail numbers and
 * detail uniqueness. The public String constants are the keys of those configuration fields.
 */
package kd.ebg.aqap.banks.zsb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.zsb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.zsb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.zsb.dc.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.zsb.dc.services.payment.company.CompanyPayQueryImpl;
import kd.ebg.aqap.banks.zsb.dc.services.payment.company.ZSBPretreatment;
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

public class ZsbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * 客户号
     */
    public static final String CORP_NO = "CORP_NO";

    /**
     * 是否采用HTTP文件服务
     */
    public static final String httpUsed = "httpUsed";

    /**
     * HTTP文件服务端口
     */
    public static final String httpPort = "httpPort";

    /**
     * 文件存放路径
     */
    public static final String filePath = "filePath";

    /**
     * 获取文件流读取过程中的等待时间间隔（毫秒）
     */
    public static final String waiting4Data = "waiting4Data";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        // The unit of 3 is decided by the framework's setTimeOut, which is not defined here.
        setTimeOut(3);
        // Bank messages are encoded and decoded as GBK.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("浙商银行", "ZsbMetaDataImpl_0", "ebg-aqap-banks-zsb-dc"));
        setBankVersionID(Constans.bankVersionId);
        setBankShortName(Constans.bankShortName);

        setBankVersionName(ResManager.loadKDString("浙商银行直联版", "ZsbMetaDataImpl_1", "ebg-aqap-banks-zsb-dc"));
        // The description reuses resource key ZsbMetaDataImpl_0, so it always shows the same
        // localized text as the bank name.
        setDescription(ResManager.loadKDString("浙商银行", "ZsbMetaDataImpl_0", "ebg-aqap-banks-zsb-dc"));
        // No key names are declared, so an empty list is passed instead of null.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Only one login field, the customer number under key CORP_NO, with an empty default
        // value.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CORP_NO,
                        new MultiLangEnumBridge("客户号", "ZsbMetaDataImpl_3","ebg-aqap-banks-zsb-dc"),
                        new MultiLangEnumBridge("企业自身核心客户号（银行提供）", "ZsbMetaDataImpl_4","ebg-aqap-banks-zsb-dc"),
                        "", false, false)
        );
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // The proxy port, HTTP port and file path are marked nullable and may be left blank.
        // httpUsed defaults to the text "false", and its description says only true or false are
        // expected.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                        new MultiLangEnumBridge("金蝶代理服务端口号", "ZsbMetaDataImpl_5","ebg-aqap-banks-zsb-dc"))
                        .set2Nullable(),

                BankLoginConfigUtil.getMlBankLoginConfig(httpUsed,
                        new MultiLangEnumBridge("是否采用HTTP文件服务", "ZsbMetaDataImpl_6","ebg-aqap-banks-zsb-dc"),
                        "false", false, true)
                        .setDesc(new MultiLangEnumBridge("true或者false", "ZsbMetaDataImpl_7","ebg-aqap-banks-zsb-dc")),

                BankLoginConfigUtil.getMlBankLoginConfig(httpPort,
                        new MultiLangEnumBridge("HTTP文件服务端口","ZsbMetaDataImpl_8","ebg-aqap-banks-zsb-dc"))
                        .set2Nullable(),

                BankLoginConfigUtil.getMlBankLoginConfig(filePath,
                        new MultiLangEnumBridge("文件存放路径","ZsbMetaDataImpl_10","ebg-aqap-banks-zsb-dc"))
                        .set2Nullable()
        );
    }
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // waiting4Data defaults to "500", which its label gives in milliseconds: the pause between
        // reads while waiting for the bank or its front machine to produce a file.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data,
                        new MultiLangEnumBridge("获取文件流读取过程中等待时间间隔（单位：毫秒）", "ZsbMetaDataImpl_2","ebg-aqap-banks-zsb-dc"), "500", false, true)
                        .setDesc(new MultiLangEnumBridge("银企等待银行或银行前置机生成文件响应的时间间隔，用于文件生成时间不固定时保障银企可以正确时间获取文件信息。","ZsbMetaDataImpl_9","ebg-aqap-banks-zsb-dc")
                        )
        );
    }
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {

        // Six service implementations are registered: today's balance, history detail, history
        // balance, payment status query, payment and pretreatment.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class, // 历史交易明细
                HisBalanceImpl.class, //历史余额
                CompanyPayQueryImpl.class, //企业支付状态查询
                CompanyPayImpl.class, //企业支付
                ZSBPretreatment.class //银行预处理
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creators are registered; the capacity of 1 only sizes the empty
        // list.
        return Lists.newArrayListWithCapacity(1);
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Likewise, no detail sequence ID creators are registered, and the empty list is returned.
        return Lists.newArrayListWithCapacity(1);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is returned on each call, but its items are static, so all instances
        // share the same values.
        return new BankBusinessConfig();
    }

    /**
     * Declares that transaction details for this bank may span several currencies.
     */
    public boolean isDetailSupportMultiCurrency(){
        return true;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only a "default" rule exists. It maps each of six detail fields (account, counter
        // account, date, amount, debit/credit flag and serial number) to the field of the same
        // name.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo", "serialNo");

        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the three fields in insertion order: account, tr_acdt, then
        // serial_no. Each field is compared as a STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("serial_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

/*
 * Registers this bank channel with the framework: display names, version ID, transport settings,
 * login fields, service classes and property configuration. The framework calls these overrides to
 * learn what the channel offers, and none of them contacts the bank. The version ID "SMBCN_DC"
 * matches the one returned by SmbcnDcBankBusinessConfig, an instance of which getPropertyConfig
 * supplies. The GBK charset set here agrees with the content-type header that the balance services
 * set in configFactory. The three login keys are public constants, so other code can read those
 * login values by the same names.
 */
package kd.ebg.aqap.banks.smbcn.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.smbcn.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.smbcn.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.smbcn.dc.services.payment.pay.PaymentImpl;
import kd.ebg.aqap.banks.smbcn.dc.services.payment.pay.QueryPaymentImpl;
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

/**
 * 三井银行
 */
public class SmbcnDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    /*
     * 企业编号
     */
    public static final String corpNo = "corpNo";

    /*
     * 企业系统接入号
     */
    public static final String operater = "operater";

    /*
     * 企业虚拟用户号
     */
    public static final String vOperater = "vOperater";

    @Override
    public void metaDataInit() {
        // The same resource key supplies both the bank name and the description below.
        setBankName(ResManager.loadKDString("三井银行", "SmbcnDcMetaDataImpl_0", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        setBankVersionID("SMBCN_DC");
        setBankShortName("SMBCN");
        setBankVersionName(ResManager.loadKDString("三井银行（中国大陆）直联版", "SmbcnDcMetaDataImpl_1", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        setDescription(ResManager.loadKDString("三井银行", "SmbcnDcMetaDataImpl_0", "ebg-aqap-banks-smbcn-dc", new Object[0]));
        // An empty list, so this channel declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // Kept in line with the charset=GBK content-type header that the balance services send.
        setCharSet("GBK");
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each entry binds one of the key constants above to a localized label, in the order
        // written here.
        return Lists.newArrayList(
                /* 企业编号 */
                BankLoginConfigUtil.getMlBankLoginConfig(corpNo, new MultiLangEnumBridge(ResManager.loadKDString("企业编号", "SmbcnDcMetaDataImpl_2", "ebg-aqap-banks-smbcn-dc", new Object[0]),
                        "ZrcDcMetaDataImpl_0", "ebg-aqap-banks-zrc-dc"), "", false, false),
                /* 企业系统接入号 */
                BankLoginConfigUtil.getMlBankLoginConfig(operater, new MultiLangEnumBridge(ResManager.loadKDString("企业系统接入号。", "SmbcnDcMetaDataImpl_3", "ebg-aqap-banks-smbcn-dc", new Object[0]),
                        "ZrcDcMetaDataImpl_0", "ebg-aqap-banks-zrc-dc"), "", false, false),
                /* 企业虚拟用户号 */
                BankLoginConfigUtil.getMlBankLoginConfig(vOperater, new MultiLangEnumBridge(ResManager.loadKDString("企业虚拟用户号", "SmbcnDcMetaDataImpl_4", "ebg-aqap-banks-smbcn-dc", new Object[0]),
                        "ZrcDcMetaDataImpl_0", "ebg-aqap-banks-zrc-dc"), "", false, false)

        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Exactly five services are exposed. The two balance services return their Constants
        // transaction code as their business code.
        return Lists.newArrayList(
                BalanceImpl.class,
                HisBalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                QueryPaymentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creator is supplied, so the list is empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence-ID creator is supplied either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new SmbcnDcBankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the field order account, date, time, amount, and all four fields
        // are typed as STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("txDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("txTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("txAmt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Returns true, so details for one account may carry more than one currency.
        return true;
    }

}

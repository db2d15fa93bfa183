/*
 * Registers the OCBC mainland-China direct-connect bank version with the framework. It sets the
 * connection basics (HTTP, a timeout of 3, UTF-8) and the display names. It also declares the
 * three login parameters a user must supply, the service implementation classes, the detail
 * sequence ID creator, the property config and the fields that identify a detail record. The login
 * keys YHIDKHID, KHBH and YHID are the same literal strings OCBC_DC_Packer looks up through
 * RequestContextUtils for every request header, so the two must stay in step.
 */
package kd.ebg.aqap.banks.ocbc.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.ocbc.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.ocbc.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.ocbc.dc.services.payment.company.CompanyPaymentQueryImpl;
import kd.ebg.aqap.banks.ocbc.dc.services.payment.company.PaymentImpl;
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

public class OcbcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Has the same value as BankBusinessConfig.getBankVersionID.
     */
    private static final String BANK_VERSION_ID = "OCBC_DC";
    public static final String YHIDKHID = "YHIDKHID";
    public static final String KHBH = "KHBH";
    public static final String YHID = "YHID";
    public static final String p12Cert = "p12_cert";
    public static final String certPin = "certPin";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        // The value 3 is handed to the template unchanged, and the template decides how to
        // interpret it.
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description at the end of this method use the same resource key,
        // OcbcDcMetaDataImpl_0, so both show the same text.
        setBankName(ResManager.loadKDString("华侨永亨银行", "OcbcDcMetaDataImpl_0", "ebg-aqap-banks-ocbc-dc", new Object[0]));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("OCBC");
        setBankVersionName(ResManager.loadKDString("华侨银行（中国大陆）直联版", "OcbcDcMetaDataImpl_1", "ebg-aqap-banks-ocbc-dc", new Object[0]));
        setDescription(ResManager.loadKDString("华侨永亨银行", "OcbcDcMetaDataImpl_0", "ebg-aqap-banks-ocbc-dc", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each login entry has a label, the hint "provided by the bank", an empty default and two
        // false flags. OCBC_DC_Packer copies YHIDKHID into opReq, and KHBH and YHID into ReqParam.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(YHIDKHID,
                        new MultiLangEnumBridge(
                                "渠道客户端用户ID。", "OcbcDcMetaDataImpl_5", "ebg-aqap-banks-ocbc-dc"),
                        new MultiLangEnumBridge(
                                "银行提供", "OcbcDcMetaDataImpl_6", "ebg-aqap-banks-ocbc-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(KHBH,
                        new MultiLangEnumBridge(
                                "企业客户号", "OcbcDcMetaDataImpl_7", "ebg-aqap-banks-ocbc-dc"),
                        new MultiLangEnumBridge(
                                "银行提供", "OcbcDcMetaDataImpl_6", "ebg-aqap-banks-ocbc-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(YHID,
                        new MultiLangEnumBridge(
                                "用户登录ID", "OcbcDcMetaDataImpl_8", "ebg-aqap-banks-ocbc-dc"),
                        new MultiLangEnumBridge(
                                "银行提供", "OcbcDcMetaDataImpl_6", "ebg-aqap-banks-ocbc-dc"), "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers balance, detail, company payment, payment pretreatment and company payment
        // query services for this version.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, PaymentImpl.class, PretreatmentImpl.class, CompanyPaymentQueryImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch creator is registered. BankDetailSeqIdCreator implements the batch interface
        // too, but here it is listed only as a detail creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList(BankDetailSeqIdCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is built on each call, but the KD-flag item it exposes is a static field,
        // so every instance reads the same setting.
        return new BankBusinessConfig();
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that detail queries for this bank may return several currencies.
        return true;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The fields accNo, JYRQ, JYSJ and JYPZ identify a detail record, and each is compared as
        // a string. LinkedHashMap keeps them in this insertion order.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("JYRQ", DetailUniqueTypeEnum.STRING.getType());
        result.put("JYSJ", DetailUniqueTypeEnum.STRING.getType());
        result.put("JYPZ", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

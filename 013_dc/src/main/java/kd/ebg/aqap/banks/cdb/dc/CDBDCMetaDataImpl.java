/*
 * Registers the CDB_DC bank version with the framework through the template hooks. These hooks set
 * HTTP transport settings, the bank's display names, the extra sign-service and login fields a
 * user fills in, and the service classes for balances, today's details and the two payment styles.
 * They also supply the property config from BankBusinessConfig and the fields that identify a
 * detail record. The public string constants give the names of the login fields declared in
 * getBankLoginBanksConfig.
 */
package kd.ebg.aqap.banks.cdb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.cdb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.cdb.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.cdb.dc.services.payment.authorized.AuthorizedPaymentImpl;
import kd.ebg.aqap.banks.cdb.dc.services.payment.authorized.AuthorizedQueryPayImpl;
import kd.ebg.aqap.banks.cdb.dc.services.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.banks.cdb.dc.services.payment.company.CompanyQueryPayImpl;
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

public class CDBDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector
{
    /**
     * BankBusinessConfig.getBankVersionID returns this same constant, which ties the property
     * items to this bank version.
     */
    public static final String BANK_VERSION_ID = "CDB_DC";

    public static final String HttpUri = "HttpUri";

    public static final String GID = "GID";

    public static final String BankCode = "BankCode";

    public static final String BankResponseDate = "BankResponseDate";

    @Override
    public void baseConfigInit()
    {
        setExchangeProtocol("HTTP");
        // The template decides the unit of this timeout value.
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit()
    {
        setBankName(ResManager.loadKDString("国家开发银行", "CDBDCMetaDataImpl_0", "ebg-aqap-banks-cdb-dc", new Object[0]));
        setBankVersionID(CDBDCMetaDataImpl.BANK_VERSION_ID);
        setBankShortName("CDB");
        setBankVersionName(ResManager.loadKDString("国家开发银行银企直联系统", "CDBDCMetaDataImpl_1", "ebg-aqap-banks-cdb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("国家开发银行", "CDBDCMetaDataImpl_0", "ebg-aqap-banks-cdb-dc", new Object[0]));
        // An empty list: this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement()
    {
        // signPort starts with an empty default and both flags false. signProtocol is fixed to
        // HTTP and made read-only, so users see it but cannot change it.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名服务端口号。", "CDBDCMetaDataImpl_2", "ebg-aqap-banks-cdb-dc"), new MultiLangEnumBridge("", "", ""), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名通讯协议", "CDBDCMetaDataImpl_3", "ebg-aqap-banks-cdb-dc"), "HTTP").set2ReadOnly()
        );
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig()
    {
        // GID, BankCode and BankResponseDate may be left empty, and BankResponseDate is entered as
        // an eight-digit date. HttpUri uses its name as the key and defaults to
        // "/debankclient/RepDemo".
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(GID, new MultiLangEnumBridge("企业客户号", "CDBDCMetaDataImpl_4", "ebg-aqap-banks-cdb-dc")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(BankCode, new MultiLangEnumBridge("归属银行编号", "CDBDCMetaDataImpl_5", "ebg-aqap-banks-cdb-dc")).set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(BankResponseDate, new MultiLangEnumBridge("银行响应日期", "CDBDCMetaDataImpl_6", "ebg-aqap-banks-cdb-dc")).set2Nullable().set2Date8(),
                BankLoginConfigUtil.getMlBankLoginConfig(HttpUri, new MultiLangEnumBridge("通讯URI", "CDBDCMetaDataImpl_7", "ebg-aqap-banks-cdb-dc"), "/debankclient/RepDemo", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses()
    {
        // Seven services in all. Each payment style is registered as a submit-and-query pair, one
        // pair for company payments and one for authorized payments, which matches the two values
        // of the payment-mode property.
        return Lists.newArrayList(BalanceImpl.class,
                HisBalanceImpl.class,
                TodayDetailImpl.class,
                CompanyPaymentImpl.class,
                CompanyQueryPayImpl.class,
                AuthorizedPaymentImpl.class,
                AuthorizedQueryPayImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses()
    {
        // No bank-specific batch sequence ID creators are supplied.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses()
    {
        // No bank-specific detail sequence ID creators are supplied.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig()
    {
        // Each call builds a new config object. Its two items are static fields, so every instance
        // shares the same items.
        return new BankBusinessConfig();
    }

    @Override
    public boolean isDetailSupportMultiCurrency()
    {
        return true;
    }

    @Override
    public Map<String, String> getDetailUniqueRule()
    {
        // The LinkedHashMap keeps the five keys in the order they are put. The field set is
        // account number, transaction date, accounting reference, debit/credit direction and
        // amount, and each one is typed STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        // 交易日期
        result.put("TRAN_DATE", DetailUniqueTypeEnum.STRING.getType());
        // 账务流水
        result.put("REFERENCE",
                DetailUniqueTypeEnum.STRING.getType());
        // 借贷方向
        result.put("CR_DR_MAINT_IND", DetailUniqueTypeEnum.STRING.getType());
        // 交易金额
        result.put("TRAN_AMT", DetailUniqueTypeEnum.STRING.getType());
        // The map is newly built on each call, so a caller that changes it does not affect later
        // calls.
        return result;
    }
}

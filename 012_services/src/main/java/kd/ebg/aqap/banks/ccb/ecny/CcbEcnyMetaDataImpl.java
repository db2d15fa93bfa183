/*
 * Describes the CCB_ECNY version to the platform: its transport, timeout and GBK charset, its
 * names and version ID, the three login fields, the services it offers and its batch sequence
 * creator. The login keys declared here are the same constants CCB_DC_Packer reads back through
 * RequestContextUtils to fill CUST_ID, USER_ID and PASSWORD in every request header. A key changed
 * here therefore changes the header as well.
 */
package kd.ebg.aqap.banks.ccb.ecny;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.PaymentImpl;
import kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.QueryPaymentImpl;
import kd.ebg.aqap.banks.ccb.ecny.services.payment.CCB_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.ccb.ecny.services.payment.PretreatmentImpl;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/**
 * 建设银行数字人民币钱包：转账、提现、充值与钱包流水交易状态查询。
 */
public class CcbEcnyMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * These are public so the header packer reads exactly the keys that getBankLoginBanksConfig
     * registers.
     */
    public static final String CUST_ID = "custID";
    public static final String USER_ID = "userID";
    public static final String PASSWORD = "password";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // The packers and parsers shown read the charset from RequestContextUtils rather than
        // naming GBK themselves.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("建设银行", "CcbEcnyMetaDataImpl_0", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        setBankVersionID("CCB_ECNY");
        setBankShortName("CCB");
        setBankVersionName(ResManager.loadKDString("建设银行数字人民币直联版", "CcbEcnyMetaDataImpl_1", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        setDescription(ResManager.loadKDString("建设银行数字人民币直联版", "CcbEcnyMetaDataImpl_1", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    /**
     * 报文头 CUST_ID、USER_ID、PASSWORD 所取的登录信息。
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each field has an empty default, and set2password marks the operator password as a
        // password field.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_ID,
                        new MultiLangEnumBridge("客户号", "CcbEcnyMetaDataImpl_2", "ebg-aqap-banks-ccb-ecny"), ""),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_ID,
                        new MultiLangEnumBridge("操作员号", "CcbEcnyMetaDataImpl_3", "ebg-aqap-banks-ccb-ecny"), ""),
                BankLoginConfigUtil.getMlBankLoginConfig(PASSWORD,
                        new MultiLangEnumBridge("操作员密码", "CcbEcnyMetaDataImpl_4", "ebg-aqap-banks-ccb-ecny"), "").set2password());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // PretreatmentImpl assigns each payment to one of the three PaymentImpl classes by
        // subBizType. Because the three share a simple name, two are written fully qualified.
        // QueryPaymentImpl settles the results of all three through NWXM06.
        return Lists.newArrayList(
                PretreatmentImpl.class,
                PaymentImpl.class,
                kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.withdrawal.PaymentImpl.class,
                kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.recharge.PaymentImpl.class,
                QueryPaymentImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList(CCB_DC_BankBatchSeqIdCreator.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

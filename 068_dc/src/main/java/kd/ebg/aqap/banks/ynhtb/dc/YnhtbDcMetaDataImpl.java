/*
 * Registers the YNHTB_DC bank version with the framework. It sets connection defaults, display
 * names and extra login fields. It also lists the service classes for balance, detail and payment
 * requests, returns the payroll settings object, and defines the rules for numbering and
 * deduplicating transaction details. The framework calls the template hooks and the collector
 * getters. No state is kept between calls: each getter builds a new list, map or config object.
 * The two detail rule maps refer to the same bank field names, so renaming a field means changing
 * both.
 */
package kd.ebg.aqap.banks.ynhtb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.batch.BatchQueryPayImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.single.SinglePayImpl;
import kd.ebg.aqap.banks.ynhtb.dc.services.payment.single.SingleQueryPayImpl;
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

public class YnhtbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Keys under which the extra login values below are stored. They are public so other code can
     * look up those values by the same names.
     */
    public static final String CORP_ID = "CorpId";
    public static final String SFTP_HOST = "sftpHost";
    public static final String SFTP_PORT = "sftpPort";
    public static final String SFTP_USERNAME = "sftpUserName";
    public static final String SFTP_CIPHER = "sftpPwd";
    public static final String SFTP_UPLOAD_PATH = "sftpUploadPath";
    public static final String SFTP_DOWNLOAD_PATH = "sftpDownloadPath";

    @Override
    public void baseConfigInit() {
        // Connection defaults: HTTP as the exchange protocol, a timeout value of 3, and GBK as the
        // character set.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("云南红塔银行", "YnhtbDcMetaDataImpl_0", "ebg-aqap-banks-ynhtb-dc"));
        // This must stay equal to BankBusinessConfig.getBankVersionID. The same localized bank
        // name is used as both the bank name and the description, and the key-name list is empty.
        setBankVersionID("YNHTB_DC");
        setBankShortName("YNHTB");
        setBankVersionName(ResManager.loadKDString("云南红塔银行直联版", "YnhtbDcMetaDataImpl_1", "ebg-aqap-banks-ynhtb-dc"));
        setDescription(ResManager.loadKDString("云南红塔银行", "YnhtbDcMetaDataImpl_0", "ebg-aqap-banks-ynhtb-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Seven extra login fields. The company identifier uses the longer overload with an empty
        // string and two false flags. The SFTP password is flagged through set2password. Both path
        // fields get a second localized text saying the bank provides them, plus an empty string.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        CORP_ID,
                        new MultiLangEnumBridge("公司识别号", "YnhtbDcMetaDataImpl_2", "ebg-aqap-banks-ynhtb-dc")
                        , "", false, false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_HOST,
                        new MultiLangEnumBridge("SFTP的IP", "YnhtbDcMetaDataImpl_3", "ebg-aqap-banks-ynhtb-dc")
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_PORT,
                        new MultiLangEnumBridge("SFTP的端口", "YnhtbDcMetaDataImpl_4", "ebg-aqap-banks-ynhtb-dc")
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_USERNAME,
                        new MultiLangEnumBridge("SFTP用户名", "YnhtbDcMetaDataImpl_5", "ebg-aqap-banks-ynhtb-dc")
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_CIPHER,
                        new MultiLangEnumBridge("SFTP密码", "YnhtbDcMetaDataImpl_6", "ebg-aqap-banks-ynhtb-dc")
                ).set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_UPLOAD_PATH,
                        new MultiLangEnumBridge("SFTP文件上传路径", "YnhtbDcMetaDataImpl_7", "ebg-aqap-banks-ynhtb-dc"),
                        new MultiLangEnumBridge("银行提供", "YnhtbDcMetaDataImpl_8", "ebg-aqap-banks-ynhtb-dc")
                        , ""
                ),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        SFTP_DOWNLOAD_PATH,
                        new MultiLangEnumBridge("SFTP文件下载路径", "YnhtbDcMetaDataImpl_9", "ebg-aqap-banks-ynhtb-dc"),
                        new MultiLangEnumBridge("银行提供", "YnhtbDcMetaDataImpl_8", "ebg-aqap-banks-ynhtb-dc")
                        , ""
                )
        );
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Returns the eight service classes the framework can use for this bank. Judging by their
        // names, they cover historical and current balance, transaction detail, batch and single
        // payment with their status queries, and payroll.
        return Lists.newArrayList(
                HisBalanceImpl.class,
                TodayBalanceImpl.class,
                DetailImpl.class,
                BatchPayImpl.class,
                BatchQueryPayImpl.class,
                SalaryPayImpl.class,
                SinglePayImpl.class,
                SingleQueryPayImpl.class
        );
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No custom batch sequence ID creators are supplied, and the detail getter below likewise
        // returns an empty list; both build a new list on every call.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on every call, while its static items are shared by
        // all instances.
        return new BankBusinessConfig();
    }

    // rule code -> (standard key -> bank detail field)
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only the rule code "default" is defined. Its map sends each standard key to the bank's
        // field name. For example, transDate is read from TranDate, Amount from TranAmt and
        // serialNo from SeqNo; accNo and oppAccNo keep the same name on both sides.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        // default key: RuleCode
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "TranDate");
        ruleMap.put("Amount", "TranAmt");
        ruleMap.put("cdFlag", "DCFlag");
        ruleMap.put("serialNo", "SeqNo");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps insertion order: account, date, sequence number, debit/credit
        // flag, amount, each given the STRING type. oppAccNo is not listed. So two records with
        // equal accNo, TranDate, SeqNo, DCFlag and TranAmt but different counterparty accounts
        // match on every field listed here.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("SeqNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("DCFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("TranAmt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

/*
 * Registers the ADBC_DC bank version with the framework: its names, transport settings, its single
 * login parameter, the service classes it offers and its property config. It also supplies two
 * rule maps for transaction details. The first maps internal field names to the bank's response
 * field names for building detail numbers. The second is an ordered list of typed fields that
 * decides whether two detail records are the same. No custom batch or detail sequence ID creators
 * are supplied.
 */
package kd.ebg.aqap.banks.adbc.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.banks.adbc.dc.constants.Constants;
import kd.ebg.aqap.banks.adbc.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.adbc.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.adbc.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.BatchPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.BatchQueryPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay.SinglePayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay.SingleQueryPayImpl;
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

public class AdbcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    // 证件类型
    public static final String certType = "cert_type";
    // 证件号
    public static final String certNo = "cert_no";
    public static final String customerId = "customer_id";
    // 企业用户编号
    public static final String userId = "user_id";

    @Override
    public void metaDataInit() {
        this.setBankName(Constants.BANK_NAME);
        this.setBankVersionID(Constants.BANK_VERSION_ID);
        this.setBankShortName(Constants.SHORT_NAME);
        this.setBankVersionName(Constants.BANK_VERSIOIN_NAME);
        this.setDescription(Constants.BANK_NAME);
        this.setKeyNames(Lists.newArrayList());
    }


    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("TCP");
        // The timeout and charset are this version's base settings; Packer counts the outgoing
        // body length in UTF-8 bytes, which matches this charset.
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    /**
     * One login parameter, keyed user_id with an empty default. Packer reads it on each request
     * from the bank parameters and writes it into the header as the sender, so it must be filled
     * in before requests are sent.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(userId,
                        new MultiLangEnumBridge("企业用户编号", "AdbcDcMetaDataImpl_0", "ebg-aqap-banks-adbc-dc"), "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the service classes registered for this version; a class missing from this
        // list is not offered by this bank version.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                HisBalanceImpl.class,
                DetailImpl.class,
                BatchPayImpl.class,
                BatchQueryPayImpl.class,

                SinglePayImpl.class,
                SingleQueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty, so this version adds no batch sequence ID creator of its own.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new AdbcDcBankBusinessConfig();
    }


    /**
     * 生成交易流水号映射规则。
     * 发送给后端 | 银行返回字段
     *
     * @return 生成交易流水号映射规则
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Under the single key default, each entry pairs an internal field with the bank's detail
        // field. For example, oppAccNo is taken from OfferSetAccount and serialNo from BankSerial,
        // while accNo, transDate and Amount keep their own names.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        // 交易对方账号
        ruleMap.put("oppAccNo", "OfferSetAccount");
        //生成流水，交易日期
        ruleMap.put("transDate", "transDate");
        //交易金额
        ruleMap.put("Amount", "Amount");
        //借贷标志
        ruleMap.put("cdFlag", "Flag");
        //银行流水号
        ruleMap.put("serialNo", "BankSerial");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * 生成流水唯一性映射规则。
     *
     * @return 生成流水唯一性映射规则
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        //使用LinkedHashMap，保持字段顺序
        Map<String, String> result = new LinkedHashMap<>(16);
        // Insertion order is kept, so the fields are read as accNo, TransDate, BankSerial, Flag,
        // Amount, Flag_1. Each field is tagged with its comparison type: TransDate as a timestamp,
        // Amount as a decimal, and the rest as strings.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.TIMESTAMP.getType());
        result.put("BankSerial", DetailUniqueTypeEnum.STRING.getType());
        result.put("Flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.BIGDECIMAL.getType());
        result.put("Flag_1", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }


}

/*
 * Describes the GHB_DC bank connector to the framework. It sets fixed transport defaults (HTTP, a
 * timeout of 3, UTF-8) and localized bank names. It also builds the login and front-end settings a
 * user fills in, lists the five service classes that do the work, and gives the rules for
 * numbering and identifying detail records. baseConfigInit and metaDataInit only set values on the
 * inherited template. The getters build new lists or maps on each call and keep no state of their
 * own.
 */
package kd.ebg.aqap.banks.ghb.dc.services;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.ghb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.ghb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.ghb.dc.services.payment.company.PaymentImpl;
import kd.ebg.aqap.banks.ghb.dc.services.payment.company.QueryPayImpl;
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

import org.apache.curator.shaded.com.google.common.collect.Maps;

public class GhbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Transport defaults kept by the inherited template; the UTF-8 charset here agrees with the
     * charset named in the content-type header that the balance and detail services send.
     */
    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    /**
     * Bank and version names go through ResManager so they can be localized. The version name and
     * the description share one resource key, so they always show the same text. No key names are
     * declared.
     */
    @Override
    public void metaDataInit() {

        this.setBankName(ResManager.loadKDString("华兴银行", "GhbDcMetaDataImpl_0", "ebg-aqap-banks-ghb-dc"));
        this.setBankVersionID("GHB_DC");
        this.setBankShortName("GHB");
        this.setBankVersionName(ResManager.loadKDString("华兴银行直联版", "GhbDcMetaDataImpl_1", "ebg-aqap-banks-ghb-dc"));
        this.setDescription(ResManager.loadKDString("华兴银行直联版", "GhbDcMetaDataImpl_1", "ebg-aqap-banks-ghb-dc"));
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList();
    }

    /**
     * Adds one per-bank login field, CUSTNO, labelled as the customer number;
     * getBankLoginExtraConfig above adds none.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("CUSTNO", new MultiLangEnumBridge("客户号",
                        "GhbDcMetaDataImpl_2", "ebg-aqap-banks-ghb-dc")));
    }

    /**
     * IP, port, protocol, timeout and charset take their starting values from the inherited fields
     * host, port, protocol, timeout and charset. The port must be an integer no larger than 65535.
     * The URI is fixed, non-null and read-only, and is the same path the balance and detail
     * services hard-code in configFactory.
     */
    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(), host, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", getMlPortName(), getMlPortDesc(),
                        port, false, false).set2Integer().set2MaxValueNum(65535)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("url", new MultiLangEnumBridge("URI地址",
                                "GhbDcMetaDataImpl_3", "ebg-aqap-banks-ghb-dc"), "/ghbankgayway4ent/rest/gayway")
                        .set2Nullable(false).set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(),
                        protocol, isProtocolReadonly, false)
                ,
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(单位：分钟)",
                                "GhbDcMetaDataImpl_4", "ebg-aqap-banks-ghb-dc"), String.valueOf(timeout), false,
                        false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集",
                        "GhbDcMetaDataImpl_5", "ebg-aqap-banks-ghb-dc"), charset, true, false)
        );
    }

    /**
     * Service implementations offered for this bank: transaction detail, today's balance, payment,
     * pretreatment and payment query.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                DetailImpl.class,
                TodayBalanceImpl.class,
                PaymentImpl.class,
                PretreatmentImpl.class,
                QueryPayImpl.class
        );
    }

    /**
     * No custom batch or detail sequence creators are supplied; both this list and the one below
     * are empty.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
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

    /**
     * The detail number rule sits under the single key default and maps each logical field to a
     * source name. Amount comes from TRNAMT and the serial number from HOSTSEQNO, the same tags
     * DetailImpl reads. oppAccNo and cdFlag both map to e.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "TRNAMT");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "HOSTSEQNO");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * Fields that together identify one detail record, all compared as strings. The LinkedHashMap
     * keeps the insertion order accNo, TRNDT, HOSTSEQNO, DRCRFLAG, TRNAMT for any consumer that
     * walks the map.
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TRNDT", DetailUniqueTypeEnum.STRING.getType());
        result.put("HOSTSEQNO", DetailUniqueTypeEnum.STRING.getType());
        result.put("DRCRFLAG", DetailUniqueTypeEnum.STRING.getType());
        result.put("TRNAMT", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

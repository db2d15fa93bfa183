/*
 * Describes this bank connector to the framework. It sets the transport defaults and the display
 * names, and declares the editable front, login and proxy fields. It also lists the service
 * classes the framework loads and the fields that identify a unique transaction detail. The
 * framework calls these overrides; the charset and proxy entries adjust or extend what the
 * template provides.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.detail.DetailImpl;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.querypay.QuerypayImpl;
import kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.samebank.PayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

public class HlbrcbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector  {

    /**
     * These strings are the keys of the three bank login fields declared in
     * getBankLoginBanksConfig, kept public so other code can look the values up by the same key.
     */
    public static final String TranSourceId = "TranSourceId";
    public static final String InitiatorId = "InitiatorId";
    public static final String TranGroupId = "TranGroupId";

    @Override
    public void baseConfigInit() {
        // The protocol, timeout value and charset are defaults handed to the template; the charset
        // can be switched to GBK through the front config below.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("UTF-8");//银企交互传输参数的字符集
    }

    @Override
    public void metaDataInit() {
        // One resource key, HlbrcbMetaDataImpl_0, backs the bank name, the version name and the
        // description, so all three show the same localized text.
        setBankName(ResManager.loadKDString("内蒙古自治区农村信用社联合社","HlbrcbMetaDataImpl_0","ebg-aqap-banks-hlbrcb-cmp",new Object[0]));
        setBankVersionID("HLBRCB_CMP");
        setBankShortName("HLBRCB");
        setBankVersionName(ResManager.loadKDString("内蒙古自治区农村信用社联合社","HlbrcbMetaDataImpl_0","ebg-aqap-banks-hlbrcb-cmp",new Object[0]));
        setDescription(ResManager.loadKDString("内蒙古自治区农村信用社联合社","HlbrcbMetaDataImpl_0","ebg-aqap-banks-hlbrcb-cmp",new Object[0]));
        // No key names are declared for this bank.
        setKeyNames(Lists.newArrayList());

    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // The template's list is edited in place and returned as is, so every inherited entry is
        // kept.
        List<BankLoginConfig> bankFrontConfig = super.getBankFrontConfig();

        // The charset entry is found by a case-insensitive match on its config id; if none exists
        // the result is null and the list is left untouched.
        BankLoginConfig charSetConfig = bankFrontConfig.stream()
                .filter(config -> config.getKey().getBankConfigId().equalsIgnoreCase("charset"))
                .findFirst().orElse(null);
        if(charSetConfig != null){
            // Offers exactly two choices, UTF-8 and GBK, in place of whatever the template
            // allowed.
            charSetConfig.setSourceValues(Lists.newArrayList( "UTF-8" , "GBK"));
            // The entry is made writable and rendered as a select so the user can pick one of the
            // two values.
            charSetConfig.setReadOnly(false);
            charSetConfig.setInputType(ConfigInputType.SELECT.getInputType());
            // This must run after the values are set, because it reuses that same list as the
            // display names, so each label equals its charset code.
            charSetConfig.setSourceNames(charSetConfig.getSourceValues());
        }
        return bankFrontConfig;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Declares three login fields, each with an empty default and both trailing flags false;
        // their labels come from resource keys HlbrcbMetaDataImpl_1 to _3.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        TranSourceId,
                        new MultiLangEnumBridge("集团编号","HlbrcbMetaDataImpl_1","ebg-aqap-banks-hlbrcb-cmp"),
                        "",
                        false,
                        false),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        InitiatorId,
                        new MultiLangEnumBridge("服务编号(InitiatorId)","HlbrcbMetaDataImpl_2","ebg-aqap-banks-hlbrcb-cmp"),
                        "",
                        false,
                        false),
                 BankLoginConfigUtil.getMlBankLoginConfig(
                        TranGroupId,
                        new MultiLangEnumBridge("机构号/交易分组号(TranGroupId)","HlbrcbMetaDataImpl_3","ebg-aqap-banks-hlbrcb-cmp"),
                        "",
                        false,
                        false)
        );
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig(){
        // Adds one proxy port field. It is typed as an integer with an upper bound of 65535, the
        // largest valid TCP port number.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig
                        ("frontProxy_Port",
                         new MultiLangEnumBridge("示例科技代理服务端口号","HlbrcbMetaDataImpl_4","ebg-aqap-banks-hlbrcb-cmp"),
                         new MultiLangEnumBridge("代理程序的服务端口，交易明细业务所需,由示例科技方提供部署程序，需要与银行前置机软件部署在一台服务器上","HlbrcbMetaDataImpl_5","ebg-aqap-banks-hlbrcb-cmp"),
                         "",
                         false,
                         false).set2Integer().set2MaxValueNum(65535)
        );
    }
    //service list
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Two classes named PayImpl are registered, one from the samebank package and one from
        // diffbank, so the second has to be written fully qualified.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.hlbrcb.cmp.services.payment.diffbank.PayImpl.class,
                QuerypayImpl.class

        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence ID creator is registered for this bank.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No detail sequence ID creator is registered either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is built on every call, so no state is shared between callers.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the six fields in insertion order. All six are typed STRING, so
        // together accNo, transDate, transNo, subTransNo, dcFlag and amount form the uniqueness
        // rule for a detail.
        Map<String, String> result = new LinkedHashMap<>(16);

        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("subTransNo",DetailUniqueTypeEnum.STRING.getType());
        result.put("dcFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amount", DetailUniqueTypeEnum.STRING.getType());

        return result;
    }
}

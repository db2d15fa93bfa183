/*
 * Declares the per-account settings for the WECHAT_DC bank version and static helpers that read
 * each setting's current value for an account number. getAllPropertyConfigItems starts from the
 * base class's additional items, attaches show-conditions tied to wechat_custom_type, then appends
 * the eight WeChat items. The items are shared static objects, so every call sets the same
 * show-conditions on the same instances again. Each getter passes the account number to
 * getCurrentValueWithObjectID, except the sign key, which is read through RequestUtil.getKey.
 */
package kd.ebg.aqap.banks.wechat.dc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.wechat.dc.util.RequestUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.egf.common.utils.string.StringUtils;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "WECHAT_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Base-class items come first; the WeChat items are appended after them in the order
        // listed below.
        List<PropertyConfigItem> propertyConfigItems = this.getBankAddtionalPropertyConfigItems(false, false, false);
        // Sub-app ID and sub-merchant number are shown only when wechat_custom_type is "jnfws".
        // Account type and certificate are shown only when it is "jnptsh". The other four appended
        // items get no condition here.
        wechat_dc_subAppId.setShowByFieldAndVal(new ShowByFieldAndVal("wechat_custom_type", "jnfws"));
        wechat_dc_subBusinessId.setShowByFieldAndVal(new ShowByFieldAndVal("wechat_custom_type", "jnfws"));
        wechat_finance_acc_type.setShowByFieldAndVal(new ShowByFieldAndVal("wechat_custom_type", "jnptsh"));
        wechat_cert.setShowByFieldAndVal(new ShowByFieldAndVal("wechat_custom_type", "jnptsh"));

        propertyConfigItems.addAll(Lists.newArrayList(wechat_custom_type, wechat_dc_appId, wechat_dc_businessId, wechat_dc_sign_key, wechat_cert, wechat_finance_acc_type, wechat_dc_subBusinessId, wechat_dc_subAppId
        ));
        return propertyConfigItems;
    }

    /**
     * Every item in this class is built with isAccNo(true), and its value is read per account
     * number; this one is read through getAppId.
     */
    public final static PropertyConfigItem wechat_dc_appId = PropertyConfigItem.builder()
            .key("wechat_dc_appId")
            .mlName(new MultiLangEnumBridge("服务商的APPID", "BankBusinessConfig_0", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("服务商商户的APPID", "BankBusinessConfig_1", "ebg-aqap-banks-wechat-dc")
            )).isAccNo(true)
            .build();
    public final static PropertyConfigItem wechat_dc_businessId = PropertyConfigItem.builder()
            .key("wechat_dc_businessId")
            .mlName(new MultiLangEnumBridge("微信商户号", "BankBusinessConfig_2", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信支付分配的商户号", "BankBusinessConfig_3", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();
    /**
     * An upload parameter whose value is read by getSignKey through RequestUtil.getKey rather than
     * through this object, so the key string here must stay equal to the literal used there.
     */
    public final static PropertyConfigItem wechat_dc_sign_key = PropertyConfigItem.builder()
            .key("wechat_dc_sign_key")
            .mlName(new MultiLangEnumBridge("请求微信接口签名密钥key", "BankBusinessConfig_8", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("商户平台设置的API秘钥，保存到txt文件中上传。", "BankBusinessConfig_10", "ebg-aqap-banks-wechat-dc")
            )).isAccNo(true)
            .type(BankPropertyConfigType.UPLOAD_PARAM.getName())
            .build();

    /**
     * Two options, with sourceValues matched by position to the two names, defaulting to "jnfws".
     * The value chosen here decides which of the conditional items are shown.
     */
    public final static PropertyConfigItem wechat_custom_type = PropertyConfigItem.builder()
            .key("wechat_custom_type")
            .mlName(new MultiLangEnumBridge("微信商户属性", "BankBusinessConfig_11", "ebg-aqap-banks-wechat-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("境内服务商", "BankBusinessConfig_12", "ebg-aqap-banks-wechat-dc"),
                    new MultiLangEnumBridge("境内普通商户", "BankBusinessConfig_13", "ebg-aqap-banks-wechat-dc"))
            )
            .sourceValues(Lists.newArrayList("jnfws", "jnptsh"))
            .defaultValues(Lists.newArrayList("jnfws"))
            .isAccNo(true)
            .build();

    /**
     * True only when the account's value equals "jnfws" ignoring case, so "JNFWS" also counts.
     * "jnptsh" or any other value gives false, and a null value also gives false because
     * equalsIgnoreCase(null) returns false.
     */
    public static boolean customType(String accNO) {
        return "jnfws".equalsIgnoreCase(wechat_custom_type.getCurrentValueWithObjectID(accNO));
    }

    /**
     * Shown only for "jnfws" accounts, by the condition set in getAllPropertyConfigItems.
     */
    public final static PropertyConfigItem wechat_dc_subAppId = PropertyConfigItem.builder()
            .key("wechat_dc_subAppId")
            .mlName(new MultiLangEnumBridge("微信子商户公众账号ID", "BankBusinessConfig_4", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信子商户公众账号ID，当商户为微信境内服务商（特约商户）" +
                            "子商户公众账号ID。此配置使用接口及字段：downloadfundflow 账单查询 （明细）（sub_appid  子商户公众帐号ID）", "BankBusinessConfig_5", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .build();
    /**
     * The type here is a localized string loaded when the class initializes, not a
     * BankPropertyConfigType name as on the upload items.
     */
    public final static PropertyConfigItem wechat_dc_subBusinessId = PropertyConfigItem.builder()
            .key("wechat_dc_subBusinessId")
            .mlName(new MultiLangEnumBridge("微信子商户号", "BankBusinessConfig_6", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("微信子商户号，当商户为微信境内服务商（特约商户）分配" +
                            "的子商户号。此配置使用接口及字段：downloadfundflow 账单查询 （明细）（sub_mch_id  子商户号）", "BankBusinessConfig_7", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .type(new MultiLangEnumBridge("账号属性", "BankBusinessConfig_16", "ebg-aqap-banks-wechat-dc").loadKDString())
            .build();

    /**
     * Multi-select over three values that default to "Basic", shown only for "jnptsh" accounts;
     * getFinanceAccType turns the stored selection into a list.
     */
    public final static PropertyConfigItem wechat_finance_acc_type = PropertyConfigItem.builder()
            .key("wechat_finance_acc_type")
            .mlName(new MultiLangEnumBridge("资金账户类型", "BankBusinessConfig_17", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(new MultiLangEnumBridge("境内普通商户的资金账户类型", "BankBusinessConfig_18", "ebg-aqap-banks-wechat-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("基本账户", "BankBusinessConfig_19", "ebg-aqap-banks-wechat-dc"),
                    new MultiLangEnumBridge("运营账户", "BankBusinessConfig_20", "ebg-aqap-banks-wechat-dc"),
                    new MultiLangEnumBridge("手续费账户", "BankBusinessConfig_21", "ebg-aqap-banks-wechat-dc"))
            )
            .sourceValues(Lists.newArrayList("Basic", "Operation", "Fees"))
            .defaultValues(Lists.newArrayList("Basic"))
            .isAccNo(true)
            .type(new MultiLangEnumBridge("普通商户账户类型", "BankBusinessConfig_22", "ebg-aqap-banks-wechat-dc").loadKDString())
            .inputType(ConfigInputType.MUL_SELECT.getInputType())
            .build();

    /**
     * Returns a new mutable list on every call, and an empty list when the stored value is empty
     * per StringUtils.isEmpty.
     */
    public static List<String> getFinanceAccType(String accNO) {
        // The initial capacity matches the three selectable values.
        List<String> financeTypeList = new ArrayList<>(3);
        String currentValueWithObjectID = wechat_finance_acc_type.getCurrentValueWithObjectID(accNO);
        if (StringUtils.isEmpty(currentValueWithObjectID)) {
            return financeTypeList;
        }
        // A multi-select value is stored comma-separated. "Basic,,Fees," splits into "Basic", ""
        // and "Fees", because String.split drops only trailing empties, and the empty entry is
        // filtered out to give [Basic, Fees]. Entries are not trimmed, so "Basic, Fees" yields "
        // Fees".
        if (currentValueWithObjectID.contains(",")) {
            String[] sourceValues = currentValueWithObjectID.split(",");
            for (String sourceValue : sourceValues) {
                if (StringUtils.isNotEmpty(sourceValue)) {
                    financeTypeList.add(sourceValue);
                }
            }
        } else {
            // A single selection such as "Operation" gives a one-element list.
            financeTypeList.add(currentValueWithObjectID);
        }
        return financeTypeList;
    }

    /**
     * An upload parameter shown only for "jnptsh" accounts, by the condition set in
     * getAllPropertyConfigItems.
     */
    public final static PropertyConfigItem wechat_cert = PropertyConfigItem.builder()
            .key("wechat_cert")
            .mlName(new MultiLangEnumBridge("P12证书", "BankBusinessConfig_23", "ebg-aqap-banks-wechat-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("境内普通商户的p12证书，一般证书密码默认为微信商户号。", "BankBusinessConfig_24", "ebg-aqap-banks-wechat-dc")
            ))
            .isAccNo(true)
            .type(BankPropertyConfigType.UPLOAD_PARAM.getName())
            .build();

    /**
     * These getters return the stored value as is, with no default or validation applied.
     */
    public static String getAppId(String accNO) {
        return wechat_dc_appId.getCurrentValueWithObjectID(accNO);
    }
    public static String getBusinessId(String accNO) {
        return wechat_dc_businessId.getCurrentValueWithObjectID(accNO);
    }
    public static String getSubAppId(String accNO) {
        return wechat_dc_subAppId.getCurrentValueWithObjectID(accNO);
    }
    public static String getSubBusinessId(String accNO) {
        return wechat_dc_subBusinessId.getCurrentValueWithObjectID(accNO);
    }
    /**
     * Uses the literal "wechat_dc_sign_key", the same key as the wechat_dc_sign_key item.
     */
    public static String getSignKey(String accNO) {
        return RequestUtil.getKey("wechat_dc_sign_key", accNO);
    }
}

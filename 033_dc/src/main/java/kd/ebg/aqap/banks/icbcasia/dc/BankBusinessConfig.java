/*
 * Declares the bank-specific property settings for this bank version. It takes the inherited
 * additional property items and adds one SWIFT code item that is set per account, which getBicCode
 * reads back for a given object ID. It also reports the bank as foreign and gives its version ID.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The inherited list is extended in place by addAll below, so it must accept additions.
        List<PropertyConfigItem> bankProps = super.getBankAddtionalPropertyConfigItems(true, false, false);
        bankProps.addAll(
                Lists.newArrayList(
                        ICBC_ASIA_BICCODE
                ));
        return bankProps;
    }

    //SWIFT Code（银行国际代码）：跨境支付/境内外币业务使用，通常由8或11位数字和字母组成。按账号配置
    public static final PropertyConfigItem ICBC_ASIA_BICCODE = PropertyConfigItem.builder()
            .key("ICBC_ASIA_BICCODE")
            .mlName(new MultiLangEnumBridge("SWIFT Code", "", ""))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("SWIFT Code（银行国际代码）：跨境支付/境内外币业务使用，通常由8或11位数字和字母组成。", "BankBusinessConfig_1", "ebg-aqap-banks-icbcasia-dc"),
                    new MultiLangEnumBridge("此配置使用付款接口及字段有：GLOBALPAY（全球集中付款）接口payer_bank_bic。", "BankBusinessConfig_2", "ebg-aqap-banks-icbcasia-dc")))
            .isAccNo(true)
            .build();

    /**
     * The item is declared with isAccNo(true), so the value is looked up by the given object ID
     * rather than held as one global setting; it can be empty when nothing is configured for that
     * object.
     */
    public static String getBicCode(String objectId) {
        return ICBC_ASIA_BICCODE.getCurrentValueWithObjectID(objectId);
    }
    @Override
    public boolean isForeignBank() {
        return true;
    }

    @Override
    public String getBankVersionID() {//需要与元数据中的银行版本ID一致
        // This is the same string that metaDataInit in IcbcAsiaMetaDataImpl passes to
        // setBankVersionID, so the two must be changed together.
        return "ICBCSG_DC";
    }
}

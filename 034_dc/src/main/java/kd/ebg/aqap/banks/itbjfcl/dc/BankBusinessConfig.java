/*
 * Builds the property settings this bank connection offers. It starts from the shared base
 * property list, adds a single "normal" choice for the special account-number type, and appends
 * one optional per-account item. The result is handed to the framework through the metadata
 * class's getPropertyConfig.
 */
package kd.ebg.aqap.banks.itbjfcl.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The five flags choose which shared base items are included; the later steps only append
        // to or adjust this list.
        List<PropertyConfigItem> itemList = getBankAddtionalPropertyConfigItems(true,true,false,true,true);

        // The label and the stored value are paired by position, so the single label maps to the
        // single value "normal".
        specialAccNoTypeMl(itemList, Lists.newArrayList(
                new MultiLangEnumBridge("普通类", "BankBusinessConfig_0","ebg-aqap-banks-itbjfcl-dc")),Lists.newArrayList("normal"));
        // This is appended last, after the base items and the account-type option.
        itemList.add(ITBJFCL_NOTE_BANK_LOGING_ID);
        return itemList;
    }

    /**
     * Only the constant's name differs from the key string it holds. The key string is what gets
     * stored and looked up.
     */
    private static final String NOTE_BANKS_LOGING_ID = "NOTE_BANKS_LOGIN_ID";

    /**
     * The item is optional and is set per account because isAccNo is true. Its description says
     * that once it is set, that account's electronic-note business goes through the linked
     * front-end machine.
     */
    private static final PropertyConfigItem ITBJFCL_NOTE_BANK_LOGING_ID = PropertyConfigItem.builder()
            .key(NOTE_BANKS_LOGING_ID)
            .mlName(new MultiLangEnumBridge("电票关联的前置机编号", "BankBusinessConfig_1","ebg-aqap-banks-itbjfcl-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("配置后，该账户的电票业务都通过关联的前置机处理",
                    "BankBusinessConfig_2","ebg-aqap-banks-itbjfcl-dc")))
            .mustInput(false)
            .isAccNo(true)
            .build();
}

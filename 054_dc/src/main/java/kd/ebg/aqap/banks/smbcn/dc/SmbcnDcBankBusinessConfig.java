/*
 * Defines the per-account settings for this bank channel: a branch code and a GLSUBCD value. The
 * setting descriptions say these combine with the account number and currency code to form the
 * full account at the bank. Both items are static and keyed by account number, so each account
 * keeps its own values, and the static getters read them back for a given payer account.
 * getAllPropertyConfigItems adds the two items after the framework's base list, so they appear
 * with the standard settings.
 */
package kd.ebg.aqap.banks.smbcn.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 三井银行业务参数配置
 */
public class SmbcnDcBankBusinessConfig extends BankPropertyConfig {

    /**
     * 是否外资银行
     */
    public boolean isForeignBank() {
        // Hard-coded true, so this configuration always marks the bank as foreign.
        return true;
    }

    /*
     * 分行代码
     */
    private static final PropertyConfigItem SMBCN_DC_BRCHCODE = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("分行代码", "SmbcnDcBankBusinessConfig_0", "ebg-aqap-banks-smbcn-dc", new Object[0]), "BankBusinessConfig_25", "ebg-aqap-banks-ccb-dc"))
            .key("SMBCN_DC_BRCHCODE")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge(ResManager.loadKDString("分行代码，账户组成部分。备注：三井银行开设的账户信息由[分行代码]（如：SHA）、[账号]（如：12345678）、[货币代码]（如：001）、[账号GLSUBCD]（如：SA）组成。", "SmbcnDcBankBusinessConfig_1", "ebg-aqap-banks-smbcn-dc", new Object[0]), "BankBusinessConfig_26", "ebg-aqap-banks-ccb-dc")))
            .isAccNo(true)
            .defaultValues(null)
            .mustInput(false)
            .build();

    /*
     * 账户 GLSUBCD
     */
    private static final PropertyConfigItem SMBCN_DC_GLSUBCD = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("账户 GLSUBCD", "SmbcnDcBankBusinessConfig_2", "ebg-aqap-banks-smbcn-dc", new Object[0]), "BankBusinessConfig_25", "ebg-aqap-banks-ccb-dc"))
            .key("SMBCN_DC_GLSUBCD")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge(ResManager.loadKDString("账户 GLSUBCD，账户组成部分。备注：三井银行开设的账户信息由[分行代码]（如：SHA）、[账号]（如：12345678）、[货币代码]（如：001）、[账号GLSUBCD]（如：SA）组成。", "SmbcnDcBankBusinessConfig_3", "ebg-aqap-banks-smbcn-dc", new Object[0]), "BankBusinessConfig_26", "ebg-aqap-banks-ccb-dc")))
            .isAccNo(true)
            .defaultValues(null)
            .mustInput(false)
            .build();

    /**
     * Returns the branch code stored for this account number.
     */
    public static String getbrchCode(String payAccNo) {
        return SMBCN_DC_BRCHCODE.getCurrentValueWithObjectID(payAccNo);
    }

    /**
     * Returns the GLSUBCD stored for this account number, looked up the same way as the branch
     * code.
     */
    public static String getGLSUBCD(String payAccNo) {
        return SMBCN_DC_GLSUBCD.getCurrentValueWithObjectID(payAccNo);
    }


    public String getBankVersionID() {
        return "SMBCN_DC";
    }

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The base list is extended in place, so it must be mutable, and the two account-level
        // items come after the framework items.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(false, false, false);
        list.addAll(Lists.newArrayList(
                SMBCN_DC_BRCHCODE,
                SMBCN_DC_GLSUBCD
        ));
        return list;
    }
}

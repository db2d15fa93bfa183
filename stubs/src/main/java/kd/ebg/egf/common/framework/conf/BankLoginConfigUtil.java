package kd.ebg.egf.common.framework.conf;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

/** Stand-in for the platform: builds login settings. */
public class BankLoginConfigUtil {
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue) {
        return getMlBankLoginConfig(key, name, desc, defaultValue, true, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean mustInput, boolean encrypt) {
        BankLoginConfig config = new BankLoginConfig();
        config.setKey(key);
        config.setName(name);
        config.setDesc(desc);
        config.setDefaultValue(defaultValue);
        config.setMustInput(mustInput);
        config.setEncrypt(encrypt);
        return config;
    }
}

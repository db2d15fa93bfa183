package kd.ebg.egf.common.framework.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfigKey;

/**
 * Stand-in for the platform: builds login settings. The flags after the default value are, in order,
 * read-only, nullable (may be left empty) and password (a secret); a trailing text is the input type.
 * A setting with choices is a select.
 */
public class BankLoginConfigUtil {
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name) {
        return getMlBankLoginConfig(key, name, "");
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue) {
        return getMlBankLoginConfig(key, name, defaultValue, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly) {
        return getMlBankLoginConfig(key, name, defaultValue, readOnly, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue) {
        return getMlBankLoginConfig(key, name, desc, defaultValue, false, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(key, name, new MultiLangEnumBridge(), defaultValue, readOnly, nullable);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly) {
        return getMlBankLoginConfig(key, name, desc, defaultValue, readOnly, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(key, name, desc, defaultValue, readOnly, nullable, false);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, String defaultValue,
                                                       boolean readOnly, boolean nullable, String inputType) {
        return getMlBankLoginConfig(key, name, defaultValue, readOnly, nullable).set2InputType(inputType);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       String defaultValue, boolean readOnly, boolean nullable,
                                                       boolean password) {
        BankLoginConfig config = new BankLoginConfig();
        config.setKey(new BankLoginConfigKey(key));
        config.setName(name);
        config.setDesc(desc);
        config.setDefaultValue(defaultValue);
        config.setReadOnly(readOnly);
        config.setNullable(nullable);
        config.setPassword(password);
        config.setInputType(ConfigInputType.TEXT.getInputType());
        return config;
    }

    /** A select whose choices show as their values. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, List<String> sourceValues,
                                                       String defaultValue, boolean readOnly, boolean nullable,
                                                       boolean password) {
        return select(getMlBankLoginConfig(key, name, new MultiLangEnumBridge(), defaultValue, readOnly, nullable,
                password), sourceValues, sourceValues);
    }

    /** A select whose values are the texts of its choices. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       List<MultiLangEnumBridge> sourceNames, String defaultValue,
                                                       boolean readOnly, boolean nullable, boolean password) {
        List<String> names = texts(sourceNames);
        return select(getMlBankLoginConfig(key, name, desc, defaultValue, readOnly, nullable, password), names, names);
    }

    /** A setting described by several lines; with choices it is a select. */
    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name,
                                                       List<MultiLangEnumBridge> descLines,
                                                       List<MultiLangEnumBridge> sourceNames, List<String> sourceValues,
                                                       String defaultValue, boolean readOnly, boolean nullable) {
        MultiLangEnumBridge desc = new MultiLangEnumBridge(String.join("\n", texts(descLines)), "", "");
        BankLoginConfig config = getMlBankLoginConfig(key, name, desc, defaultValue, readOnly, nullable);
        return sourceValues.isEmpty() ? config : select(config, texts(sourceNames), sourceValues);
    }

    public static BankLoginConfig getMlBankLoginConfig(String key, MultiLangEnumBridge name, MultiLangEnumBridge desc,
                                                       List<MultiLangEnumBridge> sourceNames, List<String> sourceValues,
                                                       String defaultValue, boolean readOnly, boolean nullable,
                                                       boolean password) {
        return select(getMlBankLoginConfig(key, name, desc, defaultValue, readOnly, nullable, password),
                texts(sourceNames), sourceValues);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String defaultValue) {
        return getMlBankLoginConfig(key, text(name), defaultValue);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String desc, String defaultValue,
                                                     boolean readOnly, boolean nullable) {
        return getMlBankLoginConfig(key, text(name), text(desc), defaultValue, readOnly, nullable);
    }

    public static BankLoginConfig getBankLoginConfig(String key, String name, String desc, String defaultValue,
                                                     boolean readOnly, boolean nullable, boolean password) {
        return getMlBankLoginConfig(key, text(name), text(desc), defaultValue, readOnly, nullable, password);
    }

    private static BankLoginConfig select(BankLoginConfig config, List<String> names, List<String> values) {
        return config.setSourceNames(new ArrayList<>(names)).setSourceValues(new ArrayList<>(values))
                .set2InputType(ConfigInputType.SELECT.getInputType());
    }

    private static MultiLangEnumBridge text(String text) {
        return new MultiLangEnumBridge(text, "", "");
    }

    private static List<String> texts(List<MultiLangEnumBridge> bridges) {
        return bridges.stream().map(MultiLangEnumBridge::loadKDString).collect(Collectors.toList());
    }
}

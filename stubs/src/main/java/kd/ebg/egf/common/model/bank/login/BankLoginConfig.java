package kd.ebg.egf.common.model.bank.login;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import lombok.Data;

/** Stand-in for the platform: one login setting that a bank version asks for. */
@Data
public class BankLoginConfig {
    private String key;
    private MultiLangEnumBridge name;
    private MultiLangEnumBridge desc;
    private String defaultValue;
    private boolean mustInput;
    private boolean encrypt;
    private String inputType;

    public BankLoginConfig set2InputType(String inputType) {
        this.inputType = inputType;
        return this;
    }
}

package kd.ebg.egf.common.model.bank.login;

import java.util.List;

import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Stand-in for the platform: one login setting that a bank version asks for, with how it is entered
 * and checked. Setters and the set2 marks return the setting, so they chain.
 */
@Data
@Accessors(chain = true)
public class BankLoginConfig {
    private BankLoginConfigKey key;
    private MultiLangEnumBridge name;
    private MultiLangEnumBridge desc;
    private String defaultValue;
    private boolean readOnly;
    private boolean nullable;
    /** A secret: shown masked and kept encrypted. */
    private boolean password;
    private boolean hidden;
    private String inputType;
    /** The group of settings it belongs to, e.g. MetaDataConfigType.PGP_CONFIG's name. */
    private String type;
    private int maxLength;
    private Integer minValueNum;
    private Integer maxValueNum;
    /** The choices shown, and the values they stand for, of a select setting. */
    private List<String> sourceNames;
    private List<String> sourceValues;

    public BankLoginConfig set2InputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public BankLoginConfig set2ReadOnly() {
        this.readOnly = true;
        return this;
    }

    public BankLoginConfig set2Nullable() {
        return set2Nullable(true);
    }

    public BankLoginConfig set2Nullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public BankLoginConfig set2password() {
        this.password = true;
        return this;
    }

    public BankLoginConfig set2Integer() {
        return set2InputType(ConfigInputType.INTEGER.getInputType());
    }

    /** An integer from 1 to 65535. */
    public BankLoginConfig set2IntegerPort() {
        return set2Integer().set2MinValueNum(1).set2MaxValueNum(65535);
    }

    /** A date written as 8 digits, yyyyMMdd. */
    public BankLoginConfig set2Date8() {
        return set2InputType(ConfigInputType.DATE8.getInputType());
    }

    public BankLoginConfig set2MaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public BankLoginConfig set2MinValueNum(int minValueNum) {
        this.minValueNum = minValueNum;
        return this;
    }

    public BankLoginConfig set2MaxValueNum(int maxValueNum) {
        this.maxValueNum = maxValueNum;
        return this;
    }

    public BankLoginConfig set2MlDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
        return this;
    }

    public BankLoginConfig setMlDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
        return this;
    }
}

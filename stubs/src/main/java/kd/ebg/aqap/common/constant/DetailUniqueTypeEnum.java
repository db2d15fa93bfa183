package kd.ebg.aqap.common.constant;

/** Stand-in for the platform: the type of a field in a detail's uniqueness rule. */
public enum DetailUniqueTypeEnum {
    STRING("string"),
    BIGDECIMAL("bigdecimal"),
    TIMESTAMP("timestamp");

    private final String type;

    DetailUniqueTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

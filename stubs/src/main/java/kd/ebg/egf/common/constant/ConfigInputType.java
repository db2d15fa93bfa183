package kd.ebg.egf.common.constant;

/** Stand-in for the platform: how a setting is entered. */
public enum ConfigInputType {
    TEXT("text"), UPLOAD("upload");

    private final String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }
}

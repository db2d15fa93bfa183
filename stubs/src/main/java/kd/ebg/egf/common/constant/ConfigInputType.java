package kd.ebg.egf.common.constant;

/** Stand-in for the platform: how a setting is entered. */
public enum ConfigInputType {
    TEXT("text"), TEXTAREA("textarea"), CLICK_TEXT("clicktext"), INTEGER("integer"), DATE8("date8"),
    SELECT("select"), MUL_SELECT("mulselect"), UPLOAD("upload");

    private final String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }
}

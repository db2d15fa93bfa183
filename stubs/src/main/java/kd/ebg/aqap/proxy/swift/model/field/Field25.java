package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 25 (account identification), parsed by the served SWIFT library. */
public class Field25 extends SwiftField {
    public Field25(String value) {
        super(new com.prowidesoftware.swift.model.field.Field25(value).getComponents());
    }

    /** The account. */
    public String getComponent1() {
        return component(1);
    }
}

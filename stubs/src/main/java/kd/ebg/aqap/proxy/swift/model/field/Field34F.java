package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 34F (floor limit indicator: currency, D/C mark, amount), parsed by the served SWIFT library. */
public class Field34F extends SwiftField {
    public Field34F(String value) {
        super(new com.prowidesoftware.swift.model.field.Field34F(value).getComponents());
    }

    /** The currency. */
    public String getComponent1() {
        return component(1);
    }
}

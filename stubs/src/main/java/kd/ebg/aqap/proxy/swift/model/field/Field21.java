package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 21 (related reference), parsed by the served SWIFT library. */
public class Field21 extends SwiftField {
    public Field21(String value) {
        super(new com.prowidesoftware.swift.model.field.Field21(value).getComponents());
    }
}

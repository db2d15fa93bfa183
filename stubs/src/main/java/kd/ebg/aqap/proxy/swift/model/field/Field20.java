package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 20 (transaction reference), parsed by the served SWIFT library. */
public class Field20 extends SwiftField {
    public Field20(String value) {
        super(new com.prowidesoftware.swift.model.field.Field20(value).getComponents());
    }
}

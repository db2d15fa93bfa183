package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 28C (statement number/sequence number), parsed by the served SWIFT library. */
public class Field28C extends SwiftField {
    public Field28C(String value) {
        super(new com.prowidesoftware.swift.model.field.Field28C(value).getComponents());
    }
}

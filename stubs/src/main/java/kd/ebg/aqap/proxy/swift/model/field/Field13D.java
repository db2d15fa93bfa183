package kd.ebg.aqap.proxy.swift.model.field;

/** Stand-in for the platform: SWIFT field 13D (date/time indication), parsed by the served SWIFT library. */
public class Field13D extends SwiftField {
    public Field13D(String value) {
        super(new com.prowidesoftware.swift.model.field.Field13D(value).getComponents());
    }
}

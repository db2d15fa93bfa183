package kd.ebg.aqap.proxy.swift.model.field;

import java.util.List;

/** Stand-in for the platform: SWIFT field 86 (information to account owner), one component per narrative line. */
public class Field86 extends SwiftField {
    public Field86(String value) {
        super(new com.prowidesoftware.swift.model.field.Field86(value).getComponents());
    }

    public List<String> getComponents() {
        return components();
    }
}

package kd.ebg.aqap.proxy.swift.model.field;

import java.math.BigDecimal;

/** Stand-in for the platform: SWIFT field 60M (intermediate opening balance: D/C mark, date, currency, amount), parsed by the served SWIFT library. */
public class Field60M extends SwiftField {
    public Field60M(String value) {
        super(new com.prowidesoftware.swift.model.field.Field60M(value).getComponents());
    }

    /** The D/C mark, "C" or "D". */
    public String getComponent1AsString() {
        return component(1);
    }

    /** The currency. */
    public String getComponent3() {
        return component(3);
    }

    /** The amount. */
    public BigDecimal getComponent4AsBigDecimal() {
        return amount(4);
    }
}

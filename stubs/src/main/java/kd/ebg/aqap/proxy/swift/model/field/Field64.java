package kd.ebg.aqap.proxy.swift.model.field;

import java.math.BigDecimal;

/** Stand-in for the platform: SWIFT field 64 (closing available balance: D/C mark, date, currency, amount), parsed by the served SWIFT library. */
public class Field64 extends SwiftField {
    public Field64(String value) {
        super(new com.prowidesoftware.swift.model.field.Field64(value).getComponents());
    }

    /** The D/C mark, "C" or "D". */
    public String getComponent1() {
        return component(1);
    }

    /** The amount. */
    public BigDecimal getComponent4AsBigDecimal() {
        return amount(4);
    }
}

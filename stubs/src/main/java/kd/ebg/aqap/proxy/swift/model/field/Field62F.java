package kd.ebg.aqap.proxy.swift.model.field;

import java.math.BigDecimal;
import java.util.Calendar;

/** Stand-in for the platform: SWIFT field 62F (closing balance: D/C mark, date, currency, amount), parsed by the served SWIFT library. */
public class Field62F extends SwiftField {
    public Field62F(String value) {
        super(new com.prowidesoftware.swift.model.field.Field62F(value).getComponents());
    }

    /** The date. */
    public Calendar getComponent2AsCalendar() {
        return date(2);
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

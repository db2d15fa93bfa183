package kd.ebg.aqap.proxy.swift.model.field;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import com.prowidesoftware.swift.utils.SwiftFormatUtils;

/**
 * Stand-in for the platform: what the SWIFT field wrappers share, the components of one parsed tag
 * value (null where absent, all null for a null value); toString lists them as "[c1, c2, ...]".
 */
abstract class SwiftField {
    private final List<String> components;

    SwiftField(List<String> components) {
        this.components = components;
    }

    /** Component by its number, counted from 1. */
    String component(int number) {
        return number <= components.size() ? components.get(number - 1) : null;
    }

    /** A SWIFT amount component ("1234,56") as a number, or null where absent. */
    BigDecimal amount(int number) {
        String value = component(number);
        return value == null ? null : SwiftFormatUtils.getBigDecimal(value);
    }

    /** A YYMMDD date component, or null where absent. */
    Calendar date(int number) {
        String value = component(number);
        return value == null ? null : SwiftFormatUtils.getDate2(value);
    }

    List<String> components() {
        return components;
    }

    @Override
    public String toString() {
        return components.toString();
    }
}

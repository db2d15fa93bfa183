package kd.ebg.aqap.proxy.swift.model.field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform: SWIFT field 61 (statement line), parsed by the served SWIFT library.
 * Components: 1 value date, 2 entry date, 3 D/C mark, 4 funds code, 5 amount, 6 transaction type
 * with its identification code (e.g. "NTRF"), 7 reference for the account owner, 8 reference of the
 * account servicing institution, 9 supplementary details.
 */
public class Field61 extends SwiftField {
    public Field61(String value) {
        super(components(new com.prowidesoftware.swift.model.field.Field61(value).getComponents()));
    }

    /** The library keeps type and identification code apart (its 6 and 7); here they are one component. */
    private static List<String> components(List<String> parsed) {
        List<String> c = new ArrayList<>(parsed.subList(0, 5));
        String type = parsed.get(5);
        String code = parsed.get(6);
        c.add(type == null && code == null ? null : (type == null ? "" : type) + (code == null ? "" : code));
        c.addAll(Arrays.asList(parsed.get(7), parsed.get(8), parsed.get(9)));
        return c;
    }

    /** The entry date, MMDD. */
    public String getComponent2() {
        return component(2);
    }

    /** The D/C mark: "C", "D", "RC" or "RD". */
    public String getComponent3() {
        return component(3);
    }

    public BigDecimal getComponent5AsBigDecimal() {
        return amount(5);
    }

    public String getComponent6() {
        return component(6);
    }

    public String getComponent7() {
        return component(7);
    }

    public String getComponent8() {
        return component(8);
    }

    public String getComponent9() {
        return component(9);
    }
}

package kd.ebg.aqap.common.framework.properties;

import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the platform: a function of a bank version that a customer can switch on, by its
 * business key and the services it takes (funStr: their positions in getBizImplClasses, comma-separated).
 */
@Getter
@Builder
public class BankPropertyFunItem {
    private String key;
    private String name;
    private String desc;
    private String funStr;
}

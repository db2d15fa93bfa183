package kd.ebg.aqap.common.framework.properties;

/** Stand-in for the platform: the linked payments a bank version supports, e.g. allocating funds and paying in one go. */
public enum LinkPayConfig {
    ALLOCATION_AND_PAY
}

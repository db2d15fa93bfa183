package kd.ebg.egf.common.framework.conf;

/** Stand-in for the platform: the bank login's parameters of the current request. */
@FunctionalInterface
public interface IParameter {
    String getBankParameter(String key);

    /** The parameter as a number; a missing or non-numeric value raises NumberFormatException. */
    default int getBankParameterAsInt(String key) {
        String value = getBankParameter(key);
        return Integer.parseInt(value == null ? null : value.trim());
    }
}

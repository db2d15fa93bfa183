package kd.ebg.egf.common.framework.conf;

/** Stand-in for the platform: the bank login's parameters of the current request. */
@FunctionalInterface
public interface IParameter {
    String getBankParameter(String key);
}

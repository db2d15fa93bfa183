package kd.ebg.egf.common.framework.bank.api;

/** Stand-in for the platform: a service that a bank version registers. */
public interface IBankService {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}

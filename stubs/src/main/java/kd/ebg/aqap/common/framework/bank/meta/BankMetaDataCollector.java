package kd.ebg.aqap.common.framework.bank.meta;

import java.util.List;

import kd.ebg.egf.common.framework.bank.api.IBankService;

/** Stand-in for the platform: what a bank version's metadata class tells the platform. */
public interface BankMetaDataCollector {
    String getBankVersionID();

    List<Class<? extends IBankService>> getBizImplClasses();
}

package kd.ebg.egf.common.framework.bank.api;

/** Stand-in for the platform: a bank version's maker of detail sequence IDs for payments. */
public interface IBankDetailSeqIDCreator extends IBankService {
    String getBankDetailSeqID();
}

package kd.ebg.egf.common.framework.bank.api;

/** Stand-in for the platform: a bank version's maker of batch sequence IDs for payments. */
public interface IBankBatchSeqIDCreator extends IBankService {
    String getBankBatchSeqID();
}

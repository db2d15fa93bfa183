package kd.ebg.egf.common.framework.biz;

/** Stand-in for the platform: a bank version's access token, fetched once and kept until cleared. */
public interface IToken {
    String getToken();

    String getBankVersion();

    void clearToken();
}

package com.xwbank.sdk.http.entity;

import lombok.Getter;

/**
 * Stand-in for the bank's open-platform SDK: where init finds its files — the properties file (open.sdk.url,
 * open.sdk.appId, open.sdk.pwd, open.sdk.publicKey), the user's SM2 key file and the CA certificate chain.
 */
@Getter
public class InitParam {
    private final String configPath;
    private final String userCertPath;
    private final String certChainPath;

    public InitParam(String configPath, String userCertPath, String certChainPath) {
        this.configPath = configPath;
        this.userCertPath = userCertPath;
        this.certChainPath = certChainPath;
    }
}

package com.czb.sap.sdk.config;

import lombok.Data;

/**
 * Stand-in for the bank's open-API SDK: one merchant app's settings — ids, auth code, API and file base URLs,
 * the SM2 private key file with its password and the merchant's certificate file.
 */
@Data
public class EntAppConfig {
    private String openid;
    private String appid;
    private String appkey;
    private String baseurl;
    private String fileurl;
    private byte[] cfcafile;
    private String cfcapwd;
    private byte[] cerfile;
}

package com.czb.sap.sdk.inf;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: the token reply. */
@Data
public class GetTokenOut {
    private String resultcode;
    private String resultdesc;
    private String token;
}

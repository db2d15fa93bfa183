package com.czb.sap.sdk.inf;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: a call's header — API name, trace number and token. */
@Data
public class ApiHeader {
    private String msgtype;
    private String traceno;
    private String token;
}

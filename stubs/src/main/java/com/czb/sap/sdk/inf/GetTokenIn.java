package com.czb.sap.sdk.inf;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: the token request. */
@Data
public class GetTokenIn {
    private String traceno;
}

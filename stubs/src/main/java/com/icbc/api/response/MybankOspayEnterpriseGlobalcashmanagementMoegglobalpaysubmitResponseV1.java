package com.icbc.api.response;

import com.icbc.api.IcbcResponse;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the payment submit reply with the batch's processing result. */
@Getter
@Setter
public class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1 extends IcbcResponse {
    private String result;
}

package com.icbc.api;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the code, message and message id every reply carries; 0 is success. */
@Getter
@Setter
public abstract class IcbcResponse {
    private int returnCode;
    private String returnMsg;
    private String msgId;

    public boolean isSuccess() {
        return returnCode == 0;
    }
}

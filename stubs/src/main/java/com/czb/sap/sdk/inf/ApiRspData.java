package com.czb.sap.sdk.inf;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: a call's reply — result code ("000000" is success), description and body. */
@Data
public class ApiRspData {
    private String resultcode;
    private String resultdesc;
    private JSONObject body;
}

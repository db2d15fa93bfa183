package com.icbc.api;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the bank's open-API SDK: a request to one API, its full service URL and business content,
 * typed by the response the reply is read into.
 */
@Getter
@Setter
public abstract class AbstractIcbcRequest<T extends IcbcResponse> {
    private String serviceUrl;
    private BizContent bizContent;

    @JSONField(serialize = false)
    public abstract Class<T> getResponseClass();
}

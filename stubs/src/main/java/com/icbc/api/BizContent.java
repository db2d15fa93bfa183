package com.icbc.api;

/** Stand-in for the bank's open-API SDK: marks a request's business content, sent as the biz_content JSON. */
public interface BizContent {
}

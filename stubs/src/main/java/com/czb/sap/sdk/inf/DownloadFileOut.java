package com.czb.sap.sdk.inf;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: the downloaded file's bytes. */
@Data
public class DownloadFileOut {
    private byte[] body;
}

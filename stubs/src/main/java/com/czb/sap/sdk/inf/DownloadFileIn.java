package com.czb.sap.sdk.inf;

import lombok.Data;

/** Stand-in for the bank's open-API SDK: the request for a file the bank prepared, by its id. */
@Data
public class DownloadFileIn {
    private String traceno;
    private String fileid;
}

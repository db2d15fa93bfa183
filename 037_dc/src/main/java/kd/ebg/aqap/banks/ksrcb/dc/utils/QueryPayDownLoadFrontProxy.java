/*
 * Configures a download proxy on AbstractProxyDownloadImpl, naming the transaction "downloadFile"
 * and reporting GBK as its charset.
 */
package kd.ebg.aqap.banks.ksrcb.dc.utils;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

public class QueryPayDownLoadFrontProxy extends AbstractProxyDownloadImpl {

    private static String downloadFile = "downloadFile";

    public String getDownloadFile() {
        return downloadFile;
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }

}

/*
 * Configures a download proxy on AbstractProxyDownloadImpl, naming the transaction "fetchFile" and
 * reporting GBK as its charset.
 */
package kd.ebg.aqap.banks.ksrcb.dc.utils;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

public class DownLoadFrontProxy extends AbstractProxyDownloadImpl {

    private static String downloadFile = "fetchFile";

    // 下载交易标识
    public String getDownloadFile() {
        return downloadFile;
    }

    // 字符集
    @Override
    public String getCharSetName() {
        return "GBK";
    }

}

/*
 * Tells the proxy download base class to use the "fetchFile" download name and GBK encoding.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.proxy;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

/**
 * 对公文件下载
 */
public class FileDownLoad extends AbstractProxyDownloadImpl {

    private static String downloadFile = "fetchFile";

    @Override
    public String getDownloadFile() {
        return downloadFile;
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }

}

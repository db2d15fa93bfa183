/*
 * getRspFileData passes a file name to the proxy download in AbstractProxyDownloadImpl through
 * doBiz, under the name fetchFile, and returns the GBK-decoded text.
 */
package kd.ebg.aqap.banks.sjb.cms.services.detail;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

/**
 * 银行以文件返回结果时（file_flag 为 1），经前置代理按文件名取回文件内容，GBK 编码。
 */
public class RespFileUtils extends AbstractProxyDownloadImpl {

    public String getRspFileData(String fileName) {
        return doBiz(fileName);
    }

    @Override
    public String getDownloadFile() {
        return "fetchFile";
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }
}

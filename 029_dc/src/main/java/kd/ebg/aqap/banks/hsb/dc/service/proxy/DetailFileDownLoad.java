/*
 * Gives the proxy download its folder, fetchFile, where the tests place the bank's file, and GBK
 * as the decoding charset.
 */
package kd.ebg.aqap.banks.hsb.dc.service.proxy;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

/**
 * 明细文件下载：银行把明细写成文件时（file_flag 为 1），经前置代理按文件名取回，GBK 编码。
 */
public class DetailFileDownLoad extends AbstractProxyDownloadImpl {

    @Override
    public String getDownloadFile() {
        return "fetchFile";
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }
}

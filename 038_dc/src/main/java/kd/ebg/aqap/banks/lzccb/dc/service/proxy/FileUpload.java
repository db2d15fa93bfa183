/*
 * Supplies the proxy upload base class with the "uploadFile" upload name, GBK encoding and content
 * set by the caller. getFileContent returns null until setFileContent is called.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.proxy;

import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;

/**
 * 对公文件上传
 */
public class FileUpload extends AbstractProxyUploadImpl {

    private static String uploadFile = "uploadFile";
    private String fileContent;

    @Override
    public String getUploadFile() {
        return uploadFile;
    }

    @Override
    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }
}

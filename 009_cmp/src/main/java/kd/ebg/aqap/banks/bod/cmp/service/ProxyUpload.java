/*
 * Supplies the parameters for a proxy file upload: the fixed field name "uploadFile", the file
 * content given at construction or replaced through the setter, and UTF-8 as the charset.
 */
package kd.ebg.aqap.banks.bod.cmp.service;

import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;

/**
 * 用于拼装代理文件上传的参数
 */
public class ProxyUpload extends AbstractProxyUploadImpl {


    /**
     * 上传文件内容
     */
    private String fileContent;

    public ProxyUpload(String fileContent){
        this.fileContent=fileContent;
    }

    @Override
    public String getUploadFile() {
        return "uploadFile";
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
        return "UTF-8";
    }
}

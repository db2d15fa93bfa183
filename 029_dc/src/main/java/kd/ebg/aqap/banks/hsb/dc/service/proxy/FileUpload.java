/*
 * Holds one file's text for the proxy upload, with uploadFile as the target folder and GBK as the
 * charset; SalaryPayImpl creates a new instance for each batch file.
 */
package kd.ebg.aqap.banks.hsb.dc.service.proxy;

import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;

/**
 * 代发明细文件上传：经前置代理把文件放到银行取文件的目录，GBK 编码。
 */
public class FileUpload extends AbstractProxyUploadImpl {

    private final String fileContent;

    public FileUpload(String fileContent) {
        this.fileContent = fileContent;
    }

    @Override
    public String getUploadFile() {
        return "uploadFile";
    }

    @Override
    public String getFileContent() {
        return fileContent;
    }

    @Override
    public String getCharSetName() {
        return "GBK";
    }
}

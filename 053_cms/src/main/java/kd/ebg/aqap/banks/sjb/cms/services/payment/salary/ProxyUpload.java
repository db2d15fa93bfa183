/*
 * Holds the text of one salary batch file and gives it to the proxy upload base class. The base
 * class uploads it under the name passed to doBiz, using the target named by getUploadFile and GBK
 * encoding.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 代发工资明细文件经前置代理上传，GBK 编码。
 */
public class ProxyUpload extends AbstractProxyUploadImpl {

    private final String fileContent;

    public ProxyUpload(String fileContent) {
        this.fileContent = fileContent;
    }

    /**
     * 上传不成功时抛出异常，代发指令不再组装。
     */
    @Override
    public boolean doBiz(String fileName) {
        // A false result from the base upload becomes a service exception that names the file, so
        // callers only ever get true back.
        if (!super.doBiz(fileName)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件%s上传失败。", "ProxyUpload_0",
                    "ebg-aqap-banks-sjb-cms"), fileName));
        }
        return true;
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

package kd.ebg.aqap.banks.srb.cmp.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;
import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Files exchanged with the bank through the front proxy: the salary file the payment names, and the
 * record files the detail and salary result queries name.
 */
public class FileUtil {

    /** Uploads the content, in the bank's charset, as that file. */
    public void uploadFile(String fileName, String fileContent) {
        AbstractProxyUploadImpl upload = new AbstractProxyUploadImpl() {
            @Override
            public String getUploadFile() {
                // This is the proxy folder for uploads; the tests find the salary file under
                // uploadFile in the proxy root.
                return "uploadFile";
            }

            @Override
            public String getFileContent() {
                return fileContent;
            }

            @Override
            public String getCharSetName() {
                return RequestContextUtils.getCharset();
            }
        };
        // A failed upload throws a service exception naming the file. The caller therefore never
        // goes on to send a request that names a file that is not there.
        if (!upload.doBiz(fileName)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("上传文件%s失败。", "FileUtil_0", "ebg-aqap-banks-srb-cmp", new Object[0]), fileName));
        }
    }

    /** The content of the file the bank left, read in the bank's charset. */
    public String downloadFile(String fileName) {
        return new AbstractProxyDownloadImpl() {
            @Override
            public String getDownloadFile() {
                // Files the bank left are read from this proxy folder, and whatever doBiz returns
                // is handed back as is.
                return "downloadFile";
            }

            @Override
            public String getCharSetName() {
                return RequestContextUtils.getCharset();
            }
        }.doBiz(fileName);
    }
}

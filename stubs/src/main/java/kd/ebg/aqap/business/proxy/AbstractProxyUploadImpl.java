package kd.ebg.aqap.business.proxy;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.sftp.SftpClientImp;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's file upload through the front-end proxy: the connector's file content,
 * encoded in its charset, is put over the SFTP client into the folder named by its upload action
 * (getUploadFile, e.g. "uploadFile"), where the bank side picks it up.
 */
public abstract class AbstractProxyUploadImpl {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractProxyUploadImpl.class);

    public abstract String getUploadFile();

    public abstract String getFileContent();

    public abstract String getCharSetName();

    /** Uploads the content as that file; false where it could not be stored. */
    public boolean doBiz(String fileName) {
        SftpClientImp sftp = client();
        try {
            sftp.open();
            sftp.mkdirIfDirNotExist(getUploadFile());
            sftp.cd(getUploadFile());
            sftp.put(fileName, new ByteArrayInputStream(getFileContent().getBytes(Charset.forName(getCharSetName()))));
            return true;
        } catch (Exception e) {
            logger.error("upload of " + fileName + " failed: " + e.getMessage(), e);
            return false;
        } finally {
            sftp.close();
        }
    }

    /** The SFTP client of the proxy, at the request's front-end machine ("ip", "exchangePort"). */
    private static SftpClientImp client() {
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        return new SftpClientImp(RequestContextUtils.getBankParameterValue("ip"),
                StringUtils.isEmpty(port) ? 0 : Integer.parseInt(port.trim()), null, null,
                EBContext.getContext().getTimeOut());
    }
}

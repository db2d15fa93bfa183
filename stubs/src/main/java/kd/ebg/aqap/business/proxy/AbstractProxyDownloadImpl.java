package kd.ebg.aqap.business.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.sftp.SftpClientImp;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's file download through the front-end proxy: the file is got over the
 * SFTP client from the folder named by the connector's download action (getDownloadFile, e.g.
 * "fetchFile") and decoded in its charset.
 */
public abstract class AbstractProxyDownloadImpl {

    public abstract String getDownloadFile();

    public abstract String getCharSetName();

    /** The content of that file; a missing or unreadable file is an error. */
    public String doBiz(String fileName) {
        SftpClientImp sftp = client();
        try {
            sftp.open();
            sftp.cd(getDownloadFile());
            try (InputStream in = sftp.get(fileName)) {
                return new String(in.readAllBytes(), Charset.forName(getCharSetName()));
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException("download of " + fileName + " failed: " + e.getMessage(), e);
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

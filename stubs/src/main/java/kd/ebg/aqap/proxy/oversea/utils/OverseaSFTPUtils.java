package kd.ebg.aqap.proxy.oversea.utils;

import java.util.Properties;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.ebg.egf.common.context.RequestContextUtils;

/**
 * Stand-in for the platform: an SFTP connection, over jsch, to the server that the bank login parameters
 * "sftpHost", "sftpPort", "sftpUserName" and "sftpPwd" name; files go to "sftpUploadPath".
 */
public class OverseaSFTPUtils {
    private static final OverseaSFTPUtils INSTANCE = new OverseaSFTPUtils();

    public static OverseaSFTPUtils getInstance() {
        return INSTANCE;
    }

    public ChannelSftp connect() throws JSchException {
        Session session = new JSch().getSession(RequestContextUtils.getBankParameterValue("sftpUserName"),
                RequestContextUtils.getBankParameterValue("sftpHost"),
                Integer.parseInt(RequestContextUtils.getBankParameterValue("sftpPort")));
        session.setPassword(RequestContextUtils.getBankParameterValue("sftpPwd"));
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.connect(30_000);
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(30_000);
        return channel;
    }

    public void upload(String filePath, ChannelSftp channel) throws SftpException {
        channel.put(filePath, RequestContextUtils.getBankParameterValue("sftpUploadPath"));
    }
}

/*
 * Gets a signature for an outgoing message from a remote signing service. sign first normalizes
 * the text with CommonUtils.xmlToStrTrim. doSign then posts it over a sign connection to the URI
 * that TCommon.getHttpUrl returns for "sign", and getSignedData strips whitespace from the reply
 * before it is returned as the signed data.
 */
package kd.ebg.aqap.banks.cdb.dc.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;

public class SignUtils {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtils.class);

    public static String sign(String orgMsg){
        orgMsg = CommonUtils.xmlToStrTrim(orgMsg);
        String signRspMsg = doSign(orgMsg);
        String signedData = getSignedData(signRspMsg);
        logger.info("###签名成功.");
        return signedData;

    }
    /**
     * The pattern removes every whitespace character, including spaces, tabs, carriage returns and
     * line feeds, so a reply spread over several lines becomes one continuous string.
     */
    private static String getSignedData(String signedContent) {
        //先去除回车换行空格
        signedContent = signedContent.replaceAll("\\s*|\t|\r|\n","");
        return signedContent;
    }

    private static String doSign(String signMsg){
        String encoding = RequestContextUtils.getCharset();



        try  {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setUri(TCommon.getHttpUrl("sign"));
            factory.setHttpHeader("Content-Type","text/plain");
            factory.setHttpHeader("Accept-Charset",encoding);
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();
            String rspStr;
            try (OutputStream outputStream = signConn.getOutputStream()) {
                try (InputStream inputStream = signConn.getInputStream()) {
                    // The whole message is written before the reply is read; try-with-resources
                    // closes both streams, the input stream first.
                    IOUtils.sendFully(outputStream, signMsg);
                    rspStr = IOUtils.readFully(inputStream);
                }
            }
            return rspStr;
        } catch (Throwable ex) {
            throw EBExceiptionUtil.serviceException(ex);
        }

    }

}

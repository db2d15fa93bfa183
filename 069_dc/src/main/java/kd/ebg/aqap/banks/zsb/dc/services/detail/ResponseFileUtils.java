/*
 * Fetches a detail response file named by the bank and splits it into pipe-separated tokens. It
 * first sleeps for the configured waiting4Data time, then reads the content through
 * DetailFileProxy (file method "1") or over HTTP (method "2"). Any other method leaves the content
 * empty. The HTTP path builds its URL from the ip, httpPort and filePath bank parameters, reads
 * the stream as GBK and joins the lines without separators.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zsb.dc.services.proxy.DetailFileProxy;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ResponseFileUtils {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseFileUtils.class);

    public static String[] getDetailRspRecords(String fileName) throws EBServiceException {
        String detailContent = "";
        // Thread.sleep takes milliseconds, so waiting4Data is a delay in ms; a non-numeric value
        // throws NumberFormatException.
        long waiting4DataTime = Long.parseLong(RequestContextUtils.getBankParameterValue("waiting4Data"));
        try {
            // sleep is static and pauses the calling thread; an interruption becomes a service
            // exception.
            Thread.currentThread().sleep(waiting4DataTime);
        } catch (InterruptedException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        String method = BankBusinessConfig.getFileMethod();
        if ("1".equalsIgnoreCase(method)) {
            detailContent = new DetailFileProxy().getContent(fileName);
        } else if ("2".equalsIgnoreCase(method)) {
            detailContent = getDetailFileFromHttp(fileName);
        }
        logger.info("detail Content:" + detailContent);
        // The tokens are returned in file order, and DetailParse indexes them by position.
        String[] records = StringUtils.split(detailContent, "|");
        return records;
    }

    private static String getDetailFileFromHttp(String fileName) throws EBServiceException {
        String host = RequestContextUtils.getBankParameterValue("ip");
        int port = Integer.parseInt(RequestContextUtils.getBankParameterValue("httpPort"));
        Integer.parseInt(RequestContextUtils.getBankParameterValue("timeout"));
        String filePath = RequestContextUtils.getBankParameterValue("filePath");
        InputStreamReader reader = null;
        try {
            DetailFileReceiveImpl receiver = new DetailFileReceiveImpl();
            String address =
                new StringBuilder().append("http://").append(host).append(":").append(port).append("/banks/")
                    .append("ZSB_DC").append("?path=").append(URLEncoder.encode(filePath, "UTF-8"))
                    .append("&fileName=").append(URLEncoder.encode(fileName, "UTF-8")).toString();
            InputStream is = receiver.doBiz(address);
            // The file content is decoded as GBK, whatever the request charset is.
            reader = new InputStreamReader(is, "GBK");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader bfReader = new BufferedReader(reader);
        try {
            String line = null;
            // readLine strips line terminators, so lines are appended directly and a record that
            // spans lines joins with no break.
            while ((line = bfReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("读取银行返回的应答文件出错%s。", "ResponseFileUtils_1",
                    "ebg-aqap-banks-zsb-dc",new Object[0]),e.getMessage()), e);
        }
        // Removes the final character of the joined text, so the content must be non-empty; with
        // empty content, delete(-1, 0) throws StringIndexOutOfBoundsException.
        sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }
}

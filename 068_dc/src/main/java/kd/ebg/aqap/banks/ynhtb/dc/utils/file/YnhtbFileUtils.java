/*
 * Builds and parses the "|!"-delimited batch payment files exchanged with the bank, and moves them
 * over SFTP. Payments become upload text in packBatchPayUploadFileContent, and uploadFileToSftp
 * writes that text to the configured upload directory. getFileFromSftp reads a result file from
 * the download directory, and parseBatchPayDownloadFileContent turns it into per-record maps keyed
 * by sequence number. Both SFTP methods take their host, port, credentials and paths from the bank
 * parameters of the current EBContext, so they need a context to be set. Text is encoded and
 * decoded with the request charset, and records are separated by CRLF.
 */
package kd.ebg.aqap.banks.ynhtb.dc.utils.file;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.sftp.SftpClientImp;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 报文构建和解析工具类
 */
public class YnhtbFileUtils extends AbstractImpl {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(YnhtbFileUtils.class);
    /**
     * Written literally between fields; parsing must escape it as a regex because "|" is a regex
     * metacharacter.
     */
    String split = "|!";

    /**
     * 批量付款:打包上传文件
     *
     * 文件内容：每条明细一行，换行符\r\n，字段分隔符|!
     * 明细序号|!付款账号|!付款户名|!同异行标志|!收款账号|!收款户名|!收款行联行号|!收款行名称|!币种|!金额|!对私标志|!银行明细流水号|!摘要
     *
     * @param paymentInfos
     * @return
     * @throws EBServiceException
     */
    public String packBatchPayUploadFileContent(List<PaymentInfo> paymentInfos) throws EBServiceException{
        try{
            StringBuilder fileContent = new StringBuilder();
            for (int i = 0; i < paymentInfos.size(); i++){
                PaymentInfo paymentInfo = paymentInfos.get(i);
                // Writes 13 fields joined by 12 separators, ending in CRLF. The bank flags are
                // inverted: "0" means same bank or an individual payee, and "1" means the other
                // case.
                fileContent.append(paymentInfo.getDetailSeqID()).append(split)
                        .append(paymentInfo.getAccNo()).append(split)
                        .append(paymentInfo.getAccName()).append(split)
                        .append(paymentInfo.is2SameBank() ? "0" : "1").append(split)
                        .append(paymentInfo.getIncomeAccNo()).append(split)
                        .append(paymentInfo.getIncomeAccName()).append(split)
                        .append(paymentInfo.getIncomeCnaps()).append(split)
                        .append(paymentInfo.getIncomeBankName()).append(split)
                        .append(paymentInfo.getIsoCurrencyCode()).append(split)
                        .append(paymentInfo.getAmount().toString()).append(split)
                        .append(paymentInfo.is2Individual() ? "0" : "1").append(split)
                        .append(paymentInfo.getBankDetailSeqId()).append(split)
                        .append(paymentInfo.getExplanation()).append("\r\n");
            }

            return fileContent.toString();
        }catch(Exception e){
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 批量付款：解析银商批量付款交易结果
     * @param fileContent
     * @return 以序号为键的交易结果
     * @throws EBServiceException
     */
    public Map<String, Map<String, String>> parseBatchPayDownloadFileContent(String fileContent) throws EBServiceException{
        try{
            // The regex matches CRLF only. Trailing empty strings are dropped, so a final CRLF
            // adds no extra record.
            String[] record = fileContent.split("\\r\\n");
            Map<String, Map<String, String>> results = new HashMap<>(record.length);
            for (int i = 0; i < record.length; i++) {
                String perRecord = record[i];
                logger.info("当前读取到的交易结果记录:{}", perRecord);
                // Limit -1 keeps trailing empty columns, so "a|!b|!" gives ["a", "b", ""]. This
                // keeps an empty status description from shortening the row.
                String[] cols = perRecord.split("\\|\\!", -1);
                Map<String, String> payResult = new HashMap<>();
                // 发送日期，序号， 当前流水号，收款账号，交易金额，交易状态，交易状态描述
                payResult.put("TfrDate", cols[0]);
                // A record with fewer than seven columns, including an empty input, throws
                // ArrayIndexOutOfBoundsException here or below. That exception is then wrapped as
                // a service exception.
                payResult.put("SeqNo", cols[1]);
                payResult.put("TranSeqNo", cols[2]);
                payResult.put("AcctNo", cols[3]);
                payResult.put("Amount", cols[4]);
                payResult.put("TranStatus", cols[5]);
                payResult.put("TranStatusDesc", cols[6]);
                // Keys results by the sequence number column. A repeated sequence number
                // overwrites the earlier record.
                results.put(cols[1], payResult);
            }
            return results;

        }catch(Exception e){
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 上传文件到sftp
     * @param fileName
     * @param fileText
     * @return
     */
    public String uploadFileToSftp(String fileName, String fileText){
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        SftpClientImp sftp = new SftpClientImp(
                parameter.getBankParameter("sftpHost"),
                parameter.getBankParameterAsInt("sftpPort"),
                parameter.getBankParameter("sftpUserName"),
                parameter.getBankParameter("sftpPwd"), 60000);
        try {
            sftp.open();
            // Ensures the upload directory exists before changing into it, so the cd does not fail
            // on first use.
            sftp.mkdirIfDirNotExist(parameter.getBankParameter("sftpUploadPath"));
            sftp.cd(parameter.getBankParameter("sftpUploadPath"));
            // Encodes with the request charset, the same one getFileFromSftp decodes with.
            InputStream in = new ByteArrayInputStream(fileText.getBytes(RequestContextUtils.getCharset()));
            sftp.put(fileName, in);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            try {
                // Runs on success and failure. A close error is only logged, so it cannot replace
                // the original exception.
                sftp.close();
            } catch (Exception e) {
                logger.error("关闭sftp流失败");
            }
        }

        // Returns null on every successful path; callers get no result from the upload.
        return null;
    }

    /**
     * 从sftp下载文件并读取其内容
     * @param fileName
     * @return
     */
    public static String getFileFromSftp(String fileName) {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        SftpClientImp sftp = new SftpClientImp(
                parameter.getBankParameter("sftpHost"),
                parameter.getBankParameterAsInt("sftpPort"),
                parameter.getBankParameter("sftpUserName"),
                parameter.getBankParameter("sftpPwd"),60000);

        StringBuilder sb = new StringBuilder();
        InputStreamReader reader;
        try {
            sftp.open();
            sftp.cd(parameter.getBankParameter("sftpDownloadPath"));
            logger.info("fileName是：" + fileName);
            InputStream is = sftp.get(fileName);
            // The reader is assigned only inside this try. The catch closes the session and
            // rethrows, so the reader is definitely assigned below.
            reader = new InputStreamReader(is, RequestContextUtils.getCharset());
        } catch (Exception e) {
            try {
                sftp.close();
            } catch (Exception ex) {
                logger.error("关闭sftp流失败");
            }
            throw EBExceiptionUtil.serviceException(e);
        }
        BufferedReader bfReader = new BufferedReader(reader);
        try {
            String line;
            // 读到空行或文件末尾即结束
            while (!StringUtils.isEmpty((line = bfReader.readLine()))) {
                sb.append(line).append("\r\n");
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("读取银行返回的应答文件出错。", "YnhtbFileUtils_0", "ebg-aqap-banks-ynhtb-dc", new Object[0]), e);
        }

        try {
            // The session is closed only after reading, because the input stream comes from the
            // open SFTP session.
            sftp.close();
        } catch (Exception e) {
            logger.error("关闭sftp流失败");
        }
        return sb.toString();
    }

}

/*
 * Handles payment acknowledgement files and picks a parser by whether the file name contains ACK1,
 * ACK2 or ACK3. Each parser reads the whole file as UTF-8 lines and splits HEADER lines (ACK1) or
 * DATA lines (ACK2, ACK3) on commas. It then finds the stored payments through OverseaDBHelper and
 * sets a new PaymentState, recording the bank status code and message. ACK1 updates every payment
 * of a batch at once; ACK2 and ACK3 update one payment per line. For accepted payments ACK2 sets
 * SUBMITED and ACK3 sets SUCCESS. isNeedToProcessFile uses the same name tests as processFile.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.handler;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractACKHandler;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;

public class DBSSG_DC_PAY_ACK_Handler extends AbstractACKHandler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DBSSG_DC_PAY_ACK_Handler.class);


    @Override
    protected List<PaymentInfo> processFile(File file) {
        // The tests run in the order ACK1, ACK2, ACK3, so a name containing several markers goes
        // to the first match. A name with none returns this empty list.
        List<PaymentInfo> list = Lists.newArrayList();
        try {
            if (isACK1(file.getName())) {
                list = processFileLevelACK1(file);
            } else if (isACK2(file.getName())) {
                list = processFileLevelACK2(file);
            } else if (isTransactionLevelACK3(file.getName())) {
                list = processTransactionLevelACK3(file);
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, and the empty list is returned. State
            // changes already made on earlier lines of the file are not undone here.
            logger.error(String.format(ResManager.loadKDString("处理付款应答报告[%1$s]出错:%2$s。", "DBSSG_DC_PAY_ACK_Handler_3", "ebg-aqap-banks-dbs-h2h"),
                    file.getName(), e.getMessage()), e);
        }
        return list;
    }

    private List<PaymentInfo> processTransactionLevelACK3(File file) throws IOException {
        List<String> content = readFileContent(file);
        List<PaymentInfo> paymentInfos = Lists.newArrayList();
        for (String line : content) {
            if (line.startsWith("DATA")) {
                // The -1 limit keeps trailing empty fields, so a line ending in an empty message
                // still has an index 12 holding "". A line with fewer than 13 fields throws, which
                // ends the file through processFile's catch.
                String[] split = line.split(",", -1);
                // For DATA,a,b,c,d,S1,e,f,g,h,i,ACCP,OK the payment with bank detail sequence S1
                // is looked up and status ACCP with message OK is recorded.
                String bankDetailSeqId = split[5];
                String status = split[11];
                String msg = split[12];
                PaymentInfo paymentInfo = OverseaDBHelper.getPaymentInfoByBankDetailSeqId(bankDetailSeqId);
                // A line whose sequence ID matches no stored payment is skipped.
                if (paymentInfo != null) {
                    // ACCP or ACWC marks the payment SUCCESS and RJCT marks it FAIL. Any other
                    // status leaves the state as it was, but the payment is still added to the
                    // result.
                    if ((status.equalsIgnoreCase("ACCP") || status.equalsIgnoreCase("ACWC"))) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "DBSSG_DC_PAY_ACK_Handler_0", "ebg-aqap-banks-dbs-h2h"), status, msg);

                    } else if (status.equalsIgnoreCase("RJCT")) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "DBSSG_DC_PAY_ACK_Handler_1", "ebg-aqap-banks-dbs-h2h"), status, msg);

                    }
                    paymentInfos.add(paymentInfo);
                }
            }
        }
        return paymentInfos;
    }


    private List<PaymentInfo> processFileLevelACK2(File file) throws IOException {
        List<String> content = readFileContent(file);
        List<PaymentInfo> paymentInfos = Lists.newArrayList();
        for (String line : content) {
            if (line.startsWith("DATA")) {
                String[] split = line.split(",", -1);
                String bankDetailSeqId = split[5];
                String status = split[11];
                String msg = split[12];
                PaymentInfo paymentInfo = OverseaDBHelper.getPaymentInfoByBankDetailSeqId(bankDetailSeqId);
                if (paymentInfo != null) {
                    // Unlike ACK3, ACCP or ACWC only moves the payment to SUBMITED here; RJCT
                    // still marks it FAIL.
                    if ((status.equalsIgnoreCase("ACCP") || status.equalsIgnoreCase("ACWC"))) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "DBSSG_DC_PAY_ACK_Handler_2", "ebg-aqap-banks-dbs-h2h"), status, msg);
                    } else if (status.equalsIgnoreCase("RJCT")) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "DBSSG_DC_PAY_ACK_Handler_1", "ebg-aqap-banks-dbs-h2h"), status, msg);
                    }
                    paymentInfos.add(paymentInfo);
                }
            }
        }
        return paymentInfos;

    }

    private List<PaymentInfo> processFileLevelACK1(File file) throws IOException {
        List<String> content = readFileContent(file);
        List<PaymentInfo> paymentInfos = Lists.newArrayList();
        for (String line : content) {
            // Only HEADER lines are read: field 4 is the bank batch ID, field 9 the group status
            // and field 10 the message.
            if (line.startsWith("HEADER")) {
                String[] split = line.split(",", -1);
                String bankBatchSeqId = split[4];
                String groupStatus = split[9];
                String msg = split[10];
                // The result list is replaced on every HEADER line. With several headers, only the
                // last batch's payments are returned, even though earlier batches were updated.
                paymentInfos = OverseaDBHelper.getPaymentInfoByBatchId(bankBatchSeqId);
                if (CollectionUtil.isNotEmpty(paymentInfos)) {
                    // ACTC marks the whole batch SUBMITED and RJCT marks it FAIL. Any other group
                    // status returns the batch unchanged.
                    if ((groupStatus.equalsIgnoreCase("ACTC"))) {
                        EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "DBSSG_DC_PAY_ACK_Handler_2", "ebg-aqap-banks-dbs-h2h"), groupStatus, msg);
                    } else if ((groupStatus.equalsIgnoreCase("RJCT"))) {
                        EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "DBSSG_DC_PAY_ACK_Handler_1", "ebg-aqap-banks-dbs-h2h"), groupStatus, msg);
                    }
                }
            }
        }
        return paymentInfos;
    }

    private List<String> readFileContent(File file) throws IOException {
        List<String> content = Lists.newArrayList();
        // Try-with-resources closes both readers even when reading fails. The whole file is held
        // in memory as a list of lines.
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
             BufferedReader reader = new BufferedReader(inputStreamReader);) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                content.add(line);
            }
        } catch (Exception e) {
            // The failure is logged with the file name and rethrown, so processFile's catch logs
            // it a second time and returns an empty list.
            logger.error("读取文件" + file.getName() + "发生异常:", e);
            throw e;
        }
        return content;
    }

    @Override
    public void initContext(EBContext ebContext) {
        // The given context is stored in the inherited context field; nothing in this class reads
        // it.
        this.context = ebContext;
    }

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        // The match is a case-sensitive substring test, so a name such as pay_ack1.csv is not
        // selected.
        return isACK1(fileName) || isACK2(fileName) || isTransactionLevelACK3(fileName);
    }

    private boolean isACK1(String fileName) {
        return fileName.contains("ACK1");
    }

    private boolean isACK2(String fileName) {
        return fileName.contains("ACK2");
    }

    private boolean isTransactionLevelACK3(String fileName) {
        return fileName.contains("ACK3");
    }
}

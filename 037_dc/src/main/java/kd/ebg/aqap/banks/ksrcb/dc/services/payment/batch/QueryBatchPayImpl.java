/*
 * Queries the outcome of a bank batch payment in two rounds. pack builds a 200112 request covering
 * the first payment's submit day. parse reads the reply and uses parseMFS to split its
 * pipe-delimited records into a grid. It then finds the row whose second field equals the batch's
 * bank batch id and takes that row's first field as a serial number. That serial drives a 200202
 * detail request, and parse200202 maps each returned row's status code onto the matching payment's
 * state.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.payment.batch;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.utils.QueryPayDownLoadFrontProxy;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryBatchPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QueryBatchPayImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "200112";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public int getBatchSize() {
        // Reported to the framework as this query's batch size of 200.
        return 200;
    }

    /**
     * 查询交易日的所有请求
     */
    @Override
    public String pack(BankPayRequest request) {
        String tr_code = "200112";
        Element ap = TPacker.createCommonHead(tr_code, Sequence.genSequence());
        Element body = ap.getChild("body");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment's submit time is read, formatted as eight digits (yyyyMMdd); an
        // empty payment list throws IndexOutOfBoundsException here.
        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Start and end carry the same value, so the summary query covers exactly one day.
        JDomUtils.addChild(body, "start_date", date);
        JDomUtils.addChild(body, "end_date", date);
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element ap = JDomUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element head = ap.getChild("head");
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // Any code other than "0_0000" marks every payment UNKNOWN with the bank's code and
        // message, and returns without reading the body.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    "",
                    bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage());
            return new EBBankPayResponse(request.getPaymentInfos());
        }
        Element body = ap.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // A missing count stays -1 and is rejected below; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        // A zero or missing record count ends the query with a service exception instead of
        // changing any payment state.
        if (recordNum <= 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次查询返回记录为空。", "QueryBatchPayImpl_0", "ebg-aqap-banks-ksrcb-dc", new Object[0]));
        }

        // The file flag is read from the head, not the body; "1" means the records sit in a file
        // named by the body's file_name, and any other value, including absent, means they are
        // inline.
        String file_flag = head.getChildTextTrim("file_flag");
        String serial_record = "";
        if ("1".equals(file_flag)) {
            log.info("本次批量转账结果查询返回'文件'");
            String file_name = body.getChildTextTrim("file_name");
            try {
                // A download failure is logged and rethrown as a service exception, so no payment
                // state is changed.
                serial_record = new QueryPayDownLoadFrontProxy().doBiz(file_name);
            } catch (Exception e) {
                log.error("从金蝶代理程序获取批量转账结果查询文件发生异常", e);
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("[批量转账结果查询]获取文件失败。", "QueryBatchPayImpl_1", "ebg-aqap-banks-ksrcb-dc", new Object[0]), e);
            }
        } else {
            serial_record = body.getChildTextTrim("serial_record");
        }
        // Column 0 of each row is the bank serial number and column 1 is the batch number.
        String[][] mfs = parseMFS(serial_record, recordNum, fieldNum);

        String serial_no = "";
        // The first row whose batch number equals the first payment's bank batch id wins; later
        // duplicates are ignored.
        for (int i = 0; i < mfs.length; i++) {
            String[] r = mfs[i];
            String batchNo = r[1];
            if(paymentInfos.get(0).getBankBatchSeqId().equals(batchNo)){
                serial_no = r[0];
                break;
            }
        }

        // With no matching row, every payment becomes UNKNOWN with a message naming the batch id,
        // while keeping the summary reply's success code and message.
        if (StringUtils.isEmpty(serial_no)){
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    String.format(
                            ResManager.loadKDString("根据批次号:%s在银行响应报文中未找到对应的银行流水号", "QueryBatchPayImpl_9", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                    paymentInfos.get(0).getBankBatchSeqId()),
                    bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage());
            return new EBBankPayResponse(request.getPaymentInfos());
        }

        // In unit tests this returns an empty response before the detail request is sent.
        if (EBContext.getContext().isUnitTest()) {
            return new EBBankPayResponse();
        }

        // 200202  批量转账结果明细查询
        String requestStr = this.pack200202(paymentInfos, serial_no);
        // The raw reply goes through the same TCommon.parseRecvMsg step that recv applies.
        String response = TCommon.parseRecvMsg(BatchQueryHelper.sendAndReceive(requestStr));

        return this.parse200202(paymentInfos, response);
    }

    /**
     * 批量转账结果明细查询
     */
    public EBBankPayResponse parse200202(List<PaymentInfo> paymentInfos, String response) {
        // This reply is decoded with the request-context charset, while parse uses the EBContext
        // charset name.
        Element ap = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = ap.getChild("head");
        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // As in parse, a non-"0_0000" reply marks all payments UNKNOWN and skips the body.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    "",
                    bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = ap.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        if (recordNum <= 0) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("本次查询返回记录为空。", "QueryBatchPayImpl_0", "ebg-aqap-banks-ksrcb-dc", new Object[0]));
        }

        String file_flag = head.getChildTextTrim("file_flag");
        String serial_record = "";
        // The same inline-or-file choice as in parse, driven by the head's file_flag.
        if ("1".equals(file_flag)) {
            log.info("本次批量转账结果明细查询返回'文件'");
            String file_name = body.getChildTextTrim("file_name");
            try {
                serial_record = new QueryPayDownLoadFrontProxy().doBiz(file_name);
            } catch (Exception e) {
                log.error("从金蝶代理程序获取批量转账结果明细查询文件发生异常", e);
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("[批量转账结果明细查询]获取文件失败。", "QueryBatchPayImpl_4", "ebg-aqap-banks-ksrcb-dc", new Object[0]), e);
            }
        } else {
            serial_record = body.getChildTextTrim("serial_record");
        }

        String[][] mfs = parseMFS(serial_record, recordNum, fieldNum);

        // 交易状态: 9 成功; 1、6、7 失败; 0、2、3、4、5、A、C、D、E 处理中; 其余未知
        for (int i = 0; i < mfs.length; i++) {
            // Fields are read by fixed position, so each row needs at least 27 fields (fieldNum of
            // 27 or more) for indexes 4, 25 and 26.
            String[] r = mfs[i];
            //企业客户端流水号
            String cert_no = r[4];
            //交易状态
            String stat = r[25];
            //错误信息
            String error_info = r[26];
            // Rows whose client serial matches no payment are skipped, and payments with no
            // matching row keep whatever state they had.
            PaymentInfo paymentInfo = this.findPaymentInfo(paymentInfos, cert_no);
            if (paymentInfo == null) {
                continue;
            }
            // On success the bank code is the status character itself, and the fixed success text
            // fills both the description and the bank message.
            if ("9".equals(stat)) {
                EBGBusinessUtils.setPaymentState(paymentInfo,
                        PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "QueryBatchPayImpl_5", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                        stat,
                        ResManager.loadKDString("交易成功", "QueryBatchPayImpl_5", "ebg-aqap-banks-ksrcb-dc", new Object[0]));
            } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
                // Failure and in-progress states pass the bank's error_info through as the bank
                // message.
                EBGBusinessUtils.setPaymentState(paymentInfo,
                        PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "QueryBatchPayImpl_6", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                        stat,
                        error_info);
            } else if ("0".equals(stat) || "2".equals(stat) || "3".equals(stat) || "4".equals(stat) || "5".equals(stat) ||
                    "A".equals(stat) || "C".equals(stat) || "D".equals(stat) || "E".equals(stat)) {
                EBGBusinessUtils.setPaymentState(paymentInfo,
                        PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "QueryBatchPayImpl_7", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                        stat,
                        error_info);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo,
                        PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "QueryBatchPayImpl_8", "ebg-aqap-banks-ksrcb-dc", new Object[0]),
                        stat,
                        error_info);
            }
        }
        // The same list is returned, with each matched PaymentInfo updated in place.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Linear scan comparing each payment's bank detail sequence id with the row's client serial;
     * the first equal entry is returned, and an empty list yields null.
     */
    private PaymentInfo findPaymentInfo(List<PaymentInfo> paymentInfos, String cert_no) {
        if (CollectionUtil.isEmpty(paymentInfos)) {
            return null;
        }
        for (PaymentInfo paymentInfo : paymentInfos) {
            if (StringUtils.equals(paymentInfo.getBankDetailSeqId(), cert_no)) {
                return paymentInfo;
            }
        }
        return null;
    }

    /**
     * 批量转账结果明细查询
     */
    public String pack200202(List<PaymentInfo> paymentInfos, String serial_no) {
        // The trade date and batch number both come from the first payment, matching the values
        // used in the summary query.
        String tr_code = "200202";
        Element ap = TPacker.createCommonHead(tr_code, Sequence.genSequence());
        Element body = ap.getChild("body");

        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", date);
        // serial_no is the value taken from column 0 of the matching 200112 row.
        JDomUtils.addChild(body, "serial_no", serial_no);

        String bankBatchSeqId = paymentInfos.get(0).getBankBatchSeqId();
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);

        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    /**
     * Splits the text on "|" and lays the tokens out row by row; for example, recordNum 2 and
     * fieldNum 3 need at least 6 tokens, and row 1, field 2 is token 1*3+2=5.
     */
    private String[][] parseMFS(String content, int recordNum, int fieldNum) {
        String[] allRecord = StringUtils.split(content, "|");
        int available = allRecord == null ? 0 : allRecord.length;
        // The product is computed as a long so that large counts cannot overflow int and slip past
        // the check; a null split result counts as zero tokens and is rejected.
        if (recordNum <= 0 || fieldNum <= 0 || (long) recordNum * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("银行返回的记录数或字段数与明细内容不符。", "QueryBatchPayImpl_10", "ebg-aqap-banks-ksrcb-dc", new Object[0]));
        }
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Tokens beyond recordNum*fieldNum are ignored.
                r2[i][j] = allRecord[i * fieldNum + j];
            }
        }
        return r2;
    }

    @Override
    public String recv(InputStream inputStream) {
        // Every response the framework receives for this query goes through TCommon.parseRecvMsg
        // before parse sees it.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }
}

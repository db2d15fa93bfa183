/*
 * Queries the bank (200201) for per-item results of a salary-payment batch and writes them onto
 * the batch's PaymentInfo list. pack sends the first item's package id, the serial number kept in
 * its "SRBSerialNo" system field and its submit date. parse checks the head and reads
 * pipe-separated rows either inline or from a downloaded file. It splits them into a positional
 * string grid, matches each row to a payment by batch number, payee account, payee name and
 * amount, and sets that payment's status through ParserUtil. ParserUtil.preBatchSameItemCheck runs
 * before the matching and PayStatusMatchUtil.backBatchSameItemHandler runs after it.
 */
package kd.ebg.aqap.banks.srb.cmp.services.payment.salary;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Common;
import kd.ebg.aqap.banks.srb.cmp.services.utils.FileUtil;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Packer;
import kd.ebg.aqap.banks.srb.cmp.services.utils.ParserUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 工资代发交易明细查询-200201
 */
public class QrySalaryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QrySalaryPaymentImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first item is read, because the batch is identified as a whole by its package
        // id, serial number and submit date.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String tr_code = "200201";
        String req_no = Sequence.genSequence();
        Element ap = Packer.createCommonHead(tr_code, req_no, "0");
        Element body = ap.getChild("body");
        String serialNo = PaymentInfoSysFiled.get(paymentInfo, "SRBSerialNo");
        LocalDateTime submitSuccessTime = paymentInfo.getSubmitSuccessTime();
        // A missing serial number or submit time throws a pay-unknown exception before any message
        // is built.
        if (StringUtils.isEmpty(serialNo)) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("流水号serial_no为空。", "QrySalaryPaymentImpl_7", "ebg-aqap-banks-srb-cmp", new Object[0]));
        }
        if(null == submitSuccessTime){
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("交易日期tr_acdt为空。", "QrySalaryPaymentImpl_8", "ebg-aqap-banks-srb-cmp", new Object[0]));
        }
        //代发批次号
        JDomUtils.addChild(body, "batch_no", paymentInfo.getPackageId());
        //流水号
        JDomUtils.addChild(body, "serial_no", serialNo);
        //交易日期
        String d = submitSuccessTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", d);

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        log.info("---代发工资结果明细查询---");
        log.info("---需要查询的单据信息：" + paymentInfos.toString());
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        List<PaymentInfo> paymentInfos = ParserUtil.preBatchSameItemCheck(bankPayRequest);
        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(s, encoding);
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);
        // A non-success code does not throw: every item is marked UNKNOWN with the bank's code and
        // message and returned.
        if (!"0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QrySalaryPaymentImpl_0", "ebg-aqap-banks-srb-cmp", new Object[0]),
                response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = ap.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // -1 marks an absent count, so a missing record_num falls into the UNKNOWN branch below
        // instead of failing to parse.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        //返回记录条数为空或不大于0的，状态=UNKNOWN
        if (recordNum <= 0) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易结果未知，银行返回记录条数=%s。", "QrySalaryPaymentImpl_6", "ebg-aqap-banks-srb-cmp", new Object[0]), record_num), "", "");
            return new EBBankPayResponse(paymentInfos);
        }
        String file_flag = head.getChildTextTrim("file_flag");
        String content;
        if ("1".equals(file_flag)) {
            log.info("###本次[代发工资结果明细查询]返回'文件'");
            //下载文件
            String file_name = body.getChildTextTrim("file_name");
            try {
                FileUtil fileUtil = new FileUtil();
                content = fileUtil.downloadFile(file_name);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("###[代发工资结果明细查询]获取文件失败", "QrySalaryPaymentImpl_2", "ebg-aqap-banks-srb-cmp", new Object[0]), e);
            }
        } else {
            log.info("###本次[代发工资结果明细查询]返回'报文'");
            content = body.getChildTextTrim("serial_record");
        }
        log.info("###本次[代发工资结果明细查询]的具体内容：" + content);

        // Columns are read by position, not by the header names: 1 account, 3 name, 5 amount, 9
        // status, 10 error text, 11 batch number. Each row therefore needs at least twelve fields.
        String[][] rs = parseRecord(content, recordNum, fieldNum);
        for (int i = 0; i < rs.length; i++) {
            log.info(String.valueOf(Arrays.asList(rs[i])));
            String ACNO = rs[i][1];
            String ACNAME = rs[i][3];
            String AMT = rs[i][5];
            String STAT = rs[i][9];
            String ERR_MSG = rs[i][10];
            String BATCH_NO = rs[i][11];

            // A row with no matching payment is only logged; no status is set from it.
            PaymentInfo payInfo = findPaymentInfo(paymentInfos, BATCH_NO, ACNO, ACNAME, AMT);
            if (null == payInfo) {
                log.info("银行返回第{}条数据未被匹配", i);
            } else {
                ParserUtil.handlePayStatus(payInfo, STAT, ERR_MSG);
            }
        }

        ParserUtil.processingBankItemDataHandler(rs);

        PayStatusMatchUtil.backBatchSameItemHandler(paymentInfos, false, false);

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * The batch number is compared with the first item's package id on every iteration, so a
     * mismatch means no row matches at all. Account and name must be equal exactly. Amounts are
     * compared with compareTo, so "100.0" matches 100.00. The first payment that fits wins, so two
     * items with the same account, name and amount both resolve to the earlier one. An empty
     * amount never matches, and non-numeric amount text throws NumberFormatException.
     */
    public PaymentInfo findPaymentInfo(List<PaymentInfo> infos, String BATCH_NO, String ACNO, String ACNAME, String AMT) {
        String packageId = infos.get(0).getPackageId();
        for (PaymentInfo pay : infos) {
            if (packageId.equals(BATCH_NO)
                    && pay.getIncomeAccNo().equals(ACNO)
                    && pay.getIncomeAccName().equals(ACNAME)
                    && StringUtils.isNotEmpty(AMT)) {
                BigDecimal amount = new BigDecimal(AMT);
                //从银行返回的金额，不是分为单位，而是普通金额，因此不用除以100
                if (amount.compareTo(pay.getAmount()) == 0) {
                    return pay;
                }
            }
        }
        return null;
    }


    /**
     * 解析文件/报文内容
     *
     * @param serial_record 文件/报文内容
     * @param recordNum     记录条数
     * @param fieldNum      字段数
     * @return 按记录、字段排列的二维数组
     */
    public String[][] parseRecord(String serial_record, int recordNum, int fieldNum) {
        // Token layout is a header row of fieldNum names followed by the records: with fieldNum 12
        // and recordNum 2, tokens 0-11 are skipped, 12-23 fill row 0 and 24-35 fill row 1.
        String[] allrecord = StringUtils.split(serial_record, "|");
        log.info("###[代发工资结果明细查询] fieldNum =" + fieldNum + ", recordNum =" + recordNum + ", allrecord.length =" + allrecord.length);
        // If field_num was absent, fieldNum is still -1 here and creating the array throws
        // NegativeArraySizeException.
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Row i starts after the header, at token (i+1)*fieldNum; too few tokens make this
                // access throw.
                r2[i][j] = allrecord[(i + 1) * fieldNum + j];
            }
        }
        return r2;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Must match the tr_code written in pack.
        return "200201";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {
        // The framework's raw read is passed through Common.parseRecvMsg so that parse gets the
        // XML message it expects.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}

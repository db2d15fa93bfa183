/*
 * Sends a batch of salary payments to the bank as trade 300002 and reads back whether the bank
 * accepted it. pack writes the payee rows into a pipe-separated text file and builds an XML
 * request whose header and payer fields come from the first payment. It uploads that file under
 * the package id plus ".txt", and the XML names the same file in file_name. parse reads the reply
 * header, stores any bank serial number on every payment and sets all payments to one shared
 * state. Final results are left to the query class named by defaultQueryClass.
 */
package kd.ebg.aqap.banks.srb.cmp.services.payment.salary;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Common;
import kd.ebg.aqap.banks.srb.cmp.services.utils.FileUtil;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryPaymentImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPaymentImpl.class);

    /**
     * Reports 500 as the most payments this trade takes in one batch.
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QrySalaryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        //构造数据集合
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // 文件内容
        StringBuilder sb = new StringBuilder("acno|cur_code|acname|cardflag|amt|postscript|");

        // Sums the unrounded amounts, so the total is the exact sum of the payments rather than of
        // the truncated file values.
        BigDecimal totalAmt = new BigDecimal("0.00");
        // Writes one file row per payment; paymentInfos must not be empty, since the header and
        // body below read element 0.
        for (int i = 0; i < paymentInfos.size(); i++) {
            BigDecimal amt = paymentInfos.get(i).getAmount();
            totalAmt = totalAmt.add(amt);

            // The CRLF goes before each row, so the column header is the first line and the file
            // has no trailing line break.
            sb.append("\r\n");
            sb.append(paymentInfos.get(i).getIncomeAccNo()).append("|");
            sb.append(paymentInfos.get(i).getCurrency()).append("|");
            sb.append(paymentInfos.get(i).getIncomeAccName()).append("|");
            // Leaves the cardflag column empty, so each row still has six fields, matching
            // field_num.
            sb.append("|");
            // Truncates to two decimals instead of rounding, for example 1234.567 becomes
            // "1234.56" and 10 becomes "10.00".
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
            sb.append(amount).append("|");
            sb.append(paymentInfos.get(i).getExplanation()).append("|");
        }
        /*
         * 2.构造报文数据
         * 2.1 构造报文头
         */
        String tr_code = "300002";
        // The batch uses the first payment's package id, which is also sent as batch_no and used
        // in the file name, so every payment in the request is expected to share it.
        Element ap = Packer.createCommonHead(tr_code, paymentInfos.get(0).getPackageId(),"1");

        /*
         * 2.2 构造报文体
         */
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());
        JDomUtils.addChild(body, "pay_accaddr", "");
        JDomUtils.addChild(body, "as_flag", "0");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "vir_acno", "");
        JDomUtils.addChild(body, "vir_acname", "");
        JDomUtils.addChild(body, "supply_item", "0001");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());
        // count and record_num are both the number of payments, which equals the number of data
        // rows in the file.
        JDomUtils.addChild(body, "count", ""+paymentInfos.size());
        JDomUtils.addChild(body, "amt", totalAmt.toPlainString());
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation());
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation());
        JDomUtils.addChild(body, "qry_auth", "");
        String fileName = paymentInfos.get(0).getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName);
        // Six matches the six columns in the file header line.
        JDomUtils.addChild(body, "field_num", "6");
        JDomUtils.addChild(body, "record_num", paymentInfos.size()+"");

        // 请求报文
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        log.info("---代发文件内容:" + sb.toString());

        // 上传代发文件
        try{
            // The file is uploaded before the request message is returned, so a failed upload
            // stops the batch from being sent and is rethrown as a service exception with the
            // cause attached.
            FileUtil fileUtil = new FileUtil();
            fileUtil.uploadFile(fileName, sb.toString());
        }catch (Exception e){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("###[代发工资]上传文件失败",
                    "SalaryPaymentImpl_0", "ebg-aqap-banks-srb-cmp",
                    new Object[0]), e);
        }
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        // The reply is decoded with the same request charset used to encode the message in pack.
        Element ap = JDomUtils.string2Root(responseMsg, encoding);
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);
        String serialNo = "";
        // A missing or unreadable serial_no is only logged, and the state is still set below.
        try{
            serialNo = head.getChildTextTrim("serial_no");
        }catch(Exception e){
            log.info("获取serial_no异常"+e);
        }
        // The serial number is written to every payment in the batch, because the reply carries
        // one serial for the whole batch.
        if (!StringUtils.isEmpty(serialNo)) {
            PaymentInfoSysFiled.set(paymentInfos, "SRBSerialNo", serialNo);
        }
        // Only code "0_0000" marks the batch as submitted; any other code, including a rejection,
        // sets UNKNOWN instead of FAIL, so every item still goes through the query path.
        if ("0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "SalaryPaymentImpl_1",
                            "ebg-aqap-banks-srb-cmp",
                            new Object[0]), response.getResponseCode(),
                    response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "SalaryPaymentImpl_2",
                            "ebg-aqap-banks-srb-cmp",
                            new Object[0]), response.getResponseCode(),
                    response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资 (300002交易)。", "SalaryPaymentImpl_3",
                "ebg-aqap-banks-srb-cmp", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Selects this implementation for payments whose sub-business type is "pay_for_salary",
        // ignoring case.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String recv(InputStream inputStream) {
        // Reads the raw reply through the parent class, then passes it through the bank-specific
        // Common.parseRecvMsg before parse sees it.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}

/*
 * Queries the per-payment results of a batch sent by BatchPayImpl, under business code 200202.
 * pack builds the query from the package ID, the bank serial number saved at submission, the
 * corporate number and a transaction date, and it refuses to run when the serial number is empty.
 * parse requires response code 0 and a non-zero record count. It then reads pipe-separated detail
 * data from a downloaded file or from the message itself, depending on file_flag. Each record is
 * matched to a payment through its certificate number, which equals the payment's detail sequence
 * ID, and its status code sets the payment's new state.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment.batch;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.service.QueryPayProxyDownload;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BatchQueryPayImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        //批量查询支付设置content-type
        factory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * This is the same 500-payment limit that BatchPayImpl uses.
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "200202";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账结果明细查询", "BatchQueryPayImpl_0", "ebg-aqap-banks-bod-cmp");
    }


    /**
     * 读取银行响应并解析出报文内容
     */
    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String pack(BankPayRequest request) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Unlike the submission, this head uses the request sequence ID instead of the package ID.
        Element root = Packer.createHead(getBizCode(), request.getHeader().getRequestSeqID());
        Element body = JDomUtils.addChild(root, "body");
        // batch_no repeats the package ID that was sent as batch_no at submission.
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());
        String serial_no = paymentInfos.get(0).getBankRefID();
        // The query cannot be made without the serial number saved at submission. In that case
        // every payment is set to UNKNOWN with this message, and a service exception ends the call
        // before anything is sent.
        if (StringUtils.isEmpty(serial_no)) {
            String errorMsg = ResManager.loadKDString("serial_no返回为空，可能是提交付款时出现异常，请和银行确认后再手工修改付款状态。", "BatchQueryPayImpl_12", "ebg-aqap-banks-bod-cmp");
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), "", errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        JDomUtils.addChild(body, "serial_no", serial_no);
        // The corporate number comes from the CORP_NO bank parameter.
        JDomUtils.addChild(body, "cms_corp_no", RequestContextUtils.getBankParameterValue("CORP_NO"));

        // 配置了testServerDate时以其作为查询日期，否则取提交成功日期
        String testServerDate = RequestContextUtils.getBankParameterValue("testServerDate");
        // Only the first payment's submit success time is used, formatted as yyyyMMdd.
        JDomUtils.addChild(body, "tr_acdt", StringUtils.isEmpty(testServerDate) ? paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")) : testServerDate);
        String encoding = RequestContextUtils.getCharset();
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return Packer.buildCommonMsg(xmlMessage);
    }


    /**
     * 解析批量转账结果明细，明细以“|”分隔，按凭证号匹配付款记录
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        // file_flag :1是文件，0是拼串
        //判断交易结果状态码，非0，抛出异常
        if (!"0".equals(rsp.getResponseCode())) {
            String errMsg = String.format(ResManager.loadKDString("交易未确认，银行返回的交易状态码为：%1$s，银行返回的信息为：%2$s。", "BatchQueryPayImpl_10", "ebg-aqap-banks-bod-cmp"), rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errMsg);
        }

        Element head = root.getChild("head");
        // file_flag is read from head, while the counts and the record data are in body.
        String file_flag = head.getChildTextTrim("file_flag");
        log.info("返回file_flag:为" + file_flag);

        Element body = root.getChild("body");
        // Both counts stay as text until Integer.parseInt below, so a non-numeric value throws
        // NumberFormatException; a record_num of 0 is caught before that.
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");

        //记录数为0时无法确定交易状态
        if ("0".equals(record_num)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易结果未知，银行返回的交易记录数为0，无法确定交易状态。", "BatchQueryPayImpl_4", "ebg-aqap-banks-bod-cmp"));
        }
        String data;
        // With file_flag 1 the details are downloaded by file_name, and with 0 they arrive inline
        // in serial_record. Any other value ends with a service exception.
        if ("1".equals(file_flag)) {
            String file_name = body.getChildTextTrim("file_name");
            QueryPayProxyDownload proxyDownload = new QueryPayProxyDownload();
            data = proxyDownload.doBiz(file_name);
        } else if ("0".equals(file_flag)) {
            data = body.getChildTextTrim("serial_record");
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易结果未知,银行返回file_flag字段不正确，无法获取付款数据.", "BatchQueryPayImpl_5", "ebg-aqap-banks-bod-cmp"));
        }
        //解析返回的明细数据
        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);
        String[] splits = StringUtils.split(data, "|");
        Map<String, PaymentInfo> paymentInfoMap = getPaymentInfoMap(paymentInfos);
        // Record i starts at index fieldNum*i, so the block from 0 to fieldNum-1 is never read as
        // a record. Within a record, offset 4 is the certificate number, 25 the status and 28 the
        // error message. With fieldNum 30, record 1 reads indexes 34, 55 and 58, and record 2
        // reads 64, 85 and 88. Too few fields cause ArrayIndexOutOfBoundsException.
        for (int i = 1; i <= recordNum; i++) {
            String STAT = splits[fieldNum * i + 25];
            String ERR_MSG = splits[fieldNum * i + 28];
            String CERT_NO = splits[fieldNum * i + 4];
            // A record whose certificate number matches no payment is logged and skipped. A
            // payment that has no record keeps its earlier state.
            PaymentInfo payInfo = paymentInfoMap.getOrDefault(CERT_NO, null);
            if (payInfo == null) {
                log.info("第" + i + "条付款数据未匹配到付款记录，凭证号：" + CERT_NO);
                continue;
            }
            // Status 6 sets FAIL and status 9 sets SUCCESS with a fixed success message instead of
            // ERR_MSG. Status 3 keeps the payment SUBMITED as still processing, and any other
            // status sets UNKNOWN.
            if ("6".equals(STAT)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "BatchQueryPayImpl_6", "ebg-aqap-banks-bod-cmp"), STAT, ERR_MSG);
            } else if ("9".equals(STAT)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "BatchQueryPayImpl_7", "ebg-aqap-banks-bod-cmp"), STAT, ResManager.loadKDString("交易成功", "BatchQueryPayImpl_7", "ebg-aqap-banks-bod-cmp"));
            } else if ("3".equals(STAT)) {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "BatchQueryPayImpl_8", "ebg-aqap-banks-bod-cmp"), STAT, ERR_MSG);
            } else {
                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "BatchQueryPayImpl_9", "ebg-aqap-banks-bod-cmp"), STAT, ERR_MSG);
            }
        }
        // The whole input list is returned. The map holds the same objects, so the updates above
        // show in it.
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Keys are detail sequence IDs, the values BatchPayImpl wrote into cert_no. When two payments
     * share an ID, putIfAbsent keeps the first, so the later one is never updated.
     */
    private Map<String, PaymentInfo> getPaymentInfoMap(List<PaymentInfo> paymentInfoList) {
        Map<String, PaymentInfo> map = new HashMap<>(16);
        for (PaymentInfo paymentInfo : paymentInfoList) {
            map.putIfAbsent(paymentInfo.getBankDetailSeqID(), paymentInfo);
        }
        return map;
    }
}

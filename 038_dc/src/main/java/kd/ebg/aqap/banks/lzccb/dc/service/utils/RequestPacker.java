/*
 * Builds the XML request messages for the bank's balance, detail, batch payment and payment status
 * services. Each body method produces a body element, getHeadPackerData produces the matching
 * head, and getRequest then wraps both under an ap root, serialises the result in the context
 * charset and passes the text through CommonUtil.createCommonMsg. Callers must therefore build the
 * head and body first and call getRequest last. For a batch payment, the body only summarises the
 * batch: the per-payment rows are written as pipe-separated text and uploaded as a file before the
 * body is returned. A non-empty testEnvTime bank parameter replaces the query dates in the detail
 * and status bodies.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import kd.ebg.aqap.banks.lzccb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.lzccb.dc.service.proxy.FileUpload;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class RequestPacker {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(RequestPacker.class);

    /**
     * The trade date and time are both formatted from one Date instance, so they describe the same
     * moment. Fields the caller does not supply are sent as empty elements, channel is fixed to 5,
     * and fileFlag is passed through unchanged.
     */
    public static Element getHeadPackerData(String serviceId, String fileFlag, String requestNo)throws EBServiceException {

        Element head = new Element("head");
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMdd");
        String time = DateTimeUtils.format(now, "HHmmss");

        JDomUtils.addChild(head,"tr_code",serviceId);
        JDomUtils.addChild(head,"cms_corp_no","");
        JDomUtils.addChild(head,"user_no","");
        JDomUtils.addChild(head,"org_code","");
        JDomUtils.addChild(head,"serial_no","");
        JDomUtils.addChild(head,"req_no",requestNo);
        JDomUtils.addChild(head,"tr_acdt",date);// 交易日期
        JDomUtils.addChild(head,"tr_time",time);//交易时间
        JDomUtils.addChild(head,"channel","5");
        JDomUtils.addChild(head,"sign","");
        JDomUtils.addChild(head,"file_flag",fileFlag);
        JDomUtils.addChild(head,"reserved","");
        return head;
    }

    /**
     * 余额查询
     */
    public static Element getBalanceRequestBody(BankBalanceRequest balanceRequest) throws EBServiceException {

        Element body = new Element("body");
        JDomUtils.addChild(body, "acno", balanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", balanceRequest.getBankCurrency());
        return body;
    }
    /**
     * 明细查询
     */
    public static Element getDetailRequestBody(BankDetailRequest balanceRequest) throws EBServiceException {
        Element body = new Element("body");
        JDomUtils.addChild(body, "acno", balanceRequest.getAcnt().getAccNo());// String 40 账/卡号 M
        JDomUtils.addChild(body, "cur_code", balanceRequest.getBankCurrency());// String 3 币种 M

        // When testEnvTime is set, it becomes both the start and the end date, so the query covers
        // that single day whatever range the request asked for. Otherwise the request's own start
        // and end dates are formatted.
        String testDate = RequestContextUtils.getParameter().getBankParameter("testEnvTime");

        String startDate = StringUtils.isEmpty(testDate) ? LocalDateUtil.formatDate(balanceRequest.getStartDate()) : testDate;// Number 8 开始日期，格式为 yyyyMMdd M
        String endDate = StringUtils.isEmpty(testDate) ? LocalDateUtil.formatDate(balanceRequest.getEndDate()) : testDate;// Number 8 结束日期，格式为 yyyyMMdd M

        JDomUtils.addChild(body, "start_date", startDate);
        JDomUtils.addChild(body, "end_date", endDate);
        return body;
    }
    /**
     * 批量付款交易申请，付款明细以文件形式上传
     */
    public static Element getPayRequestBody(PaymentInfo[] paymentInfo) throws EBServiceException {
        Element body = new Element("body");
        // body里面报文字段
        String bankBatchSeqId = paymentInfo[0].getBankBatchSeqId();
        // Every batch-level field is read from the first payment, so the array must be non-empty,
        // and its first entry supplies the batch id, paying account, currency, name, address and
        // purpose for the whole batch. The count is simply the array length.
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);// String 32 付款申请批次号 M
        JDomUtils.addChild(body, "pay_acno", paymentInfo[0].getAccNo());// String 40 付款账号 M
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo[0].getCurrency());// String 3 币种 M
        JDomUtils.addChild(body, "pay_acname", paymentInfo[0].getAccName());// String 120 付款户名 M
        JDomUtils.addChild(body, "pay_accaddr", paymentInfo[0].getBankAddress());// String 256 付款账号地址 M
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfo.length));// String 40 笔数 M
        JDomUtils.addChild(body, "purpose", paymentInfo[0].getExplanation());// String 256 用途 M
        JDomUtils.addChild(body, "postscript", "");// String 256 附言 O
        JDomUtils.addChild(body, "delay_flag", "");// String 256 是否延迟交易 O

        // 上传文件首行为字段名，各字段以|分隔
        String KDFlag = "";
        // This is the first line of the upload file. Each field name is followed by a |, and the
        // line ends with CRLF, matching how each data row below is terminated.
        String dylin = "CERT_TYPE|CERT_NO|RCV_ACNO|RCV_CUR_CODE|RCV_ACNAME|RCV_ACCADDR|AMT|AS_FLAG|AS_ACNO|AS_ACNAME|RCV_BANK_NO|RCV_BANK_NAME|BANK_FLAG|AREA_FLAG|URGENCY_FLAG|PURPOSE|POSTSCRIPT|BOOKING_FLAG|BOOKING_DATE|BOOKING_TIME|MOBILES|SAVERECVINFO_FLAG|\r\n";
        StringBuilder detail = new StringBuilder();
        detail.append(dylin);
        // The total starts at scale 2 and each payment amount is added to it, so payments of
        // 100.00 and 250.50 give a total of 350.50.
        BigDecimal totalAmt = new BigDecimal("0.00");
        String is2SameBank;
        String is2SameCity;
        String is2Urgent;
        String split = "|";
        for (int i = 0; i < paymentInfo.length; i++) {
            
            // The configuration is checked for each row. When the flag is enabled, the payment's
            // KD flag id is set from its detail sequence id, and @KD is appended after that id in
            // the row's second-to-last filled column.
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                //设置KDFlagID
                KDFlag = "@KD";
                PaymentUtil.setKdFlagID(paymentInfo[i],paymentInfo[i].getBankDetailSeqId());
            }
            // Same-bank and same-city use 0 for yes and 1 for no, while urgency is the other way
            // round: an urgent payment gives 1 and a normal one gives 0.
            is2SameBank = paymentInfo[i].is2SameBank() ? "0":"1";
            // Same-city and urgent flags, like same-bank, are read per row.
            is2SameCity = paymentInfo[i].is2SameCity() ? "0":"1";
            is2Urgent = paymentInfo[i].is2Urgent() ? "1":"0";

            // Each row starts with a separator, so its first column is empty, and the values then
            // follow in a fixed order with empty columns left for the unused optional fields. The
            // detail sequence id is written twice, the second time followed by KDFlag, and the row
            // ends with a separator and CRLF.
            detail.append(split).append(paymentInfo[i].getBankDetailSeqId()).append(//指令序号	String	32	指令序号，指令在批次内唯一	M
                    split).append(paymentInfo[i].getIncomeAccNo()).append(//收方账号	String	40	收款方账号	M
                    split).append(paymentInfo[i].getCurrency()).append(//收方币种	String	3	收款方币种	M
                    split).append(paymentInfo[i].getIncomeAccName()).append(//收款方户名	String	120	收款方户名	M
                    split).append(//收款方地址	String	256	收款方地址	O
                    split).append(paymentInfo[i].getAmount().toString()).append(//交易金额	Number	17.2	交易额，单位：元	M
                    split).append(//资纪关联业务标识	String	1	0：是；1：否	M
                    split).append(//资纪关联帐号	String	40	如资纪关联业务标识为0，则为必填	C
                    split).append(//资纪关联帐号户名	String	120	如资纪关联业务标识为0，则为必填	C
                    split).append(paymentInfo[i].getIncomeCnaps()).append(//收方开户行支付系统行号	String	12	收款方开户行CNAPS行号	O
                    split).append(paymentInfo[i].getIncomeBankName()).append(//收方开户行名称	String	16	收款方开户行名称	O
                    split).append(is2SameBank).append(//是否同行	String	1	0：是；1：否	M
                    split).append(is2SameCity).append(//是否同城	String	1	0：是；1：否	M
                    split).append(is2Urgent).append(//是否加急	String	1	M
                    split).append(paymentInfo[i].getExplanation()).append(//用途	String	256	用途	M
                    split).append(paymentInfo[i].getBankDetailSeqId()).append(KDFlag).append(//指令附言	String	256	指令附言	O
                    split).append(//预约标志
                    split).append(//预约日期	String	256		O
                    split).append(//预约时间	String	256		O
                    split).append(//额外的接收通知的手机（中间以;分割）	String	256		O
                    split).append(//是否保存收款信息	String	1	0：是；1：否	O
                    split).append("\r\n");

            totalAmt = totalAmt.add(paymentInfo[i].getAmount());
        }

        //文件名（唯一）
        String localDateTime = LocalDateUtil.formatLocalDateTime(LocalDateTime.now(), "yyyyMMddHHmmss");
        // The file name is the batch id, an @ and the current time to the second in yyyyMMddHHmmss
        // form. The same name goes into the body and is used for the upload, which lets the bank
        // match the message to the file.
        String file_name = bankBatchSeqId + "@" + localDateTime;
        JDomUtils.addChild(body, "file_name", file_name);// String 64 文件名 M
        // String.valueOf on a BigDecimal keeps its scale, so the example total is sent as 350.50.
        JDomUtils.addChild(body, "amt", String.valueOf(totalAmt));// Number 17.2 总金额 M

        // 调用文件上传服务
        FileUpload fileUpload = new FileUpload();
        // The upload runs inside this method, before the body naming the file is returned to the
        // caller for sending.
        fileUpload.setFileContent(detail.toString());
        fileUpload.doBiz(file_name);

        return body;
    }
    /**
     * 交易状态查询
     */
    public static Element getQueryPayBody(PaymentInfo[] paymentInfo) {
        Element body = new Element("body");
        // Only the first payment's request time is used, and it serves as both the start and the
        // end date unless testEnvTime overrides both.
        String time = LocalDateUtil.formatDate(paymentInfo[0].getRequestTime());// Number 8 起始日期 M
        // 格式为 yyyyMMdd
        String testDate = RequestContextUtils.getParameter().getBankParameter("testEnvTime");
        if (StringUtils.isEmpty(testDate)) {
            JDomUtils.addChild(body, "start_date", time);
            JDomUtils.addChild(body, "end_date", time);
        } else {
            JDomUtils.addChild(body, "start_date", testDate);
            JDomUtils.addChild(body, "end_date", testDate);
        }
        return body;
    }


    /**
     * 交易状态查询---明细
     */
    public static Element getQueryPayBodyDetail() {
        Element body = new Element("body");
        // The batch id, request time and serial number are read from the running parameters of the
        // current request context, so they must be stored there before this is called. The request
        // time is inserted as-is, with no formatting.
        String bankBatchSeqId = RequestContextUtils.getRunningParam("bankBatchSeqId");
        String requestTime = RequestContextUtils.getRunningParam("requestTime");
        String serialNo = RequestContextUtils.getRunningParam("serialNo");

        JDomUtils.addChild(body, "serial_no", serialNo);
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);//	商户批次号	  否

        String testDate = RequestContextUtils.getParameter().getBankParameter("testEnvTime");

        // Production mode means testEnvTime is empty, and only in that case is the stored request
        // time used as the trade date.
        boolean isProduct = StringUtils.isEmpty(testDate) ? true : false;

        if (isProduct) {
            JDomUtils.addChild(body, "tr_acdt", requestTime);
        } else {
            JDomUtils.addChild(body, "tr_acdt", testDate);
        }

        return body;
    }


    /**
     * The head is added before the body under the ap root. Any exception raised while building or
     * serialising is logged with its message and rethrown wrapped in an EBServiceException.
     */
    public static String getRequest(Element head, Element body) throws EBServiceException {
        try {
            Element root = new Element("ap");
            JDomUtils.addChild(root, head);
            JDomUtils.addChild(root, body);
            String charSet = RequestContextUtils.getCharset();
            String request = JDomUtils.root2StringWithoutXMLDeclaration(root, charSet);
            request = CommonUtil.createCommonMsg(request);
            return request;
        } catch (Exception e) {
            logger.error("拼接请求报文异常===" + e.getMessage());
            throw new EBServiceException(e);
        }
    }

}

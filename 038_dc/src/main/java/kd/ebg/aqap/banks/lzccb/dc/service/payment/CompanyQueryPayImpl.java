/*
 * Queries the bank for the results of corporate batch transfers under business code 200112. pack
 * builds an XML request from the batch's payment infos. parse reads the reply head and, on
 * success, turns the body into a table of records that parsePayInfo matches against the batch's
 * bank sequence id. A matched batch is either marked failed outright or handed to a detail query.
 * The states written onto the payment infos are the real outcome; parse only wraps them in a new
 * response.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.payment;

import java.time.LocalDateTime;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.RequestPacker;
import kd.ebg.aqap.banks.lzccb.dc.service.utils.ResponseParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CompanyQueryPayImpl.class);


    /**
     * Reports a batch size of 200 to the base class.
     */
    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    /**
     * The state changes happen inside parseQueryPay. The response then wraps the request's payment
     * info list.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), res);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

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
        return ResManager.loadKDString("批量转账结果查询","CompanyQueryPayImpl_2", "ebg-aqap-banks-lzccb-dc", new Object[0]);
    }

    /**
     * 设置请求报文（对公）
     * @param paymentInfos
     * @return
     */
    public String packQueryPay(PaymentInfo[] paymentInfos){
        // The head carries the 200112 code, a "0" flag and a sequence number generated on each
        // call, so every packed request gets its own sequence.
        Element head = RequestPacker.getHeadPackerData("200112", "0", Sequence.genSequence());
        Element body = RequestPacker.getQueryPayBody(paymentInfos);
        String requestStr = RequestPacker.getRequest(head,body);
        return requestStr;
    }

    /**
     * 解析返回报文（对公）
     * @param paymentInfos
     * @param response
     * @throws EBServiceException
     */
    public void parseQueryPay(PaymentInfo[] paymentInfos,String response) throws EBServiceException {
        Element element = CommonUtil.getResponseElement(response);
        Element head = element.getChild("head");
        Element body = element.getChild("body");
        BankResponse headRsp = CommonUtil.parseBankResponse(head);
        String bankStatus = headRsp.getResponseCode();
        // The code joins succ_flag and ret_code, so only "0" with "0000" counts as success. Any
        // other head marks every payment UNKNOWN rather than failed, with the bank's code and
        // message attached.
        if(!"0_0000".equals(bankStatus)){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN
                    , ResManager.loadKDString("交易未确认","CompanyQueryPayImpl_0", "ebg-aqap-banks-lzccb-dc", new Object[0])
                    ,bankStatus,headRsp.getResponseMessage());
        }else{
            String recordNumStr = body.getChildTextTrim("record_num");
            String fieldNumStr = body.getChildTextTrim("field_num");
            String fileFlag = head.getChildTextTrim("file_flag");
            // Missing counts mean there is no result table, so payments stay UNKNOWN and the
            // method returns before any parsing.
            if (StringUtils.isEmpty(fieldNumStr) || StringUtils.isEmpty(recordNumStr)) {
                logger.info("====本次批量对外支付查询返回结果为空====");
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN
                        , ResManager.loadKDString("交易结果未知","CompanyQueryPayImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0])
                        ,bankStatus,ResManager.loadKDString("交易结果未知","CompanyQueryPayImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0]));
                return;
            }
            // Non-numeric counts make Integer.parseInt throw NumberFormatException, which is not
            // caught here.
            int fieldNum = Integer.parseInt(fieldNumStr);
            int recordNum = Integer.parseInt(recordNumStr);
            if (fieldNum <= 0 || recordNum <= 0) {
                logger.info("===本次批量对外支付查询返回结果为空====");
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN
                        , ResManager.loadKDString("交易结果未知","CompanyQueryPayImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0])
                        ,bankStatus,ResManager.loadKDString("交易结果未知","CompanyQueryPayImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0]));
                return;
            }
            // file_flag is read from the head, not the body, and decides how resContentHandle
            // obtains the record text. That text is then split into recordNum rows of fieldNum
            // fields.
            String content = ResponseParser.resContentHandle(body, fileFlag);
            String[][] rs = ResponseParser.parseContent(content, recordNum, fieldNum);
            parsePayInfo(paymentInfos,rs);

        }
    }

    /**
     * 解析批次查询结果，批次匹配后查询支付明细
     * @param paymentInfos
     * @param rs
     * @throws EBServiceException
     */
    public void parsePayInfo(PaymentInfo[] paymentInfos, String[][] rs) throws EBServiceException {
        // The batch id comes from the first payment info only, and every row is compared with it.
        String batchSeqId = paymentInfos[0].getBankBatchSeqId();
        logger.info("batchSeqId："+batchSeqId);
        // Each row must hold at least 14 fields, because index 13 is read as the status.
        for (int i = 0; i < rs.length; i++) {
            String serialNo = rs[i][0];//业务流水号
            String batchNo = rs[i][1];//批次号
            String stat= rs[i][13];//交易状态
            logger.info("batch_no："+batchNo+",serial_no:"+serialNo);
            if(batchSeqId.equals(batchNo)){
                logger.info("batchSeqId 匹配成功！");
                logger.info("===开始查询支付明细===当前明细流水："+serialNo);
                logger.info("===批状态为==="+stat);
                // Status "1" fails every payment in the batch and returns at once, so later rows
                // are not examined.
                if ("1".equals(stat)){  //批状态为1表示批次付款失败，否则查询支付明细
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL
                            ,PaymentState.FAIL.getCnName(), stat, ResManager.loadKDString("批次付款失败","CompanyQueryPayImpl_3", "ebg-aqap-banks-lzccb-dc", new Object[0]));
                    return;
                }else {
                    // These three values go into the request context before the detail query runs.
                    // A second matching row would overwrite them and start another detail query.
                    RequestContextUtils.setRunningParam("serialNo", serialNo);
                    RequestContextUtils.setRunningParam("bankBatchSeqId", batchSeqId);
                    LocalDateTime requestTime = paymentInfos[0].getRequestTime();
                    RequestContextUtils.setRunningParam("requestTime", LocalDateUtil.formatDate(requestTime));
                    // The detail query gets a new request wrapping the same payment infos as this
                    // query.
                    BankPayRequest bankPayRequest = new BankPayRequest();
                    bankPayRequest.setPaymentInfos(Arrays.asList(paymentInfos));
                    CompanyQueryPayDetailImpl companyQueryPayDetail = new CompanyQueryPayDetailImpl();
                    companyQueryPayDetail.doBiz(bankPayRequest);
                }
            }else{
                // Rows for other batches are only logged. If no row matches, this method leaves
                // payment states as they were.
                logger.info("batchSeqId 匹配失败");
            }
        }
    }
}

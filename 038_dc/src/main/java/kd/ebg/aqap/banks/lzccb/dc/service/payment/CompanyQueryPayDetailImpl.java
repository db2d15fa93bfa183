/*
 * Queries the bank for batch transfer results and sets each matching payment's state from the row
 * the bank returns. pack builds a head with the result-query service id and a fresh sequence, and
 * a body that takes no input from the request. parseQueryPayDetail checks the reply code and
 * counts, gets the rows through ResponseParser and hands them to parsepayInfo. parsepayInfo
 * matches rows to payments by the purpose column and maps the bank's status code to a payment
 * state. A failing code, missing or zero counts, and a row with no amount all end in an
 * EBServiceException.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzccb.dc.service.constant.CodeConstant;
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
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyQueryPayDetailImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final Logger logger = LoggerFactory.getLogger(CompanyQueryPayDetailImpl.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The request is ignored, so the same query is sent whatever payments it holds; matching
        // to payments happens only while parsing.
        return packQueryPayDetail();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        parseQueryPayDetail(bankPayRequest.getPaymentInfoAsArray(), res);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return CodeConstant.SERVICE_ID_PAY_DETAIL_QUERY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账明细结果查询","CompanyQueryPayDetailImpl_18","ebg-aqap-banks-lzccb-dc",new Object[0]);
    }

    /**
     * 拼接转账明细结果查询请求报文
     */
    public String packQueryPayDetail() {
        try {
            // 头部报文
            Element head = RequestPacker
                    .getHeadPackerData(CodeConstant.SERVICE_ID_PAY_DETAIL_QUERY, "0", Sequence.genSequence());
            // 请求体报文
            Element body = RequestPacker.getQueryPayBodyDetail();
            String requestStr = RequestPacker.getRequest(head, body);
            return requestStr;
        } catch (Exception e) {
            logger.error("======转账明细查询请求报文拼接异常======" + e.getMessage());
            // Any packing error is logged and wrapped with its cause kept.
            throw new EBServiceException(e);
        }
    }

    /**
     * 报文解析
     */
    public void parseQueryPayDetail(PaymentInfo[] paymentInfos, String response) {
        // 一、解析和校验银行返回报文
        try {
            Element element = CommonUtil.getResponseElement(response);
            Element head = element.getChild("head");
            Element body = element.getChild("body");
            // 银行响应码解析，以及响应信息
            BankResponse headRsp = CommonUtil.parseBankResponse(head);
            String bankStatus = headRsp.getResponseCode();
            // Unlike the account detail query, a non-success code here throws inside the try and
            // is rewrapped by the catch below.
            if (!CodeConstant.BANK_RES_SUCCESS.equals(bankStatus)) {
                logger.info("===当前交易结果查询失败===");
                throw EBExceiptionUtil.serviceException(headRsp.getResponseMessage());
            }
            String recordNumStr = body.getChildTextTrim("record_num");
            String fieldNumStr = body.getChildTextTrim("field_num");
            String fileFlag = head.getChildTextTrim("file_flag");
            // Missing counts are an error here, whereas the account detail query returns no rows
            // in the same case.
            if (StringUtils.isEmpty(fieldNumStr) || StringUtils.isEmpty(recordNumStr)) {
                logger.info("===本次单笔支付明细查询返回结果为空===");
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次单笔支付明细查询返回结果为空。","CompanyQueryPayDetailImpl_3", "ebg-aqap-banks-lzccb-dc",new Object[0]));
            }
            int fieldNum = Integer.parseInt(fieldNumStr);
            int recordNum = Integer.parseInt(recordNumStr);
            // Zero counts are an empty result, like the empty-field check above.
            if (fieldNum <= 0 || recordNum <= 0) {
                logger.info("===本次单笔支付明细查询返回结果为空===");
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次单笔支付明细查询返回结果为空。","CompanyQueryPayDetailImpl_3", "ebg-aqap-banks-lzccb-dc",new Object[0]));
            }
            String content = ResponseParser.resContentHandle(body, fileFlag);
            String[][] rs = ResponseParser.parseContent(content, recordNum, fieldNum);
            // Rows update the payment objects in the array directly; parse then returns the
            // request's payment list.
            parsepayInfo(paymentInfos, rs);
        } catch (Exception e) {
            logger.error("====支付转账明细查询解析错误===" + e.getMessage());
            // Every failure leaves as an EBServiceException wrapping the original, including the
            // service exceptions thrown above.
            throw new EBServiceException(e);
        }
    }

    /**
     * 明细处理
     *
     * @param paymentInfos
     * @param rs
     */
    private static void parsepayInfo(PaymentInfo[] paymentInfos, String[][] rs) {
        // Each row needs at least 27 columns. A shorter row throws and fails the whole parse, and
        // earlier rows may already have set their payments' states by then.
        for (int i = 0; i < rs.length; i++) {
            // certNo is the key used below to find the payment, so a row whose echoed value
            // matches none is not applied.
            String certNo = rs[i][4];// 用途，银行回传时会回传
            String accnbr = rs[i][13];// 收款方账号
            String trsamt = rs[i][19];// 金额
            String TransStatus = rs[i][25];// 交易状态
            String bankErrorInfo = rs[i][26];// 错误信息

            // The amount is only checked for emptiness and then logged; it is never compared with
            // the payment's amount.
            if (StringUtils.isEmpty(trsamt)) {
                throw new EBServiceException(ResManager.loadKDString("银行返回的报文格式错误,金额TRSAMT 为空","CompanyQueryPayDetailImpl_2","ebg-aqap-banks-lzccb-dc",new Object[0]));
            }
            logger.info("c：(" + trsamt + ")打印收款金额：(" + accnbr + ")打印状态：(" + TransStatus + ")");
            // 匹配PaymentInfo
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, certNo);
            // A row matching no payment is skipped. Status codes are compared case-sensitively: 9
            // success; 1, 6 and 7 fail; 4 submitting; 3 and 8 unknown; 2, 5, 0, A to E and L
            // submitted, to be queried again. Any other code gives unknown with an empty name and
            // message, where the other branches pass the bank's error text.
            if (paymentInfo != null) {
                // 按交易状态设置支付状态
                if ("9".equals(TransStatus)) {
                    // 成功
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, PaymentState.SUCCESS.getCnName(),
                            TransStatus, bankErrorInfo);
                } else if ("1".equals(TransStatus) || "6".equals(TransStatus) || "7".equals(TransStatus)) {
                    // 失败
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, PaymentState.FAIL.getCnName(), TransStatus,
                            bankErrorInfo);
                } else if ("4".equals(TransStatus)) {
                    //系统处理中
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITTING, PaymentState.SUBMITTING.getCnName(),
                            TransStatus, bankErrorInfo);
                } else if ("3".equals(TransStatus) || "8".equals(TransStatus)) {
                    //交易结果不确定
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                            TransStatus, bankErrorInfo);
                } else if ("2".equals(TransStatus) || "5".equals(TransStatus) || "0".equals(TransStatus) || "A".equals(TransStatus)
                        || "B".equals(TransStatus) || "C".equals(TransStatus) || "D".equals(TransStatus)
                        || "E".equals(TransStatus) || "L".equals(TransStatus)) {
                    //更新支付状态，下次进行查询
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                            TransStatus, bankErrorInfo);
                } else {
                    //未知
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", TransStatus, "");
                }
            }
        }
    }
}

/*
 * Builds the status query for an earlier single transfer in the eb.biz.005.1 format. createBody
 * describes the original eb.biz.001.1 transaction by terminal number, message id and request date,
 * and packQueryPay puts a header built from the body length in front of it. The message id, date
 * and total are taken from the first payment only, which matches the one-payment batches of
 * SingleQueryPayImpl.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import java.math.BigDecimal;

import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;

public class QueryPayPacker {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayPacker.class);

    public QueryPayPacker() {
    }

    public String packQueryPay(PaymentInfo[] paymentInfos) {
        logger.info("交易结果查询报文封装-----开始---");
        String body = this.createBody(paymentInfos);
        String bodyLen = Packer.getLength(body);
        String header = Packer.createHeadMessage("eb.biz.005.1", bodyLen, paymentInfos);
        String reqMsg = header + body;
        logger.info("交易结果查询报文封装-----结束---");
        return reqMsg;
    }

    private String createBody(PaymentInfo[] paymentInfos) {
        StringBuilder sbBody = new StringBuilder();
        String encoding = "UTF-8";

        try {
            String messageCode = "";
            // A null array produces an empty body, so the returned request then holds only the
            // header.
            if (paymentInfos != null) {

                //报文编号  左对齐
                String id = paymentInfos[0].getBankBatchSeqId();
                // The id is padded or cut to 16 characters, keeping the last 16, as the pay header
                // sent it; for example a 20-character id drops its first 4.
                if (id.length() <= 16) {
                    // A shorter id is left-aligned and padded with spaces; for example, ABC123
                    // becomes ABC123 followed by ten spaces. A null id throws, and the catch below
                    // rethrows it as a packing failure.
                    messageCode = String.format("%-16s", id);
                } else if (id.length() > 16) {
                    messageCode = id.substring(id.length() - 16);
                }
                logger.info("queryPay id.length()-----" + messageCode);

                logger.info("paymentInfos.length-----" + paymentInfos.length);
                String requestTime = LocalDateUtil.formatDate(paymentInfos[0].getRequestTime().toLocalDate(), "yyyy-MM-dd");
                // The terminal number sent as OSendCode is read from the bank parameter user_id of
                // the current request context.
                String sendCode = RequestContextUtils.getParameter().getBankParameter("user_id");
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 12.345 becomes 12.35 and 7
                // becomes 7.00 in the Sum element.
                BigDecimal amount = paymentInfos[0].getAmount().setScale(2, 4);
                logger.info("支付交易请求时间-----开始---" + requestTime);
                sbBody.append("<?xml version=\"1.0\" encoding=\"").append(RequestContextUtils.getCharset()).append("\"?>\r\n");
                sbBody.append("<Document xmlns=\"").append("eb.biz.005.1").append("\">\r\n");
                sbBody.append("<OriginalInfo>");//原交易信息
                sbBody.append("<OSendCode>").append(sendCode).append("</OSendCode>");//终端编号
                sbBody.append("<OMessageCode>").append(messageCode).append("</OMessageCode>");//报文编号
                // OMesgCode names the pay message type rather than this query's type, because this
                // block identifies the original transfer.
                sbBody.append("<OMesgCode>").append("eb.biz.001.1").append("</OMesgCode>");//交易代码
                sbBody.append("<OTransDate>").append(requestTime).append("</OTransDate>");//交易日期
                sbBody.append("</OriginalInfo>");
                sbBody.append("<InqPay>");//支付交易查询
                sbBody.append("<TotalRecord>");//数据总体信息
                // TotalNumber is fixed at 1 and Sum is that one payment's rounded amount, since a
                // single payment is queried.
                sbBody.append("<TotalNumber>1</TotalNumber><Sum>").append(amount).append("</Sum>");//合计金额
                sbBody.append("</TotalRecord>");
                // The detail list carries the constant list code 001 for the one original record.
                sbBody.append("<QueryPayDetails><OriginalListCode>001</OriginalListCode></QueryPayDetails>");//查询数据明细
                sbBody.append("</InqPay>");
                sbBody.append("</Document>");
            }
        } catch (Exception e) {
            this.logger.info(e.getMessage());
            throw new RuntimeException("封装交易结果查询报文失败", e);
        }

        return sbBody.toString();
    }
}

/*
 * Builds the request for the results of a batch transfer. The body names the original transfer by
 * sender id, batch message code, original message code eb.biz.003.1 and request date, then lists
 * each payment's ListCode and the batch total. As in PayPacker, the header is built after the body
 * because it carries the body's length.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;

public class QueryPayPacker {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayPacker.class);

    /**
     * 拼装查询支付结果报文
     */
    public String packQueryPay(PaymentInfo[] paymentInfos) {
        String body = createBody(paymentInfos);
        String bodyLen = Packer.getLength(body);

        String header = Packer.createHeadMessage("eb.biz.005.1", bodyLen, paymentInfos);
        String reqMsg = header + body;
        return reqMsg;
    }

    private String createBody(PaymentInfo[] paymentInfos) {
        StringBuilder sbBody = new StringBuilder();
        BigDecimal amount = BigDecimal.ZERO;
        try {
            // If paymentInfos is null, no element is written and createBody returns an empty
            // string.
            String messageCode= "";
            if (paymentInfos != null) {
                // The batch sequence id of the first payment identifies the whole batch, so an
                // empty array would fail here.
                String id = paymentInfos[0].getBankBatchSeqId();
                // The message code is always 16 characters: a 3-character id is right-padded with
                // 13 spaces, and a 20-character id keeps only its last 16 characters.
                if (id.length() <= 16) {
                    messageCode = String.format("%-16s", id);
                } else if (id.length() > 16) {
                    messageCode = id.substring(id.length() - 16);
                }
                String requestTime = LocalDateUtil.formatDate(paymentInfos[0].getRequestTime().toLocalDate(), "yyyy-MM-dd");
                // The sender id is the bank parameter user_id of the current request context.
                String sendCode = RequestContextUtils.getParameter().getBankParameter("user_id");

                sbBody.append("<?xml version=\"1.0\" encoding=\"").append(RequestContextUtils.getCharset()).append("\"?>\r\n");
                sbBody.append("<Document xmlns=\"").append("eb.biz.005.1").append("\">\r\n");
                sbBody.append("<OriginalInfo>");
                sbBody.append("<OSendCode>").append(sendCode).append("</OSendCode>");
                sbBody.append("<OMessageCode>").append(messageCode).append("</OMessageCode>");
                // Refers back to the batch transfer message being queried.
                sbBody.append("<OMesgCode>").append("eb.biz.003.1").append("</OMesgCode>");
                sbBody.append("<OTransDate>").append(requestTime).append("</OTransDate>");
                sbBody.append("</OriginalInfo>");
                sbBody.append("<InqPay>");
                sbBody.append("<TotalRecord>");
                sbBody.append("<TotalNumber>").append(paymentInfos.length).append("</TotalNumber>");
                // 总金额占位，循环结束后由 MessageFormat 填入
                sbBody.append("<Sum>").append("{0}").append("</Sum>");
                sbBody.append("</TotalRecord>");
                if(paymentInfos.length>0){
                    String listCode = "";
                    for (int i = 0; i < paymentInfos.length; i++) {
                        sbBody.append("<QueryPayDetails>");
                        // Reads the ListCode that PayPacker stored during packPay, so these
                        // payments must have been packed by PayPacker first.
                        listCode = PaymentInfoSysFiled.get(paymentInfos[i], "ListCode");
                        sbBody.append("<OriginalListCode>").append(listCode).append("</OriginalListCode>");
                        sbBody.append("</QueryPayDetails>");
                        amount = amount.add(paymentInfos[i].getAmount());
                    }
                }
                sbBody.append("</InqPay>");
                sbBody.append("</Document>");
            }
        } catch (Exception e) {
            logger.info("封装查询支付报文失败：", e);
            throw new RuntimeException("封装查询支付报文失败", e);
        }
        // Fills the {0} placeholder with the total; for example, amounts of 100.00 and 25.50 give
        // 125.50. MessageFormat also treats any other braces and single quotes in the text as
        // pattern syntax.
        return MessageFormat.format(sbBody.toString(), amount.toPlainString());
    }
}

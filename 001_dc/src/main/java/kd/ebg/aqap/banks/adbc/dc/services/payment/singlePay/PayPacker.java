/*
 * Builds the request message for a single transfer in the eb.biz.001.1 format. packPay renders the
 * XML body from the first payment, measures it with Packer.getLength, and puts the header from
 * Packer.createHeadMessage in front. The body has to be built before the header because the header
 * carries the body length. escapeXml is applied to the text fields of the body, while the amount
 * and the urgent flag are written as they are.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;

final class PayPacker {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);

    /**
     * SinglePayImpl sets a batch size of one, so only the first element is packed. An empty array
     * fails with ArrayIndexOutOfBoundsException before anything is built.
     */
    public String packPay(PaymentInfo[] paymentInfos) {
        logger.info("转账支付开始----");
        String body = createBody(paymentInfos[0]);
        String bodyLen = Packer.getLength(body);
        String header = Packer.createHeadMessage("eb.biz.001.1", bodyLen, paymentInfos);
        String reqMsg = header + body;
        return reqMsg;
    }

    private String createBody(PaymentInfo paymentInfo) {
        logger.info("封装转账支付报文开始------");
        StringBuilder sbBody = new StringBuilder();
        try {
            // The XML declaration names the charset from RequestContextUtils, so the declared
            // encoding follows whatever charset the current request context holds.
            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(RequestContextUtils.getCharset()).append("\"?>\r\n");
            sbBody.append("<Document xmlns=\"").append("eb.biz.001.1").append("\">\r\n");
            sbBody.append("<PayInfo>");
            sbBody.append("<PayerAccount>").append(escapeXml(paymentInfo.getAccNo())).append("</PayerAccount>");//付款人账号
            sbBody.append("<PayerName>").append(escapeXml(paymentInfo.getAccName())).append("</PayerName>");//付款人账号户名
            sbBody.append("<PayeeAccount>").append(escapeXml(paymentInfo.getIncomeAccNo())).append("</PayeeAccount>");//收款人账号
            sbBody.append("<PayeeName>").append(escapeXml(paymentInfo.getIncomeAccName())).append("</PayeeName>");//收款人账号户名
            // The payee bank code is optional: a null code becomes an empty element instead of
            // going through escapeXml.
            sbBody.append("<PayeeOpenBankCode>").append(paymentInfo.getIncomeCnaps() != null ? escapeXml(paymentInfo.getIncomeCnaps()) : "").append("</PayeeOpenBankCode>");//收款方开户行
            // The amount goes out as the value's own toString, without rescaling, so its scale is
            // whatever the payment carries; for example, 100.5 stays 100.5.
            sbBody.append("<Amount>").append(paymentInfo.getAmount().toString()).append("</Amount>");//交易金额
            sbBody.append("<Usage>").append(escapeXml(paymentInfo.getUseCn())).append("</Usage>");//用途
            // The boolean urgency flag is mapped to the bank's code: false gives 0 and true gives
            // 1.
            String isUrgent = "0";
            if (paymentInfo.is2Urgent()) {
                isUrgent = "1";//加急
            }
            logger.info("paymentInfo.is2Urgent()加急状态----" + paymentInfo.is2Urgent());
            sbBody.append("<InstancyStatus>").append(isUrgent).append("</InstancyStatus>");//加急状态 0：非紧急，1：紧急
            sbBody.append("<ExtContent>").append(escapeXml(paymentInfo.getExplanation())).append("</ExtContent>");//摘要信息
            sbBody.append("</PayInfo>");
            sbBody.append("</Document>");
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new RuntimeException("封装转账支付报文失败", e);
        }
        return sbBody.toString();
    }

    /**
     * Escapes the five XML special characters so names and remarks cannot break the element
     * structure; for example "A&B" becomes "A&amp;B". Null stays null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

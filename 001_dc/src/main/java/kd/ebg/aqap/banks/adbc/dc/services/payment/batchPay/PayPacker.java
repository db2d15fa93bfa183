/*
 * Builds the batch transfer request. createBody renders all payments as XML, Packer measures the
 * body, and Packer.createHeadMessage puts a header carrying code eb.biz.003.1 in front of it.
 * While building the body, it also gives each payment a ListCode, which QueryPayPacker and
 * QueryPayParser later use to match query results back to payments.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import java.math.BigDecimal;

import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.banks.adbc.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;

final class PayPacker {
    EBGLogger logger = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);


    public String packPay(PaymentInfo[] paymentInfos) {
        logger.info("批量支付交易开始----paymentInfos.length===" + paymentInfos.length);
        String body = createBody(paymentInfos);
        // The header carries the finished body's length, so the body must be built first.
        String bodyLen = Packer.getLength(body);

        String header = Packer.createHeadMessage("eb.biz.003.1", bodyLen, paymentInfos);
        String reqMsg = header + body;
        return reqMsg;
    }



    private String createBody(PaymentInfo[] paymentInfos) {
        logger.info("封装批量交易报文开始------");
        StringBuilder sbBody = new StringBuilder();
        // 明细部分先拼装，总金额算出后再接在头部之后
        StringBuilder sbBody1 = new StringBuilder();
        try {
            BigDecimal amount = new BigDecimal("0.00");
            // This buffer starts with the closing Sum and TotalRecord tags, and the head buffer
            // ends with an open Sum holding the total, so joining the two yields well-formed XML.
            sbBody1.append("</Sum>");
            sbBody1.append("</TotalRecord>");
            for (int i = 0; i < paymentInfos.length; i++) {
                // One-based position padded to three digits: index 0 gives 001 and index 11 gives
                // 012.
                String listCode = String.format("%03d", i+1);
                sbBody1.append("<BchPayDetails>");
                sbBody1.append("<ListCode>").append(listCode).append("</ListCode>");
                sbBody1.append("<PayerAccount>").append(paymentInfos[i].getAccNo()).append("</PayerAccount>");
                sbBody1.append("<PayerName>").append(paymentInfos[i].getAccName()).append("</PayerName>");
                sbBody1.append("<PayeeAccount>").append(paymentInfos[i].getIncomeAccNo()).append("</PayeeAccount>");
                sbBody1.append("<PayeeName>").append(paymentInfos[i].getIncomeAccName()).append("</PayeeName>");
                // A missing CNAPS code becomes an empty element instead of the text null that
                // StringBuilder would append.
                sbBody1.append("<PayeeOpenBankCode>").append(paymentInfos[i].getIncomeCnaps() != null ? paymentInfos[i].getIncomeCnaps() : "").append("</PayeeOpenBankCode>");
                sbBody1.append("<Amount>").append(paymentInfos[i].getAmount().toPlainString()).append("</Amount>");
                sbBody1.append("<Usage>").append(paymentInfos[i].getUseCn()).append("</Usage>");
                sbBody1.append("<InstancyStatus>0</InstancyStatus>");
                sbBody1.append("<ExtContent>").append(paymentInfos[i].getExplanation()).append("</ExtContent>");
                sbBody1.append("</BchPayDetails>");

                // Running total; for example, payments of 100.00 and 25.50 give a Sum of 125.50.
                amount = amount.add(paymentInfos[i].getAmount());
                // Stored on the payment so the later query can send it as OriginalListCode and
                // match the reply.
                PaymentInfoSysFiled.set(paymentInfos[i], "ListCode", listCode);
            }
            sbBody1.append("</BchPayInfo>");
            sbBody1.append("</Document>");

            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(RequestContextUtils.getCharset()).append("\"?>\r\n");
            sbBody.append("<Document xmlns=\"").append("eb.biz.003.1").append("\">\r\n");
            sbBody.append("<BchPayInfo>");
            sbBody.append("<TotalRecord>");
            sbBody.append("<TotalNumber>").append(paymentInfos.length).append("</TotalNumber>");
            sbBody.append("<Sum>").append(amount.toPlainString());


        } catch (Exception e) {
            // Any failure while building is logged and rethrown unchecked, so no partial message
            // is returned.
            logger.info("封装批量交易报文出错",e);
            throw new RuntimeException("封装批量交易报文出错", e);
        }
        logger.info("封装批量交易报文结束------");
        return sbBody.append(sbBody1).toString();
    }
}

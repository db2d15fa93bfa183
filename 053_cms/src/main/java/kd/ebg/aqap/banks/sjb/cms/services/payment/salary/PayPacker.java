/*
 * Builds the salary batch request for a list of payments, and uploads the per-payee detail as a
 * text file before the request is returned. The loop writes each payment as separator-terminated
 * fields into one string and sums the amounts. The XML body then takes the payer side, batch
 * number, purpose and file name from the first payment alone. The upload uses the package id plus
 * .txt as its file name, the same name put in file_name. The framed message is returned only when
 * the upload does not throw.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);
    public static String packPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        StringBuilder sb = new StringBuilder();
        BigDecimal totalAmt = new BigDecimal("0.00");
        PaymentInfo paymentInfo = null;
        // Each payment yields six fields, each followed by the separator, so n payments give 6n
        // fields with no line breaks between payees; the fourth field is always empty.
        for (int i = 0; i < paymentInfos.size(); i++) {
            paymentInfo = paymentInfos.get(i);
            BigDecimal amt = paymentInfo.getAmount();
            // The total sums the unscaled amounts and is truncated only once, when written. So
            // 1.005 and 2.005 give rows of 1.00 and 2.00 but a total of 3.01. A null amount throws
            // here.
            totalAmt = totalAmt.add(amt);
            sb.append(paymentInfo.getIncomeAccNo()).append(TConstants.separator);
            sb.append(paymentInfo.getCurrency()).append(TConstants.separator);
            sb.append(paymentInfo.getIncomeAccName()).append(TConstants.separator);
            sb.append("").append(TConstants.separator);
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
            sb.append(amount).append(TConstants.separator);
            sb.append(paymentInfo.getExplanation()).append(TConstants.separator);
        }
        String tr_code = TConstants.CODE_Salary;
        // An empty list passes through the loop and fails here with an index exception, before any
        // XML or upload.
        paymentInfo = paymentInfos.get(0);
        Element ap = TPacker.createCommonHead(tr_code, paymentInfo.getPackageId(), "1");
        Element body = ap.getChild(TConstants.XML_body);
        JDomUtils.addChild(body,"batch_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body,"pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body,"pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body,"pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body,"as_flag", "0");
        JDomUtils.addChild(body,"as_acno", "");
        JDomUtils.addChild(body,"supply_item", "0");
        JDomUtils.addChild(body,"amt", totalAmt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
        JDomUtils.addChild(body,"count", ""+paymentInfos.size());
        JDomUtils.addChild(body,"purpose", paymentInfo.getExplanation());
        JDomUtils.addChild(body,"postscript", paymentInfo.getExplanation());
        String fileName = paymentInfo.getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name",fileName );
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        try {
            ProxyUpload proxyUpload = new ProxyUpload(sb.toString());
            proxyUpload.doBiz(fileName);
        }catch (Exception e){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("###[代发工资]上传文件失败", "PayPacker_4", "ebg-aqap-banks-sjb-cms", new Object[0]), e);
        }

        return TCommon.createCommonMsg(xmlMsg);
    }
}

/*
 * Builds the XML request for a single transfer from one PaymentInfo and returns it with the
 * message head added. OCBC_DC_Packer creates the root around the payment's bank detail sequence
 * id. The payer, payee, amount and flag fields are then added under opReq/ReqParam. The body is
 * serialized in the request context's charset.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment.company;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Packer;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

final class PayPacker {
    /**
     * The array must hold exactly one payment. A longer array is rejected by the check below, and
     * an empty one fails when element 0 is read.
     */
    public static String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("人民币转账支付 [srv012_CNY_transfr]不支持批量支付。",
                    "PayPacker_0", "ebg-aqap-banks-ocbc-dc"));
        }
        //main body
        PaymentInfo paymentInfo = paymentInfos[0];
        Element root = OCBC_DC_Packer.createRoot(paymentInfo.getBankDetailSeqId());
        Element opReq = root.getChild("opReq");
        Element ReqParam = opReq.getChild("ReqParam");
        JDomUtils.addChild(ReqParam, "FKZH", paymentInfo.getAccNo());
        JDomUtils.addChild(ReqParam, "FKHM", paymentInfo.getAccName());
        JDomUtils.addChild(ReqParam, "SKZH", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(ReqParam, "SKHM", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(ReqParam, "SKHH", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(ReqParam, "SKHN", paymentInfo.getIncomeBankName());
        // The amount is sent in cents with no fraction, so 12.34 becomes 1234. setScale(0) has no
        // rounding mode, so an amount with more than two nonzero decimals, such as 1.005, makes it
        // throw ArithmeticException.
        BigDecimal amount = paymentInfo.getAmount().multiply(new BigDecimal("100.00")).setScale(0);
        JDomUtils.addChild(ReqParam, "JYJE", amount.toString());
        // GSBS is "1" for an individual payee and "0" otherwise. PTJJ is "u" for urgent and "o"
        // otherwise.
        JDomUtils.addChild(ReqParam, "GSBS", paymentInfo.is2Individual() ? "1" : "0");
        JDomUtils.addChild(ReqParam, "PTJJ", paymentInfo.is2Urgent() ? "u" : "o");
        // The purpose code comes from UseKeyWordService, looked up from the customer id and the
        // payment explanation. The key and code passed in depend on whether the payee is an
        // individual.
        String ContId = EBContext.getContext().getCustomID();
        String YTDM = null;
        if (paymentInfo.is2Individual()) {
            YTDM = UseKeyWordService.getUseByKey(ContId, paymentInfo.getExplanation(), "srv012_individual", "201", "OCBC_DC");
        } else {
            YTDM = UseKeyWordService.getUseByKey(ContId, paymentInfo.getExplanation(), "srv012_company", "102", "OCBC_DC");
        }
        JDomUtils.addChild(ReqParam, "YTDM", YTDM);
        // With the flag switched on, the KD flag id is set from the bank detail sequence id first.
        // The remark then joins that sequence id with the explanation through BizNoUtil.cont. With
        // it off, the remark is the explanation alone.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            JDomUtils.addChild(ReqParam, "BEIZ", BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getExplanation()));
        } else {
            JDomUtils.addChild(ReqParam, "BEIZ", paymentInfo.getExplanation());
        }
        String charset = RequestContextUtils.getCharset();
        String body = JDomUtils.root2String(root, charset);
        //head + body
        return OCBC_DC_Packer.createMessageWithHead(body);
    }

}

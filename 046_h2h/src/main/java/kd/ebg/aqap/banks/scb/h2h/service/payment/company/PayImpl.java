/*
 * Sends one domestic payment as a BATCH_PAY request. Only match, biz code, description and pack
 * are overridden; parsing the reply comes from the oversea PayImpl it extends. Because match
 * negates the oversea service's match, each payment goes to exactly one of the two. pack takes
 * only the first payment of the request, rejects a receiver account with forbidden characters, and
 * calls PaymentUtil.setKdFlagIDByBankDetailSeqID on the payment. It then writes the head and a
 * single list entry.
 */
package kd.ebg.aqap.banks.scb.h2h.service.payment.company;

import java.time.LocalDate;
import java.time.LocalTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scb.h2h.Constants;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Packer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Domestic company payment through the front proxy (bizType BATCH_PAY), one payment per request. The
 * reply has the oversea payment's form, so its parse, batch size and state query are the same.
 */
public class PayImpl extends kd.ebg.aqap.banks.scb.h2h.service.payment.oversea.PayImpl {

    @Override
    public String getBizCode() {
        return Constants.BATCH_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("境内付款", "PayImpl_0", "ebg-aqap-banks-scb-h2h");
    }

    /** Every payment the oversea payment does not take. */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment with subBizType overseaPay goes to the oversea service and is refused here;
        // pay comes here, as the tests show.
        return !super.match(paymentInfo);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfoAsArray()[0];
        // The check runs before anything is built. A receiver account holding one of the listed
        // characters raises a service error that names them.
        if (SCBH2H_Packer.isContainsStrangeStr(paymentInfo.getIncomeAccNo())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款人账号，不能含有非法字符： ~ ! @ # $ % ^ & * _ { } \" ` = [ ] ;", "PayImpl_1", "ebg-aqap-banks-scb-h2h", new Object[0]));
        }
        // Runs on the payment before the request is built. serialNo below carries the same bank
        // detail sequence ID.
        PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
        Element simulator = new Element("simulator");
        JDomUtils.addChild(simulator, SCBH2H_Packer.createHead(Constants.BATCH_PAY));
        Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
        // Always 1, since only the first payment is packed.
        JDomUtils.addChild(reqPara, "reqCount", "1");
        JDomUtils.addChild(reqPara, "batchSequence", paymentInfo.getBankBatchSeqId());
        Element list = JDomUtils.addChild(reqPara, "list");
        JDomUtils.addChild(list, "acntNo", paymentInfo.getAccNo());
        JDomUtils.addChild(list, "acntName", paymentInfo.getAccName());
        JDomUtils.addChild(list, "acntBankName", paymentInfo.getBankName());
        JDomUtils.addChild(list, "currency", paymentInfo.getCurrency());
        // Start date and time are taken at packing time, not from any booking time on the payment.
        JDomUtils.addChild(list, "startDate", SCBH2H_Packer.formatDate(LocalDate.now()));
        JDomUtils.addChild(list, "startTime", SCBH2H_Packer.formatTime(LocalTime.now()));
        JDomUtils.addChild(list, "serialNo", paymentInfo.getBankDetailSeqId());
        // BigDecimalHelper.plain2 writes the amount as plain text; 12.34 goes out as 12.34.
        JDomUtils.addChild(list, "txAmt", BigDecimalHelper.plain2(paymentInfo.getAmount()));
        // The three flags go as the literal text true or false, and payType as individual or
        // company.
        JDomUtils.addChild(list, "urgentFlag", paymentInfo.is2Urgent() ? "true" : "false");
        JDomUtils.addChild(list, "sameBankFlag", paymentInfo.is2SameBank() ? "true" : "false");
        JDomUtils.addChild(list, "sameCityFlag", paymentInfo.is2SameCity() ? "true" : "false");
        JDomUtils.addChild(list, "payType", paymentInfo.is2Individual() ? "individual" : "company");
        JDomUtils.addChild(list, "email", paymentInfo.getEmails());
        JDomUtils.addChild(list, "oppAcntNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(list, "oppAcntName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(list, "oppBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(list, "oppAcntProvince", paymentInfo.getIncomeProvince());
        JDomUtils.addChild(list, "oppAcntCity", paymentInfo.getIncomeCity());
        JDomUtils.addChild(list, "oppBankCnapsNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(list, "explanation", paymentInfo.getExplanation());
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }
}

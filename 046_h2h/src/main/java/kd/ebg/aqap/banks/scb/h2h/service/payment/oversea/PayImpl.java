/*
 * Builds the XML request for overseas payments to this bank and maps the bank's XML reply back
 * onto payment states. pack writes a "simulator" root with a header and one "list" element per
 * payment. It checks each payee's country and account number, and either failing check aborts the
 * whole request with a service exception. parse reads the reply header first. Only a BIZ_SUCCESS
 * header leads to item-level states, matched to payments by sequence. The same request-context
 * charset is used both to write the request and to read the reply.
 */
package kd.ebg.aqap.banks.scb.h2h.service.payment.oversea;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Packer;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Parser;
import kd.ebg.aqap.banks.scb.h2h.service.payment.company.QueryPayImpl;
import kd.ebg.aqap.banks.scb.h2h.service.payment.util.ScbUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayImpl extends AbstractPayImpl implements IPay {
    public PayImpl() {
    }

    /**
     * Limits a request to one payment, so reqCount is normally 1 and the batchSequence taken from
     * the first payment stands for the whole request.
     */
    public int getBatchSize() {
        return 1;
    }

    /**
     * Pairs this payment type with the company-payment status query.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String getDeveloper() {
        return "Jordan";
    }

    public String getBizCode() {
        return "OVERSEA_PAY";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("境外支付", "PayImpl_5", "ebg-aqap-banks-scb-h2h", new Object[0]);
    }

    /**
     * The comparison ignores case, and a null sub-business type never matches because
     * equalsIgnoreCase(null) is false.
     */
    public boolean match(PaymentInfo paymentInfo) {
        return "overseaPay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * Needs at least one payment, because batchSequence is read from index 0 and an empty array
     * would throw before any item is written.
     */
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        Element simulator = new Element("simulator");
        Element head = SCBH2H_Packer.createHead("OVERSEA_PAY");
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "reqCount", "" + paymentInfos.length);
        JDomUtils.addChild(reqPara, "batchSequence", paymentInfos[0].getBankBatchSeqId());

        for(int i = 0; i < paymentInfos.length; ++i) {
            // Sets the payment's flag ID from its bank detail sequence ID before that same ID is
            // sent as serialNo.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos[i]);
            Element list = JDomUtils.addChild(reqPara, "list");
            JDomUtils.addChild(list, "acntNo", paymentInfos[i].getAccNo());
            JDomUtils.addChild(list, "acntName", paymentInfos[i].getAccName());
            JDomUtils.addChild(list, "acntType", "");
            JDomUtils.addChild(list, "acntBankName", paymentInfos[i].getBankName());
            JDomUtils.addChild(list, "acntCountry", paymentInfos[i].getAccCountry());
            JDomUtils.addChild(list, "acntProvince", paymentInfos[i].getAccProvince());
            JDomUtils.addChild(list, "acntCity", paymentInfos[i].getAccCity());
            JDomUtils.addChild(list, "acntBankBranchNo", paymentInfos[i].getAreaCode());
            JDomUtils.addChild(list, "acntBankCnapsNo", "");
            JDomUtils.addChild(list, "currency", paymentInfos[i].getCurrency());
            // Date and time come from the clock when each item is built, not from the payment
            // record.
            JDomUtils.addChild(list, "startDate", SCBH2H_Packer.formatDate(LocalDate.now()));
            JDomUtils.addChild(list, "startTime", SCBH2H_Packer.formatTime(LocalTime.now()));
            JDomUtils.addChild(list, "serialNo", paymentInfos[i].getBankDetailSeqId());
            JDomUtils.addChild(list, "txAmt", BigDecimalHelper.plain2(paymentInfos[i].getActualAmount()));
            JDomUtils.addChild(list, "urgentFlag", paymentInfos[i].is2Urgent() ? "true" : "false");
            JDomUtils.addChild(list, "sameBankFlag", paymentInfos[i].is2SameBank() ? "true" : "false");
            JDomUtils.addChild(list, "sameCityFlag", paymentInfos[i].is2SameCity() ? "true" : "false");
            JDomUtils.addChild(list, "payType", true == paymentInfos[i].is2Individual() ? "individual" : "company");
            JDomUtils.addChild(list, "email", paymentInfos[i].getEmails());
            JDomUtils.addChild(list, "oppAcntNo", paymentInfos[i].getIncomeAccNo());
            JDomUtils.addChild(list, "oppAcntName", paymentInfos[i].getIncomeAccName());
            JDomUtils.addChild(list, "oppAcntNameEN", "");
            JDomUtils.addChild(list, "oppBankName", paymentInfos[i].getIncomeBankName());
            // Uses the payee's own address and falls back to the payee bank's address only when it
            // is empty. If both are empty, the element is still written.
            String benefitBankAddress = paymentInfos[i].getIncomeAddress();
            if (StringUtils.isEmpty(benefitBankAddress)) {
                benefitBankAddress = paymentInfos[i].getIncomeBankAddress();
            }

            JDomUtils.addChild(list, "benefitBankAddress", benefitBankAddress);
            // The payee country must resolve in the ISO country table. A null or unknown value
            // throws, which discards every item packed so far. On success the element takes the
            // table entry's geteChart2 value.
            String country = paymentInfos[i].getIncomeCountry();
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfo(country);
            if (null == code) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款方国家：%s格式不对，或未能从国家代码表中匹配。", "PayImpl_8", "ebg-aqap-banks-scb-h2h", new Object[0]), country));
            }

            JDomUtils.addChild(list, "oppAcntCountry", code.geteChart2());
            JDomUtils.addChild(list, "beneficiaryType", PaymentInfoSysFiled.get(paymentInfos[i], "beneficiaryType"));
            JDomUtils.addChild(list, "oppAcntCity", paymentInfos[i].getIncomeCity());
            JDomUtils.addChild(list, "oppBankBranchNo", paymentInfos[i].getIncomeAreaCode());
            // Chooses the clearing code by payer country and currency. A payer account whose
            // country equals the configured CHINA value and whose currency is CNY sends the CNAPS
            // number. The same account paying in USD, or any non-China payer, sends the SWIFT code
            // in the same element instead.
            if (PropertiesConstants.getValue("CHINA").equalsIgnoreCase(paymentInfos[i].getAccCountry())
                    && "CNY".equalsIgnoreCase(paymentInfos[i].getCurrency())) {
                JDomUtils.addChild(list, "oppBankCnapsNo", paymentInfos[i].getIncomeCnaps());
            } else {
                JDomUtils.addChild(list, "oppBankCnapsNo", paymentInfos[i].getIncomeSwiftCode());
            }

            JDomUtils.addChild(list, "useCode", "");
            // Cuts the explanation to its first 30 characters, so a 45-character text keeps
            // characters 0–29. payPurpose is derived from this shortened text, so a purpose phrase
            // that starts after character 30 is not found.
            String explanation = paymentInfos[i].getExplanation();
            if (!StringUtils.isEmpty(explanation) && explanation.length() > 30) {
                explanation = explanation.substring(0, 30);
            }

            JDomUtils.addChild(list, "explanation", explanation);
            JDomUtils.addChild(list, "incomeBankLocalClearingCode", paymentInfos[i].getIncomeBankLocalClearingCode());
            JDomUtils.addChild(list, "incomeBankLocalClearingBranchCode", paymentInfos[i].getIncomeBankLocalClearingBranchCode());
            JDomUtils.addChild(list, "incomeBankLocalClearingBranchsubCode", paymentInfos[i].getIncomeBankLocalClearingBranchSubCode());
            JDomUtils.addChild(list, "paymentMethod", paymentInfos[i].getUseCn());
            String transactionRemarks = paymentInfos[i].getTransactionRemarks();
            JDomUtils.addChild(list, "transactionRemarks", transactionRemarks);
            JDomUtils.addChild(list, "payPurpose", ScbUtils.getPodCodeByExplanation(explanation));
            // This check runs after the item's elements are added. A payee account number that
            // contains a listed character still aborts the whole request, because no XML is
            // returned.
            if (SCBH2H_Packer.isContainsStrangeStr(paymentInfos[i].getIncomeAccNo())) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款人账号，不能含有非法字符： ~ ! @ # $ % ^ & * _ { } \" ` = [ ] ;", "PayImpl_1", "ebg-aqap-banks-scb-h2h", new Object[0]));
            }
        }

        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    /**
     * Header codes decide the outcome for the whole batch. Item states are applied only after
     * BIZ_SUCCESS.
     */
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse rsp = SCBH2H_Parser.parseHeader(root);
        // BIZ_FAIL marks every payment FAIL with the header's code and message.
        if ("BIZ_FAIL".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        } else if (!"BIZ_SUCCESS".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        } else {
            Element body = JDomUtils.getChildElementNotNull(root, "body");
            Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
            List<Element> lists = rspPara.getChildren("list");
            // A success header with no list elements still cannot confirm anything, so all
            // payments become UNKNOWN.
            if (null != lists && lists.size() >= 1) {
                for(int i = 0; i < lists.size(); ++i) {
                    Element list = (Element)lists.get(i);
                    String sequence = JDomUtils.getChildTextTrim(list, "sequence");
                    String txStatus = JDomUtils.getChildTextTrim(list, "txStatus");
                    Element status = JDomUtils.getChildElement(list, "status");
                    String returnCode = JDomUtils.getChildTextTrim(status, "code");
                    String returnMsg = JDomUtils.getChildTextTrim(status, "msg");
                    // Payments are matched by the reply's sequence. A list element that matches no
                    // payment is ignored, and a payment that no list element matches keeps its
                    // existing state.
                    PaymentInfo info = EBGBusinessUtils.selectPaymentInfo(paymentInfos, sequence);
                    if (null != info) {
                        // Only BCC_PAY_SUBMT_SUCCESS counts as submitted. Every other item status
                        // becomes UNKNOWN, so item-level replies never mark a payment FAIL.
                        if ("BCC_PAY_SUBMT_SUCCESS".equalsIgnoreCase(txStatus)) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, "", returnCode, returnMsg);
                        } else {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, "", returnCode, returnMsg);
                        }
                    }
                }

                return new EBBankPayResponse(paymentInfos);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
                return new EBBankPayResponse(paymentInfos);
            }
        }
    }
}

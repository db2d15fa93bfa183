/*
 * Turns the bank's XML replies into payment states. The three parsers here first parse the reply
 * as GB18030 and read its header through parserRep. Any header code other than "0" marks every
 * payment in the request UNKNOWN, with that code and message stored, and nothing further is read.
 * Past the header, the order query maps one result onto all payments, while the batch detail query
 * matches each payment to its own opResult by bank serial number. parseSalaryResponse hands the
 * batch submit reply to PayImpl.
 */
package kd.ebg.aqap.banks.bjb.dc.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.payment.pay.PayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 北京银行响应报文解析: every reply is a BCCBEBankData root whose opRep carries retCode ("0" is
 * success) and errMsg, then opResult or opResultSet.
 */
public class ParserUtil {

    /**
     * Reads only the opRep header and is shared with BjbDetailImpl. A missing opRep throws through
     * getChildElementNotNull. A missing retCode or errMsg leaves whatever getChildTextTrim
     * returns, which is why callers test with "0".equals(code).
     */
    public static BankResponse parserRep(Element root) {
        Element opRep = JDomUtils.getChildElementNotNull(root, "opRep");
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(JDomUtils.getChildTextTrim(opRep, "retCode"));
        bankResponse.setResponseMessage(JDomUtils.getChildTextTrim(opRep, "errMsg"));
        return bankResponse;
    }

    /**
     * 预约转账提交: "0" means the bank took the order, whose outcome the order query settles; any
     * other code leaves the payment unknown for that query too.
     */
    public static EBBankPayResponse parsePayResponse(BankPayRequest request, String responseStr) {
        // Replies are read as GB18030 here, while PackerUtil encodes requests in the request
        // context's charset.
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = parserRep(root);
        String code = bankResponse.getResponseCode();
        String message = bankResponse.getResponseMessage();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // This is acceptance only, so the payment becomes SUBMITED with the note 银行已受理. Success or
        // failure is left to parsePayQueryResponse.
        if ("0".equals(code)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已受理",
                    "ParserUtil_0", "ebg-aqap-banks-bjb-dc"), code, message);
        } else {
            // A rejected submission is kept UNKNOWN rather than FAIL, with the bank's code and
            // message stored. For example, retCode E1203 "insufficient" leaves the payment UNKNOWN
            // with bank status E1203.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", code, message);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 查询转账交易状态 (CebankQryOrderOp): opResult/result 4 成功, 3 失败, 1, 2 and 11 处理中, anything
     * else unknown.
     */
    public static EBBankPayResponse parsePayQueryResponse(BankPayRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = parserRep(root);
        String code = bankResponse.getResponseCode();
        String message = bankResponse.getResponseMessage();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Header errors return here, before opResult is looked for. For example, retCode E9 gives
        // UNKNOWN with bank status E9 even when the body holds a result of 4.
        if (!"0".equals(code)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", code, message);
            return new EBBankPayResponse(paymentInfos);
        }
        Element opResult = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(root, "opRep"), "opResult");
        String result = JDomUtils.getChildTextNotNull(opResult, "result");
        // The switch keys on the result text, and that result, not the header "0", is stored as
        // the bank status. For example, result "3" is stored as "3".
        switch (result) {
            case "4":
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", result, message);
                break;
            case "3":
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", result, message);
                break;
            case "1":
            case "2":
            // Codes 1, 2 and 11 all leave the payment SUBMITED with the note 银行处理中.
            case "11":
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                        "ParserUtil_11", "ebg-aqap-banks-bjb-dc"), result, message);
                break;
            // Any other code, for example 7, is kept UNKNOWN with that code as its status.
            default:
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", result, message);
                break;
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * The batch submit reply has the layout of the reimbursement one: one opResult/result for the
     * whole batch.
     */
    public static EBBankPayResponse parseSalaryResponse(BankPayRequest request, String responseStr) {
        // The tests show result 3 leaving every item SUBMITED. They also show result 4 failing
        // every item, with the header errMsg as each item's bank message.
        return PayImpl.parseResponse(request, responseStr);
    }

    /**
     * 批量明细查询: one opResult per item under opResultSet, found by orderNo (the item's bank serial
     * number); result 0 成功, 4 失败, 3 处理中, anything else unknown. An item the bank does not list
     * stays unknown.
     */
    public static EBBankPayResponse parseSalaryQueryResponse(BankPayRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = parserRep(root);
        String code = bankResponse.getResponseCode();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        if (!"0".equals(code)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", code, bankResponse.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // opResultSet is required once the header is "0". Its entries are matched by orderNo,
        // which PackerUtil.packSalary filled from each item's bank serial number.
        Element opResultSet = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(root, "opRep"), "opResultSet");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element item = null;
            // The inner loop scans the whole set without breaking, so when two opResults share an
            // orderNo the later one wins. The work grows as payments times results.
            for (Element opResult : opResultSet.getChildren("opResult")) {
                String orderNo = JDomUtils.getChildTextTrim(opResult, "orderNo");
                // The null check keeps an opResult without orderNo from matching. A payment whose
                // bank serial number is null matches nothing and ends UNKNOWN.
                if (orderNo != null && orderNo.equals(paymentInfo.getBankSerialNo())) {
                    item = opResult;
                }
            }
            if (item == null) {
                // An unlisted item gets the note 银行未返回该笔明细 together with the header code "0" and
                // message. For example, a set listing only S2 leaves S1 UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("银行未返回该笔明细",
                        "ParserUtil_1", "ebg-aqap-banks-bjb-dc"), code, bankResponse.getResponseMessage());
                continue;
            }
            // A missing result falls to the final else and gives UNKNOWN. errMsg is the item's
            // own, not the header's.
            String result = JDomUtils.getChildTextTrim(item, "result");
            String errMsg = JDomUtils.getChildTextTrim(item, "errMsg");
            // Item codes differ from the order query: here 0 is success and 4 is failure, while
            // there 4 is success and 3 is failure.
            if ("0".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", result, errMsg);
            } else if ("4".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", result, errMsg);
            } else if ("3".equals(result)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                        "ParserUtil_11", "ebg-aqap-banks-bjb-dc"), result, errMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", result, errMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }
}

/*
 * Queries the state of one payment and maps the reply onto it. pack sends the batch sequence and
 * the serial of the first payment. parse reads the list only when the head says BIZ_SUCCESS, and
 * then uses only the first entry's txStatus and its status code and message. That code and message
 * are stored with whichever state is set. A batch size of 1 keeps each request to one payment,
 * which matches pack's use of get(0).
 */
package kd.ebg.aqap.banks.scb.h2h.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scb.h2h.Constants;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Packer;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * State of one payment (company or oversea) by its batch sequence and serial (bizType
 * QUERY_BATCH_PAY). Only the payment's own txStatus closes it: BCC_PAY_SUCCESS succeeds,
 * BCC_PAY_FAIL and BCC_PAY_ID_NOT_EXIST fail; a failed or unanswered query leaves it unknown.
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, so pack and parse only need the first payment.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element simulator = new Element("simulator");
        JDomUtils.addChild(simulator, SCBH2H_Packer.createHead(Constants.QUERY_BATCH_PAY));
        Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
        JDomUtils.addChild(reqPara, "reqCount", "1");
        JDomUtils.addChild(reqPara, "batchSequence", paymentInfo.getBankBatchSeqId());
        JDomUtils.addChild(JDomUtils.addChild(reqPara, "list"), "serialNo", paymentInfo.getBankDetailSeqId());
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse rsp = SCBH2H_Parser.parseHeader(root);
        List<Element> lists = null;
        // The list is read only on BIZ_SUCCESS; for any other code it stays null.
        if (Constants.BIZ_SUCCESS.equalsIgnoreCase(rsp.getResponseCode())) {
            lists = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(root, "body"), "rspPara").getChildren("list");
        }
        // A non-success head, and a success reply without list entries, both set the payments to
        // UNKNOWN with the head's code and message. BIZ_FAIL in the test takes this path.
        if (lists == null || lists.isEmpty()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认",
                    "QueryPayImpl_0", "ebg-aqap-banks-scb-h2h"), rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // Only the first entry is read, and its sequence is not compared with the payment; the
        // test's empty sequences still map.
        Element list = lists.get(0);
        String txStatus = JDomUtils.getChildTextTrim(list, "txStatus");
        Element status = JDomUtils.getChildElement(list, "status");
        String code = JDomUtils.getChildTextTrim(status, "code");
        String msg = JDomUtils.getChildTextTrim(status, "msg");
        if (Constants.BCC_PAY_SUCCESS.equalsIgnoreCase(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功",
                    "QueryPayImpl_1", "ebg-aqap-banks-scb-h2h"), code, msg);
        } else if (Constants.BCC_PAY_FAIL.equalsIgnoreCase(txStatus) || Constants.BCC_PAY_ID_NOT_EXIST.equalsIgnoreCase(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                    "QueryPayImpl_2", "ebg-aqap-banks-scb-h2h"), code, msg);
        } else if (Constants.BCC_PAY_RCVED.equalsIgnoreCase(txStatus) || Constants.BCC_PAY_SUBMTTING.equalsIgnoreCase(txStatus)
                || Constants.BCC_PAY_SUBMT_SUCCESS.equalsIgnoreCase(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                    "QueryPayImpl_3", "ebg-aqap-banks-scb-h2h"), code, msg);
        } else {
            // Any other txStatus, such as BCC_PAY_UNKNOWN in the test, gives UNKNOWN rather than
            // FAIL.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认",
                    "QueryPayImpl_0", "ebg-aqap-banks-scb-h2h"), code, msg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return Constants.QUERY_BATCH_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款状态查询", "QueryPayImpl_4", "ebg-aqap-banks-scb-h2h");
    }
}

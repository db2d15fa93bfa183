/*
 * Asks the bank for the outcome of one single transfer and maps its state onto the payment. pack
 * names the transfer by payer account and ERPJnlNo, which is the detail serial that PaymentImpl
 * sent as the head's ERPJnlNo. The head of the query itself carries a freshly generated sequence.
 * parse checks the head's return code first, and reads the body's trsState and errMsg only when
 * the query was accepted.
 */
package kd.ebg.aqap.banks.hbb.dc.service.payment.single;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔转账结果查询，以转账时的 ERPJnlNo 查询；状态码与代发明细相同（C 成功，F 失败，BH 处理中）。
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final String TRANCODE = "eb2e-transfer.TransferQry";

    public int getBatchSize() {
        return 1;
    }

    public void configFactory(ConnectionFactory factory) {
        String s = "/eb2e/" + TRANCODE + ".do?";
        // Same URI scheme as the transfer, with TransferQry as the trancode and the same
        // userPassword bank parameter.
        s = s + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=1&_locale=zh_CN";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ebank_root = new Element("Message");
        // Each query gets its own new serial in the head, while the transfer it asks about is
        // named by the body's ERPJnlNo.
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead(TRANCODE, Sequence.genSequence()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "payerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "ERPJnlNo", paymentInfo.getBankDetailSeqId());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = HeadParser.parserCommonInfo(root);
        // A rejected query tells nothing about the transfer, so the payment stays UNKNOWN and the
        // body is not read.
        if (!"00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            Element body = root.getChild("Body");
            // Example: trsState C gives SUCCESS, F gives FAIL and BH gives SUBMITED. The
            // comparison ignores case, so c counts as C.
            String returnCode = JDomUtils.getChildText(body, "trsState");
            String errMsg = JDomUtils.getChildText(body, "errMsg");
            if ("C".equalsIgnoreCase(returnCode)) {
                // For a bank state, the stored code is trsState and the message is errMsg, not the
                // head's code and message.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-hbb-dc", new Object[0]), returnCode, errMsg);
            } else if ("F".equalsIgnoreCase(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-hbb-dc", new Object[0]), returnCode, errMsg);
            } else if ("BH".equalsIgnoreCase(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "QueryPayImpl_3", "ebg-aqap-banks-hbb-dc", new Object[0]), returnCode, errMsg);
            } else {
                // Any other state, such as Z, is UNKNOWN, so an unlisted bank state never counts
                // as success or failure.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), returnCode, errMsg);
            }
        }
        // Returns the request's list; its one payment was updated in place.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "TransferQry";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账结果查询（eb2e-transfer.TransferQry）", "QueryPayImpl_4", "ebg-aqap-banks-hbb-dc", new Object[0]);
    }
}

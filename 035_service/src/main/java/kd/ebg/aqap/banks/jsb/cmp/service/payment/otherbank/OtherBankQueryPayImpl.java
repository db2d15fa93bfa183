/*
 * Asks the bank for the status of a cross-bank transfer sent earlier and maps the answer onto the
 * payment. pack identifies the transfer by the date it was submitted and the serial used in the
 * original payment message. parse first checks the reply's response code, then turns the jnlStat
 * value into success, failure, still processing or unknown. Only one payment can be queried per
 * request.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.payment.otherbank;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Packer;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final Logger logger = LoggerFactory.getLogger(OtherBankQueryPayImpl.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "03020104A0239";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询企业交易流水状态。", "OtherBankQueryPayImpl_0",
                "ebg-aqap-banks-jsb-cmp", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {

        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The same one-payment limit as getBatchSize; index 0 below is then the only payment.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款。",
                    "OtherBankQueryPayImpl_1", "ebg-aqap-banks-jsb-cmp", new Object[0]));
        }

        // This query message gets its own fresh 16-character sequence. The transfer being queried
        // is identified by the body fields, not by this header serial.
        Element root = Packer.buildHead("00003020104A0239", Sequence.gen16Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        // The submit success time gives the original request date in yyyyMMdd form.
        JDomUtils.addChild(body, "reqDate", paymentInfos[0].getSubmitSuccessTime()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The same bank batch sequence id that OtherBankPayImpl put in the transfer's message
        // header.
        JDomUtils.addChild(body, "reqSerialNo", paymentInfos[0].getBankBatchSeqId());

        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root,
                RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // A failed query only means no status came back, so the payments become UNKNOWN, not FAIL.
        // They can be queried again.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            logger.info("交易状态:" + "交易未确认");
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "OtherBankQueryPayImpl_2",
                            "ebg-aqap-banks-jsb-cmp", new Object[0]),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            Element body = root.getChild("body");
            body.getChildTextTrim("busiStat");
            String jnlStat = body.getChildTextTrim("jnlStat");
            String jnlMsg = body.getChildTextTrim("jnlMsg");
            // "S" maps to SUCCESS, "F" to FAIL, and "A", "P" or "W" to SUBMITED (still
            // processing). Any other value, including a missing element, gives UNKNOWN. The bank's
            // jnlStat and jnlMsg are stored as the response code and message.
            if ("S".equals(jnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "OtherBankQueryPayImpl_3",
                                "ebg-aqap-banks-jsb-cmp", new Object[0]),
                        jnlStat, jnlMsg);
            } else if ("F".equals(jnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "OtherBankQueryPayImpl_4",
                                "ebg-aqap-banks-jsb-cmp", new Object[0]),
                        jnlStat, jnlMsg);
            } else if ("A".equals(jnlStat) || "P".equals(jnlStat) || "W".equals(jnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "OtherBankQueryPayImpl_5",
                                "ebg-aqap-banks-jsb-cmp", new Object[0]),
                        jnlStat, jnlMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "OtherBankQueryPayImpl_2",
                                "ebg-aqap-banks-jsb-cmp", new Object[0]),
                        jnlStat, jnlMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Unwraps the raw reply through Parser before parse receives it.
     */
    @Override
    public String recv(InputStream inputStream) {
        return Parser.parseRecvMsg(super.recv(inputStream));
    }

}

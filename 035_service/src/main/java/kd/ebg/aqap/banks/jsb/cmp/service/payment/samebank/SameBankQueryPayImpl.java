/*
 * Asks the bank for the status of one earlier same-bank transfer and maps the answer onto that
 * payment's state. pack builds a query from the payment's submit date and bank batch sequence id.
 * parse first checks the response code in the head, then reads the journal status from the body. A
 * query with a non-0_0000 code leaves the payment UNKNOWN rather than FAIL, so only a jnlStat of F
 * in an accepted reply marks the payment failed.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.payment.samebank;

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

public class SameBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final Logger logger = LoggerFactory.getLogger(SameBankQueryPayImpl.class);

    @Override
    public int getBatchSize() {
        // Matches the single-payment check in pack.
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
        return ResManager.loadKDString("查询企业交易流水状态。", "SameBankQueryPayImpl_0", "ebg-aqap-banks-jsb-cmp");
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("不支持批量付款。", "SameBankQueryPayImpl_1", "ebg-aqap-banks-jsb-cmp"));
        }
        // The query carries its own freshly generated request number in the head; the payment's id
        // goes into reqSerialNo in the body instead.
        Element root = Packer.buildHead("00003020104A0239", Sequence.gen16Sequence());
        Element body = JDomUtils.getChildElement(root, "body");
        // 查询日期
        JDomUtils.addChild(body, "reqDate",paymentInfos[0].getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // 交易流水号
        JDomUtils.addChild(body, "reqSerialNo",paymentInfos[0].getBankBatchSeqId());
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Any code other than 0_0000 leaves every payment UNKNOWN and stores the head's code and
        // message, without reading the body.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SameBankQueryPayImpl_2", "ebg-aqap-banks-jsb-cmp"),
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            // From here the reply must contain a body element, and the journal status and message,
            // not the head's code, are stored as the result.
            Element body = root.getChild("body");
            String busiStat = body.getChildTextTrim("busiStat");
            String JnlStat = body.getChildTextTrim("jnlStat");
            String jnlMsg = body.getChildTextTrim("jnlMsg");
            // S gives SUCCESS, F gives FAIL, and A, P or W give SUBMITED; any other value,
            // including a missing jnlStat read as null, falls to UNKNOWN.
            if ("S".equals(JnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "SameBankQueryPayImpl_3", "ebg-aqap-banks-jsb-cmp"),
                        JnlStat, jnlMsg);
            } else if ("F".equals(JnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SameBankQueryPayImpl_4", "ebg-aqap-banks-jsb-cmp"),
                        JnlStat, jnlMsg);
            } else if ("A".equals(JnlStat) || "P".equals(JnlStat) || "W".equals(JnlStat)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SameBankQueryPayImpl_5", "ebg-aqap-banks-jsb-cmp"),
                        JnlStat, jnlMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SameBankQueryPayImpl_2", "ebg-aqap-banks-jsb-cmp"),
                        JnlStat, jnlMsg);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 解析接收到的数据，取得业务数据
     */
    @Override
    public String recv(InputStream inputStream) {
        // Same receive path as the pay class: the raw reply passes through Parser.parseRecvMsg
        // before parse sees it.
        String body = super.recv(inputStream);
        return Parser.parseRecvMsg(body);
    }
}

/*
 * Asks the bank for the outcome of a single transfer that SingleBankPayImpl sent. pack builds a
 * DealQueryTransfer message from a new sequence and the payment's bank reference, sent as
 * billCode. doBiz sends that message with Packer.getMessage, and parse maps the reply's retCode
 * onto the payment state. Any exception from packing, sending or parsing is rethrown as a service
 * exception that carries the original message.
 */
package kd.ebg.aqap.banks.nyb.dc.service.payment.single;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.util.Packer;
import kd.ebg.aqap.banks.nyb.dc.service.util.Parser;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SingleBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SingleBankQueryPayImpl.class);

    public int getBatchSize() {
        return 1;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "DEAL0011";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询单笔支付结果", "SingleBankQueryPayImpl_0", "ebg-aqap-banks-nyb-dc", new Object[0]);
    }

    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The header takes a freshly generated sequence rather than the payment's batch id, so
        // each query goes out as a separate message.
        Element root = Packer.buildHead(Sequence.gen18Sequence(), "DealQueryTransfer");
        Element body = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.addChild(body, "entity");
        // An empty reference means the pay reply gave no bill code, so there is nothing to look
        // up; doBiz wraps this pay-unknown exception into a service exception.
        if (StringUtils.isEmpty(paymentInfos[0].getBankRefID())) {
            String errorMsg = ResManager.loadKDString("billCode为空，无法同步交易结果。", "SingleBankQueryPayImpl_8", "ebg-aqap-banks-nyb-dc", new Object[0]);
            throw EBExceiptionUtil.payUnknownException(errorMsg);
        }

        JDomUtils.addChild(entity, "billCode", paymentInfos[0].getBankRefID());
        String requestStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return requestStr;
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // The header response is used here only for logging and for the message text; the state
        // itself comes from retCode inside the body entity.
        BankResponse response = Parser.parser(root);

        logger.info("状态:" + response.getResponseCode());
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element res_body = JDomUtils.getChildElement(root, "body");
        // If the entity element is missing, the next line throws a NullPointerException, and doBiz
        // reports it as a service exception.
        Element entity = res_body.getChild("entity");
        // retCode: 000000 success, 000001 failed, 000002 still processing, others unknown
        String retCode = entity.getChildText("retCode");
        if ("000000".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "SingleBankQueryPayImpl_2", "ebg-aqap-banks-nyb-dc", new Object[0]),
                    retCode,
                    response.getResponseMessage()
            );
        } else if ("000001".equals(retCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "SingleBankQueryPayImpl_3", "ebg-aqap-banks-nyb-dc", new Object[0]),
                    retCode,
                    response.getResponseMessage()
            );
        } else if ("000002".equals(retCode)) {
            // "000002" leaves the payment SUBMITED, the same state the pay step sets when the bank
            // accepts a transfer.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "SingleBankQueryPayImpl_4", "ebg-aqap-banks-nyb-dc", new Object[0]),
                    retCode,
                    response.getResponseMessage()
            );
        } else {
            // A missing retCode element yields null, and the literal-first equals calls let it
            // fall through to here as UNKNOWN instead of throwing.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "SingleBankQueryPayImpl_1", "ebg-aqap-banks-nyb-dc", new Object[0]),
                    retCode,
                    response.getResponseMessage()
            );
        }

        // The whole list is returned, although only its first entry was updated, since the batch
        // size is 1.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        try {
            String requestStr = pack(request);

            String responseStr = Packer.getMessage(requestStr);

            return parse(request, responseStr);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("通不付款结果出现异常:%s。", "SingleBankQueryPayImpl_5", "ebg-aqap-banks-nyb-dc", new Object[0]), e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }
}

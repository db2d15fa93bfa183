/*
 * Sends one same-bank transfer to the bank and records whether it was accepted. doBiz has pack
 * build a DealTransfer XML message from the single payment, sends it through Packer.getMessage,
 * and hands the reply to parse. parse stores the returned bill code as the bank reference and
 * marks the payment SUBMITED or UNKNOWN. An error while packing becomes a pay-fail exception, but
 * an error during sending or parsing becomes a pay-unknown exception, because by then the message
 * may already have gone out. The final result is then fetched by SingleBankQueryPayImpl, which is
 * named as the default query class.
 */
package kd.ebg.aqap.banks.nyb.dc.service.payment.single;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.util.Packer;
import kd.ebg.aqap.banks.nyb.dc.service.util.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SingleBankPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SingleBankPayImpl.class);

    /**
     * A batch size of 1 matches pack, which refuses requests holding more than one payment.
     */
    public int getBatchSize() {
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return SingleBankQueryPayImpl.class;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "DEAL0010";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "SingleBankPayImpl_0", "ebg-aqap-banks-nyb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments flagged as same-bank match, so for payments chosen here bankFlag below is
        // written as "0".
        return paymentInfo.is2SameBank();
    }

    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        // An empty request passes this check and then fails at paymentInfos[0]; doBiz turns that
        // error into a pay-fail exception.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款。", "SingleBankPayImpl_1", "ebg-aqap-banks-nyb-dc", new Object[0]));
        }
        // The batch sequence id and the transaction name go into the header built by Packer; the
        // body element is then looked up under the returned root.
        Element root = Packer.buildHead(paymentInfos[0].getBankBatchSeqId(), "DealTransfer");
        Element body = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.addChild(body, "entity");
        JDomUtils.addChild(entity, "billCode", paymentInfos[0].getBankBatchSeqID());
        JDomUtils.addChild(entity, "payerAccount", paymentInfos[0].getAccNo());
        JDomUtils.addChild(entity, "payerName", paymentInfos[0].getAccName());
        JDomUtils.addChild(entity, "receiveAccount", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(entity, "receiveName", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(entity, "depositCode", paymentInfos[0].getIncomeCnaps());
        JDomUtils.addChild(entity, "tradeMoney", paymentInfos[0].getAmount().toString());
        // Only urgentFlag uses "1" for yes. The next three flags use "0" for yes: a payment to an
        // individual gives privateFlag "0", and a company payee gives "1".
        JDomUtils.addChild(entity, "urgentFlag", paymentInfos[0].is2Urgent()? "1" : "0");
        JDomUtils.addChild(entity, "privateFlag", paymentInfos[0].is2Individual()? "0" : "1");
        JDomUtils.addChild(entity, "cityFlag", paymentInfos[0].is2SameCity()? "0" : "1");
        JDomUtils.addChild(entity, "bankFlag", paymentInfos[0].is2SameBank()? "0" : "1");
        JDomUtils.addChild(entity, "tradeMemo", paymentInfos[0].getExplanation());
        String requestStr = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        return requestStr;
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The reply is decoded with the same request charset that pack used to encode the message.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parser(root);
        Element res_body = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.getChildElement(res_body, "entity");

        String billCode = entity.getChildText("billCode");
        logger.info("状态:" + response.getResponseCode());

        // The bill code is stored before the response code is checked, so even an UNKNOWN result
        // keeps the reference that SingleBankQueryPayImpl needs; that class refuses to query
        // without it.
        paymentInfos.get(0).setBankRefID(billCode);
        // Any code other than "000000" leaves the state UNKNOWN rather than FAIL, so the query
        // step decides the final outcome.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "",
                    response.getResponseCode(),
                    response.getResponseMessage()
            );
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "",
                    "000000", ResManager.loadKDString("付款请求提交银行成功。", "SingleBankPayImpl_2", "ebg-aqap-banks-nyb-dc", new Object[0])
            );
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // Packing is wrapped separately because nothing has been sent yet, and a failure here can
        // safely be reported as a plain pay failure.
        String requestStr = "";
        try {
            requestStr = pack(request);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("付款出现异常:%s。", "SingleBankPayImpl_3", "ebg-aqap-banks-nyb-dc", new Object[0]), e.getMessage());
            throw EBExceiptionUtil.payFailException(errorMsg, e);
        }

        try {
            // From this point the bank may have received the request, so any exception, including
            // a parse error, is reported as an unknown result.
            String responseStr = Packer.getMessage(requestStr);

            return parse(request, responseStr);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("付款出现异常:%s。", "SingleBankPayImpl_3", "ebg-aqap-banks-nyb-dc", new Object[0]), e.getMessage());
            throw EBExceiptionUtil.payUnknownException(errorMsg, e);
        }
    }
}

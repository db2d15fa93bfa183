/*
 * Asks the bank for the state of one earlier transfer by its enterprise journal number and the day
 * it was sent, then turns the reply into a payment state. The query carries a fresh journal number
 * of its own in the Head; the payment's batch sequence goes in Body/HisERPJnlNo. The day is
 * normally the payment's submit time, unless a bank parameter supplies an 8-character test date.
 * Only a Head code of "000000" with a first Map whose TrsResultCode is also "000000" yields
 * SUCCESS. A failed Head, a missing List or Map, or any other result code all leave the payment
 * UNKNOWN. OutterQueryPayImpl reuses all of this, including the transaction code.
 */
package kd.ebg.aqap.banks.sde.dc.services.payment.inner;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.SDEDCMetaDataImpl;
import kd.ebg.aqap.banks.sde.dc.utils.SDEPackerUtils;
import kd.ebg.aqap.banks.sde.dc.utils.SDEParserUtils;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔交易状态查询(B2EOneTrsStateQry): asks for the payment by the journal number it was sent under
 * and the day it was sent.
 */
public class InnerQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // pack builds the body from the first payment only.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo info = request.getPaymentInfos().get(0);
        // The query's own Head journal number is newly generated, so it never reuses the number
        // the payment was sent under.
        Element root = SDEPackerUtils.createRootWithHead(Sequence.genSequence(), getBizCode());
        Element body = JDomUtils.addChild(root, "Body");
        // This is the value InnerPayImpl wrote as Head/ERPJnlNo, for example "B1", which links the
        // query to the payment.
        JDomUtils.addChild(body, "HisERPJnlNo", info.getBankBatchSeqId());
        // The bank's test system may run on another date: an 8-digit signDate4Test replaces the day sent.
        String trsDate = RequestContextUtils.getBankParameterValue(SDEDCMetaDataImpl.signDate4Test);
        // Only the length is checked. "20261130" replaces the day, while a value such as
        // "2026-11-30" (10 characters) or an empty one falls back to the submit time.
        if (StringUtils.isEmpty(trsDate) || trsDate.length() != 8) {
            // A submit time of 2026-12-01T10:00:00 gives TrsDate "20261201"; this fallback needs
            // the payment's submit time to be set.
            trsDate = info.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        }
        JDomUtils.addChild(body, "TrsDate", trsDate);
        return JDomUtils.root2String(root, "GBK");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String bankResponse) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = SDEParserUtils.parseRspToRoot(bankResponse);
        BankResponse response = SDEParserUtils.parseResponse(root);
        // A failed query says nothing of the payment.
        if (!"000000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "InnerQueryPayImpl_0", "ebg-aqap-banks-sde-dc"),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // Body is looked up with getChildElementNotNull, whereas List may be absent and is tested
        // for null on the next line.
        Element list = JDomUtils.getChildElement(JDomUtils.getChildElementNotNull(root, "Body"), "List");
        // Only the first Map is read, which matches the single payment per query.
        Element map = list == null ? null : list.getChild("Map");
        if (map == null) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行未返回该笔交易", "InnerQueryPayImpl_1", "ebg-aqap-banks-sde-dc"),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // JDOM returns null when the child is missing, and null never equals "000000", so a Map
        // without TrsResultCode ends as UNKNOWN.
        String resultCode = map.getChildTextTrim("TrsResultCode");
        String result = map.getChildTextTrim("TrsResult");
        // Only "000000" settles the payment; any other result is left for a person to check.
        if ("000000".equals(resultCode)) {
            // From here the bank's result code and result text become the payment's status and
            // message, replacing the Head's code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "InnerQueryPayImpl_2", "ebg-aqap-banks-sde-dc"), resultCode, result);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "InnerQueryPayImpl_0", "ebg-aqap-banks-sde-dc"), resultCode, result);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // OutterQueryPayImpl does not override getBizCode, so both query classes post to
        // /eweb/B2EOneTrsStateQry.do.
        SDEPackerUtils.configFactory(connectionFactory, getBizCode());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "B2EOneTrsStateQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账结果查询", "InnerQueryPayImpl_3", "ebg-aqap-banks-sde-dc");
    }
}

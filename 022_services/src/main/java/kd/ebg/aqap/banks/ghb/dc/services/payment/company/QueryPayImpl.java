/*
 * Asks the bank for the outcome of one earlier transfer under trans code ZTSA63Q04 and maps the
 * answer onto the payment's state. pack sends a newly generated message serial, with the payment's
 * detail serial as ORIGSEQNO. parse throws on any RETCODE other than 000000, then maps TRNSTATE to
 * SUCCESS, FAIL, SUBMITED or UNKNOWN, with ERRMSG as the bank message.
 */
package kd.ebg.aqap.banks.ghb.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Packer;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔转账结果查询：按原交易流水号（付款时的明细流水号）查询交易状态
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The query gets its own SEQNO from getSeqNo; the detail serial is the SEQNO the payment
        // itself was sent under, so it goes in ORIGSEQNO instead.
        Element root = GHB_DC_Packer.createHead(GHB_DC_Packer.getSeqNo(), getBizCode());
        JDomUtils.addChild(root, "ORIGSEQNO", paymentInfo.getBankDetailSeqId());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = GHB_DC_Parser.parseString2Root(rspStr);
        BankResponse response = GHB_DC_Parser.parseResponse(root);
        // Unlike PaymentImpl.parse, a failing code throws here without setting any state, e.g.
        // RETCODE E3 surfaces as an error.
        ParserUtils.checkRspCode(response, "000000");
        // 交易状态：S 成功，F 失败，P 处理中，其他未知
        String state = ParserUtils.checkUnNullableElement(root, "TRNSTATE");
        String msg = root.getChildTextTrim("ERRMSG");
        if ("S".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_0", "ebg-aqap-banks-ghb-dc"), state, msg);
        } else if ("F".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPayImpl_1", "ebg-aqap-banks-ghb-dc"), state, msg);
        } else if ("P".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_2", "ebg-aqap-banks-ghb-dc"), state, msg);
        } else {
            // Any other value, e.g. Z, is UNKNOWN.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_3", "ebg-aqap-banks-ghb-dc"), state, msg);
        }
        // Returns the request's list, whose only entry was updated in place above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/ghbankgayway4ent/rest/gayway");
        factory.setHttpHeader("content-type", "application/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63Q04";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账结果查询", "QueryPayImpl_4", "ebg-aqap-banks-ghb-dc");
    }
}

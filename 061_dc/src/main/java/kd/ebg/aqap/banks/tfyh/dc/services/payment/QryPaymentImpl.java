/*
 * Queries the final state of one transfer sent by PaymentImpl. pack finds the transfer by the
 * billCode that PaymentImpl stored on the payment. parse confirms the reply refers to that same
 * bill code, then maps the bank's bankRetCode onto SUCCESS, FAIL, SUBMITED or UNKNOWN. A missing
 * bill code stops the query before any request is built.
 */
package kd.ebg.aqap.banks.tfyh.dc.services.payment;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tfyh.dc.services.Packer;
import kd.ebg.aqap.banks.tfyh.dc.services.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔付款状态查询的报文组装和解析。
 */
public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    // 视为银行处理中的状态码
    private static final String[] submitedCode = new String[]{"1", "3", "4", "5", "6"};

    @Override
    public int getBatchSize() {
        // Returns 0, like the payment class.
        return 0;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {

        //1、获得批量交易里的所有交易数据。
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The first payment is read before the size check, and more than one payment is rejected.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据付款账号查询单笔转账交易结果接口不支持批量付款状态同步。",
                    "QryPaymentImpl_0", "ebg-aqap-banks-tfyh-dc"));
        }
        // The header uses the payment's detail sequence id as its serial.
        Element request = Packer.buildTranHead("QueryTransfer", paymentInfo.getBankDetailSeqId());

        //3、付款状态查询的具体报文内容。
        //3.1、
        Element body = request.getChild("body");
        Element entity = JDomUtils.addChild(body, "entity");
        JDomUtils.addChild(entity, "voucherType", "1");
        //付款时记录的单据号
        String billCode = PaymentInfoSysFiled.get(paymentInfo, "billCode");
        // An empty bill code raises a pay-unknown exception rather than a service failure, and no
        // request is built.
        if (StringUtils.isEmpty(billCode)) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("单据号billCode为空。",
                    "QryPaymentImpl_8", "ebg-aqap-banks-tfyh-dc"));
        }
        JDomUtils.addChild(entity, "billCode", billCode);
        return JDomUtils.root2String(request, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankResponse) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element responseElement = JDomUtils.string2Root(bankResponse, RequestContextUtils.getCharset());

        //1、银行公共响应解析
        BankResponse bankOut = Parser.parser(responseElement);
        if (!StringUtils.isEmpty(bankOut.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款同步失败 :%s。", "QryPaymentImpl_7", "ebg-aqap-banks-tfyh-dc"), bankOut.getResponseMessage()));
        }
        Element body = responseElement.getChild("body");
        Element entity = JDomUtils.getChildElement(body, "entity");

        String sysBillCode = PaymentInfoSysFiled.get(paymentInfo, "billCode");
        String billCode = JDomUtils.getChildText(entity, "billCode");
        // The stored bill code must equal the one echoed in the reply entity; any difference
        // throws, and no payment state is set.
        if (!sysBillCode.equals(billCode)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款同步失败 :单据号(billCode)返回的不匹配。",
                    "QryPaymentImpl_2", "ebg-aqap-banks-tfyh-dc"));
        }
        Element listEl = body.getChild("list");
        JDomUtils.getChildText(listEl, "retCode");
        String retMsg = JDomUtils.getChildText(listEl, "retMsg");
        // The payment state is decided by bankRetCode in the list element, not by the entity's
        // fields.
        String state = JDomUtils.getChildText(listEl, "bankRetCode");
        String stateMsg = JDomUtils.getChildText(listEl, "bankRetMsg");
        // The reply message and the bank status message are joined with a comma and kept with the
        // state.
        String message = retMsg + "," + stateMsg;
        if ("0".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QryPaymentImpl_3", "ebg-aqap-banks-tfyh-dc"),
                    state, message);
        } else if ("2".equals(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QryPaymentImpl_4", "ebg-aqap-banks-tfyh-dc"),
                    state, message);
        } else if (Arrays.asList(submitedCode).contains(state)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QryPaymentImpl_5", "ebg-aqap-banks-tfyh-dc"),
                    state, message);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QryPaymentImpl_6", "ebg-aqap-banks-tfyh-dc"),
                    state, message);
        }
        return new EBBankPayResponse(paymentInfos);

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This matches the QueryTransfer code that pack writes into the request header.
        return "QueryTransfer";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}

/*
 * Queries the bank for the state of one company payment sent by either payment class in this
 * package, and maps the returned state code onto PaymentState. pack puts the payment's bank detail
 * sequence id into a BODY element as SERIALNO and wraps it with CommonUtil.getPackerData under the
 * company query business code. parse reads TRAN_STATE and STATE_DESC from the BODY of the element
 * that CommonUtil.resSuccessCheck returns. Both methods read only the first payment of the
 * request, which matches the batch size of 1.
 */
package kd.ebg.aqap.banks.crbc.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * <p>对公付款（跨行|同行）状态查询-行内</p>
 * 按明细逐笔查询，getBatchSize为 1。
 *
 */
public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // A batch size of 1 is what lets pack and parse take index 0 without looking at the rest
        // of the list.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        //业务报文
        Element body = new Element("BODY");
        //业务序号. 就是明细id
        JDomUtils.addChild(body, "SERIALNO", paymentInfo.getBankDetailSeqId());
        String requestStr = CommonUtil.getPackerData(Constants.COMPANY_PAYMENT_QUERY, body);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element element = CommonUtil.resSuccessCheck(res);
        //业务报文
        Element body = element.getChild("BODY");
        // JDOM's getChildText returns null when TRAN_STATE is absent, and null matches none of the
        // codes below, so it ends in UNKNOWN.
        String status = body.getChildText("TRAN_STATE");// 90,95代表成功
        String retMsg = body.getChildText("STATE_DESC");// 状态描述
        if ("90".equals(status) || "95".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, PaymentState.SUCCESS.getCnName(),
                    status, retMsg);
        } else {
            if ("92".equals(status) || "99".equals(status)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, PaymentState.FAIL.getCnName(), status,
                        retMsg);
            } else {
                // Codes 50 and 41 to 45 leave the payment SUBMITED, that is, still pending. For
                // example, "43" keeps that state and records "43" with its description.
                if ("50".equals(status) || "41".equals(status) || "42".equals(status) || "43".equals(status)
                        || "44".equals(status) || "45".equals(status)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(),
                            status, retMsg);
                }else {
                    // Any code not listed, such as "70", becomes UNKNOWN rather than FAIL, so an
                    // unrecognised code never marks a payment failed. The code and the description
                    // are stored in every branch.
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(),
                            status, retMsg);
                }
            }
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "kdev";
    }

    @Override
    public String getBizCode() {
        return Constants.COMPANY_PAYMENT_QUERY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公付款查询(跨行/同行)", "CompanyQueryPayImpl_0", "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setUri("/presystem/access");
    }
}

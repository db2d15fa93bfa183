/*
 * Queries the outcome of a batch submitted by IndividualPayImpl. pack sends only the batch number
 * and the batch payment code under the query transaction code. parse checks the reply header, then
 * walks the returned STRUCT rows, finds each payment by its detail sequence id (the SERIALNO sent
 * at payment time), and maps the row's TRAN_STATE to success, failure, submitted or unknown.
 * Payments the bank does not return keep whatever state they had. A reply without ARRAY marks the
 * whole batch unknown.
 */
package kd.ebg.aqap.banks.crbc.dc.service.payment.individual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    EBGLogger logger = EBGLogger.getInstance().getLogger(IndividualQueryPayImpl.class);


    @Override
    public int getBatchSize() {
        return 100;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // BODY
        Element body = new Element("BODY");

        JDomUtils.addChild(body, "BATCH_NO", paymentInfo.getBankBatchSeqId());
        // BSN_CODE tells the bank which batch interface the batch number belongs to, while the
        // HEAD carries the query code.
        JDomUtils.addChild(body, "BSN_CODE", Constants.INDIVIDUAL_PAYMENT);

        String requestStr = CommonUtil.getPackerData(Constants.INDIVIDUAL_PAYMENT_QUERY, body);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String res) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element element = CommonUtil.resSuccessCheck(res);
        Element body = element.getChild("BODY");
        Element array = body.getChild("ARRAY");
        if(array == null) {
            // With no ARRAY at all, each payment becomes UNKNOWN with empty bank code and message,
            // and parsing stops.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), "", "");
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        List<Element> list = array.getChildren("STRUCT");
        Map<String, PaymentInfo> paymentInfoHashMap = new HashMap<>(16);
        for(PaymentInfo paymentInfo : paymentInfos) {
            // Keys are detail sequence ids; if two payments share one, the later one replaces the
            // earlier and only it can be matched.
            paymentInfoHashMap.put(paymentInfo.getBankDetailSeqId(), paymentInfo);
        }
        for(Element arrayElement : list) {
            String serialNo = arrayElement.getChildText("SERIALNO");
            String status = arrayElement.getChildText("TRAN_STATE");
            String retMsg = arrayElement.getChildText("HOST_MSG");

            PaymentInfo paymentInfo = paymentInfoHashMap.get(serialNo);
            // A row whose SERIALNO matches no payment, or has no SERIALNO, is logged and skipped.
            if(paymentInfo == null) {
                logger.info("银行返回的ERP流水{}无法匹配付款", serialNo);
                continue;
            }
            // "90" maps to SUCCESS; "92" and "99" map to FAIL; "50" and "41" through "45" map to
            // SUBMITED.
            if("90".equals(status)) {
                //成功
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, PaymentState.SUCCESS.getCnName(), status, retMsg);
                continue;
            }
            if("92".equals(status) || "99".equals(status)) {
                //失败
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, PaymentState.FAIL.getCnName(), status, retMsg);
                continue;
            }
            if("50".equals(status) || "41".equals(status) || "42".equals(status) || "43".equals(status) || "44".equals(status) || "45".equals(status)) {
                //已提交
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, PaymentState.SUBMITED.getCnName(), status, retMsg);
                continue;
            }
            // Any other code, including a row with no TRAN_STATE, leaves the payment UNKNOWN but
            // records the code and HOST_MSG.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName(), status, retMsg);
        }
        // The response carries the full request list, including payments no row matched, whose
        // state is unchanged.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }


    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return Constants.INDIVIDUAL_PAYMENT_QUERY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私付款查询", "IndividualQueryPayImpl_0",
                "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/presystem/access");
    }
}

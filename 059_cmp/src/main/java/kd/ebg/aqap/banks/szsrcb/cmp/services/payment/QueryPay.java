/*
 * Asks the bank for the status of a previously submitted transfer, one payment per request. pack
 * builds an XML message with transaction code 03020104A0239, a newly generated request number, the
 * payment's submit date and its bank batch sequence id, and wraps it with Common.createCommonMsg.
 * recv unwraps the raw reply through Common.parseRecvMsg before parse reads it. parse first checks
 * the head response code and then maps the body's busiStat to a payment state for all payments in
 * the request.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.payment;

import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Common;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPay extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * pack reads only the first payment of the array, so a batch size of 1 keeps each query to a
     * single payment.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {

        return Common.parseRecvMsg(super.recv(inputStream));

    }

    @Override
    public String pack(BankPayRequest paymentInfos) {
        PaymentInfo[] paymentInfoAsArray = paymentInfos.getPaymentInfoAsArray();

        String tr_code = "03020104A0239";
        // A fresh sequence per query identifies this query message, while reqSerialNo below
        // identifies the transfer being queried.
        String req_no = Sequence.genSequence();
        //head的构造
        Element ap = Packer.createCommonHead(tr_code, req_no, "0");
        Element body = ap.getChild("body");
        //reqDate	String	S(8)	交易提交深圳农商行的日期
        String d = LocalDateUtil.formatDate(paymentInfoAsArray[0].getSubmitSuccessTime());
        JDomUtils.addChild(body, "reqDate", d);
        //reqSerialNo	String	S(24)	请求流水号。要求：唯一标识一次交易
        JDomUtils.addChild(body, "reqSerialNo", paymentInfoAsArray[0].getBankBatchSeqId());

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest poRequest, String bankResponseMsg) {

        List<PaymentInfo> paymentInfos = poRequest.getPaymentInfos();//获取支付记录
        String encoding = RequestContextUtils.getCharset();//获取字符编码
        Element ap = JDomUtils.string2Root(bankResponseMsg, encoding);//转成xml
        Element head = ap.getChild("head");//解析head标签
        BankResponse bankResponse = Common.parseBankResponse(head);
        // A head code other than "0_0000" means the query itself got no usable answer. The
        // payments are then marked UNKNOWN, not FAIL, with the head code and message as the bank
        // detail.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPay_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);

        }

        Element body = ap.getChild("body");
        // 业务状态
        String busiStat = body.getChildTextTrim("busiStat");
        String errMsg = body.getChildTextTrim("jnlMsg");
        if ("S".equals(busiStat)) {//交易成功
            // On success the fixed localized text is used as the bank message, so jnlMsg is not
            // recorded.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPay_1", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), busiStat, ResManager.loadKDString("交易成功", "QueryPay_1", "ebg-aqap-banks-szsrcb-cmp", new Object[0]));
        } else if ("F".equals(busiStat)) {//交易失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPay_2", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), busiStat, errMsg);
        } else if ("P".equals(busiStat) || "A".equals(busiStat)) {//银行处理中, 交易处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPay_3", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), busiStat, errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPay_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), busiStat, errMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

}

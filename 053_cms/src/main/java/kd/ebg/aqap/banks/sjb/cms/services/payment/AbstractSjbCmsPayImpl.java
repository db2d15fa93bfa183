/*
 * Shared base of the submit services. Subclasses supply pack, batch size and query class. This
 * class unwraps replies through TCommon and lets PaymentParser.parsePay set states on the
 * request's PaymentInfo objects.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment;

import java.io.InputStream;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

/**
 * 付款提交的共同部分：应答去掉包头后按受理结果定状态，结果由各自的查询得知。
 */
public abstract class AbstractSjbCmsPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        PaymentParser.parsePay(request.getPaymentInfos(), response);
        // The returned response wraps the request's own list, which now carries the states set by
        // parsePay.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String recv(InputStream inputStream) {
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String getDeveloper() {
        return null;
    }
}

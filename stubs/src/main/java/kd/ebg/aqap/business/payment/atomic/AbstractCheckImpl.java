package kd.ebg.aqap.business.payment.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.Rule;
import kd.ebg.egf.common.framework.bank.api.IBankService;

/**
 * Stand-in for the platform's check of payments before they are sent: doBiz runs the bank's rules on
 * each payment and fails a payment with the messages of the rules it breaks.
 */
public abstract class AbstractCheckImpl implements IBankService {
    /** The bank's own rules for one payment. */
    public abstract List<Rule> rule(PaymentInfo paymentInfo);

    public EBBankPayResponse doBiz(BankPayRequest request) {
        for (PaymentInfo paymentInfo : request.getPaymentInfos()) {
            List<String> broken = new ArrayList<>();
            List<Rule> rules = rule(paymentInfo);
            if (rules != null) {
                for (Rule rule : rules) {
                    if (!rule.isPass()) {
                        broken.add(rule.getMessage());
                    }
                }
            }
            if (!broken.isEmpty()) {
                String message = String.join(" ", broken);
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, message, "", message);
            }
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "check";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款前校验", "AbstractCheckImpl_0", "ebg-aqap-business");
    }
}

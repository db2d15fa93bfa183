package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform's pretreatment base: sets the chosen payment class and records the route. */
public abstract class PretreatmentTrace implements IPretreat {
    public void setImplClassName(PaymentInfo paymentInfo, String implClassName) {
        paymentInfo.setImplClassName(implClassName);
    }

    /** Records "pretreatment -> chosen class" on the payment. */
    public void setPayRouteTrace(PaymentInfo paymentInfo) {
        paymentInfo.setPayRouteTrace(getClass().getSimpleName() + " -> " + paymentInfo.getImplClassName());
    }

    public boolean isPay(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}

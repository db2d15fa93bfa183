package kd.ebg.aqap.business.payment.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.route.PayTypeEnum;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the platform's pretreatment base: tells the kinds of payment apart, reads the bank's
 * settings, sets the chosen payment class and records the route ("conditions -> chosen class").
 */
public abstract class PretreatmentTrace implements IPretreat {
    private final List<String> route = new ArrayList<>();

    public void setImplClassName(PaymentInfo paymentInfo, String implClassName) {
        paymentInfo.setImplClassName(implClassName);
    }

    /** Records "pretreatment[: conditions] -> chosen class" on the payment. */
    public void setPayRouteTrace(PaymentInfo paymentInfo) {
        paymentInfo.setPayRouteTrace(trace(route) + " -> " + paymentInfo.getImplClassName());
        route.clear();
    }

    /** Records the steps the pretreatment noted and the class it chose. */
    public void setPayRouteTrace(PaymentInfo paymentInfo, BusiImplInfo busiImplInfo) {
        List<String> steps = new ArrayList<>(route);
        steps.addAll(busiImplInfo.getNodes());
        String chosen = busiImplInfo.getImplName() != null ? busiImplInfo.getImplName() : paymentInfo.getImplClassName();
        paymentInfo.setPayRouteTrace(trace(steps) + " -> " + chosen);
        route.clear();
    }

    /** Notes one condition of the route, e.g. ("Amount: 100", ">", "50000") and whether it held. */
    public void addRoute(boolean matched, String subject, String operator, String value) {
        route.add(subject + " " + operator + " " + value + " = " + matched);
    }

    private String trace(List<String> steps) {
        return getClass().getSimpleName() + (steps.isEmpty() ? "" : ": " + String.join(", ", steps));
    }

    /** The shown name of a payment field label, e.g. "subBizType=". */
    public String getPaymentPropertyTranslate(String property) {
        return ResManager.loadKDString(property, "PretreatmentTrace_" + property, "ebg-aqap-business");
    }

    /** Whether the bank's setting of that key has that value. */
    public boolean assertBusinessConfig(String key, String value) {
        return value != null && value.equalsIgnoreCase(EBContext.getContext().getPropertyValues().get(key));
    }

    /** Whether the setting of that key for that account (else for the bank) has that value. */
    public boolean assertAccountConfig(String key, String value, String accNo) {
        String configured = EBContext.getContext().getPropertyValues().get(key + "@" + accNo);
        if (configured == null) {
            configured = EBContext.getContext().getPropertyValues().get(key);
        }
        return value != null && value.equalsIgnoreCase(configured);
    }

    public boolean isPay(PaymentInfo paymentInfo) {
        return is(PayTypeEnum.PAY, paymentInfo);
    }

    public boolean isPay_for_salary(PaymentInfo paymentInfo) {
        return is(PayTypeEnum.SALARY, paymentInfo);
    }

    public boolean isPay_for_capital_allocation(PaymentInfo paymentInfo) {
        return is(PayTypeEnum.CAPITAL_ALLOCATION, paymentInfo);
    }

    public boolean isPay_for_overseaPay(PaymentInfo paymentInfo) {
        return is(PayTypeEnum.OVERSEA_PAY, paymentInfo);
    }

    public boolean isPay_for_linkPay(PaymentInfo paymentInfo) {
        return is(PayTypeEnum.LINK_PAY, paymentInfo);
    }

    private static boolean is(PayTypeEnum type, PaymentInfo paymentInfo) {
        return type.getName().equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /** A payment to a person rather than a company. */
    public boolean isIndividual(PaymentInfo paymentInfo) {
        return paymentInfo.is2Individual();
    }

    /** A payment to an account at the payer's own bank. */
    public boolean isSameBank(PaymentInfo paymentInfo) {
        return paymentInfo.is2SameBank();
    }

    /** A payment of several items sent as one batch. */
    public boolean isMerge(PaymentInfo paymentInfo) {
        return paymentInfo.is2Merge();
    }

    /** The payment's use is salary. */
    public boolean isSalaryUseCN(PaymentInfo paymentInfo) {
        return useIs(paymentInfo, ResManager.loadKDString("工资", "PretreatmentTrace_0", "ebg-aqap-business"));
    }

    /** The payment's use is reimbursement. */
    public boolean isReimUseCN(PaymentInfo paymentInfo) {
        return useIs(paymentInfo, ResManager.loadKDString("报销", "PretreatmentTrace_1", "ebg-aqap-business"));
    }

    /** The payment's use is a transfer within the group: up to the head account, or down from it. */
    public boolean isTransferUseCN(PaymentInfo paymentInfo) {
        return isTransferUpUseCN(paymentInfo)
                || useIs(paymentInfo, ResManager.loadKDString("下拨", "PretreatmentTrace_2", "ebg-aqap-business"));
    }

    /** The payment's use is a transfer up to the group's head account. */
    public boolean isTransferUpUseCN(PaymentInfo paymentInfo) {
        return useIs(paymentInfo, ResManager.loadKDString("上划", "PretreatmentTrace_3", "ebg-aqap-business"));
    }

    private static boolean useIs(PaymentInfo paymentInfo, String use) {
        return paymentInfo.getUseCn() != null && use.equals(paymentInfo.getUseCn().trim());
    }
}

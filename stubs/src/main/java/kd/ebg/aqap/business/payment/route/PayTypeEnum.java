package kd.ebg.aqap.business.payment.route;

/** Stand-in for the platform: the kinds of payment (a payment's sub business type) the routes tell apart. */
public enum PayTypeEnum {
    PAY("pay"),
    SALARY("pay_for_salary"),
    CAPITAL_ALLOCATION("pay_for_capital_allocation"),
    OVERSEA_PAY("overseaPay"),
    LINK_PAY("linkPay");

    private final String name;

    PayTypeEnum(String name) {
        this.name = name;
    }

    /** The sub business type a payment of this kind carries. */
    public String getName() {
        return name;
    }
}

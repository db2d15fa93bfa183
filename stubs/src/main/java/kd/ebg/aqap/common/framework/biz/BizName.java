package kd.ebg.aqap.common.framework.biz;

/** Stand-in for the platform: the kinds of business a bank version's services do. */
public enum BizName {
    DETAIL, PAY, OVERSEAPAY
}

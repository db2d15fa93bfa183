package kd.ebg.aqap.business.payment.atomic;

/** Stand-in for the platform: what a pretreatment chose for a payment. */
public class BusiImplInfo {
}

package kd.ebg.aqap.common.entity.biz.status;

/** Stand-in for the platform: the states a payment moves through. */
public enum PaymentState {
    SUBMITTING, SUBMITED, SUCCESS, FAIL, UNKNOWN
}

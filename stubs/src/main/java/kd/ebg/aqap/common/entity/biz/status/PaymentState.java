package kd.ebg.aqap.common.entity.biz.status;

/** Stand-in for the platform: the states a payment moves through, with their Chinese names. */
public enum PaymentState {
    SUBMITTING("提交中"), SUBMITED("已提交"), SUCCESS("交易成功"), FAIL("交易失败"), UNKNOWN("交易结果未知");

    private final String cnName;

    PaymentState(String cnName) {
        this.cnName = cnName;
    }

    public String getCnName() {
        return cnName;
    }
}

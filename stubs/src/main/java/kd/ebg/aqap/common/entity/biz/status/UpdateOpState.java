package kd.ebg.aqap.common.entity.biz.status;

/** Stand-in for the platform: what the platform is to do with a payment's stored state after a call. */
public enum UpdateOpState {
    PAY_FAIL(1);

    private final int id;

    UpdateOpState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

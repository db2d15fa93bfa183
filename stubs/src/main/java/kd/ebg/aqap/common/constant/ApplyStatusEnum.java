package kd.ebg.aqap.common.constant;

/** Stand-in for the platform: the states of an application (e.g. a signing request) to the bank. */
public enum ApplyStatusEnum {
    SUCCESS(1), PENDING_GRANT(2), FAIL(3), CANCEL_APPLY(4);

    private final int id;

    ApplyStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

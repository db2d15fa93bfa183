package kd.ebg.aqap.banks.uob.dc.services;

/**
 * The bank's API paths, each appended to the gateway address (UOBUtil.url).
 */
public enum Api {
    /**
     * Each path begins with a slash because it is appended straight to the gateway address.
     */
    BALANCE("/accounts/balance"),
    DETAIL("/accounts/transactions"),
    PAYMENT("/payments"),
    QUERY_PAYMENT("/payments/status");

    private final String name;

    Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

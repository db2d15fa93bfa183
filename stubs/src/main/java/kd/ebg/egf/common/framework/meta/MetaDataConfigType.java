package kd.ebg.egf.common.framework.meta;

/** Stand-in for the platform: the kinds of settings a bank version's metadata groups its login settings in. */
public enum MetaDataConfigType {
    PGP_CONFIG("pgp_config");

    private final String name;

    MetaDataConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

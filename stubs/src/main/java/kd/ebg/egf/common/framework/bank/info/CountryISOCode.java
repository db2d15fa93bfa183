package kd.ebg.egf.common.framework.bank.info;

/** Stand-in for the platform: a country's ISO 3166 codes. */
public class CountryISOCode {
    private final String eChart2;

    public CountryISOCode(String eChart2) {
        this.eChart2 = eChart2;
    }

    /** The ISO 3166 alpha-2 code, e.g. "SG". */
    public String geteChart2() {
        return eChart2;
    }
}

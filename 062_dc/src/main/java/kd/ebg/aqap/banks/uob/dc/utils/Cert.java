/*
 * Pairs raw keystore bytes with their password so one value carries both from the certificate
 * lookup to keystore loading.
 */
package kd.ebg.aqap.banks.uob.dc.utils;

public class Cert {
    private final byte[] stream;
    private final char[] pwd;

    public Cert(byte[] stream, char[] pwd) {
        this.stream = stream;
        this.pwd = pwd;
    }

    public byte[] getStream() {
        return stream;
    }

    public char[] getPwd() {
        return pwd;
    }
}

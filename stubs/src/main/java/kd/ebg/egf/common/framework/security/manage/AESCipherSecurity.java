package kd.ebg.egf.common.framework.security.manage;

/**
 * Stand-in for the platform's store of secrets (certificates and keys kept for a customer). The stand-in
 * keeps a secret as text "VERSION:BASE64DATA"; a text without a version is version 0 (see DesUtil for
 * what the version means).
 */
public class AESCipherSecurity {
    public CipherInfo getCipherInfo(String stored) {
        CipherInfo info = new CipherInfo();
        String text = stored == null ? "" : stored.trim();
        int colon = text.indexOf(':');
        if (colon > 0 && text.substring(0, colon).chars().allMatch(Character::isDigit)) {
            info.setCipherVersion(Integer.parseInt(text.substring(0, colon)));
            info.setCipherData(text.substring(colon + 1));
        } else {
            info.setCipherVersion(0);
            info.setCipherData(text);
        }
        return info;
    }
}

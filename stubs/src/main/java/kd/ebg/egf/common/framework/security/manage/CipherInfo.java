package kd.ebg.egf.common.framework.security.manage;

import lombok.Data;

/** Stand-in for the platform: a stored secret as read back, its cipher version and data, and the decoded bytes. */
@Data
public class CipherInfo {
    private int cipherVersion;
    /** The data in Base64. */
    private String cipherData;
    private byte[] fileBytes;
}

package kd.ebg.aqap.common.model;

import lombok.Data;

/** Stand-in for the platform: a stored certificate or key file, its content kept encrypted (CipherInfo text). */
@Data
public class CertInfo {
    private String certID;
    private String customID;
    private String certPassword;
    private String fileContent;
}

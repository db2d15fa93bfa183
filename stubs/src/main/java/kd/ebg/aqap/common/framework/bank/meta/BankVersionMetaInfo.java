package kd.ebg.aqap.common.framework.bank.meta;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** Stand-in for the platform: what names a bank version (for a metadata class that is no template's). */
@Getter
@Builder
public class BankVersionMetaInfo {
    private String bankVersionID;
    private String bankShortName;
    private String bankVersionName;
    private String bankName;
    private String description;
    private List<String> keyNames;
}

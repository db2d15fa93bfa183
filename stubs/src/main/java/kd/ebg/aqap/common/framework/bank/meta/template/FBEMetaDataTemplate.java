package kd.ebg.aqap.common.framework.bank.meta.template;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the platform's metadata template: keeps what a connector sets in baseConfigInit and
 * metaDataInit, which init() runs in that order.
 */
@Getter
@Setter
public abstract class FBEMetaDataTemplate {
    private String exchangeProtocol;
    private int timeOut;
    private String charSet;
    private String bankName;
    private String bankVersionID;
    private String bankShortName;
    private String bankVersionName;
    private String description;
    private List<String> keyNames;

    public abstract void baseConfigInit();

    public abstract void metaDataInit();

    public void init() {
        baseConfigInit();
        metaDataInit();
    }
}

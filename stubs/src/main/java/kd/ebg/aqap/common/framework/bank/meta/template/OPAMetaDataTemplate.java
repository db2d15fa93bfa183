package kd.ebg.aqap.common.framework.bank.meta.template;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyFunItem;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the platform: the metadata template of bank versions that call a bank's open platform
 * (an HTTPS API) directly. As FBEMetaDataTemplate, with the API's path and the functions a customer can
 * switch on.
 */
public abstract class OPAMetaDataTemplate extends FBEMetaDataTemplate {
    /** The path of the bank's API under its host. */
    @Getter
    @Setter
    private String uri;

    /** HTTPS, UTF-8 and 3 minutes, unless a connector sets its own. */
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    /** The functions a customer can switch on; none unless a connector says. */
    public List<BankPropertyFunItem> getBankPropertyFunItems() {
        return new ArrayList<>();
    }

    /** Whether the bank version is listed in the platform's other client; true unless a connector says. */
    public boolean showInJdy() {
        return true;
    }
}

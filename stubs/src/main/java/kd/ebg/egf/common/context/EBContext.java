package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.framework.conf.IParameter;
import lombok.Data;

/**
 * Stand-in for the platform's request context, one per thread: bank version, bank login parameters
 * (the front-end's "ip" and "exchangePort" among them), property values, charset and running params.
 */
@Data
public class EBContext {
    private static final ThreadLocal<EBContext> CURRENT = new ThreadLocal<>();

    private String bankVersionID;
    private String charsetName = "UTF-8";
    private String exchangeProtocol = "HTTP";
    private int timeOut;
    private Map<String, String> bankParameters = new HashMap<>();
    /** Property values by item key; per-account values under "key@accNo". */
    private Map<String, String> propertyValues = new HashMap<>();
    private Map<String, Object> runningParams = new HashMap<>();

    public static EBContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(EBContext context) {
        CURRENT.set(context);
    }

    public IParameter getParameter() {
        return bankParameters::get;
    }
}

package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.model.bank.BankAcnt;
import lombok.Data;

/**
 * Stand-in for the platform's request context, one per thread: bank version, bank login and customer,
 * bank login parameters (the front-end's "ip" and "exchangePort" among them), property values, charset,
 * running params, and what a service notes while it runs (process flag, connection, errors, result).
 */
@Data
public class EBContext {
    private static final ThreadLocal<EBContext> CURRENT = new ThreadLocal<>();

    private String bankVersionID;
    private String bankLoginID;
    private String customID;
    /** The platform's sequence number of this request to the bank. */
    private String bankRequestSeq;
    private String charsetName = "UTF-8";
    private String exchangeProtocol = "HTTP";
    private int timeOut;
    private Map<String, String> bankParameters = new HashMap<>();
    /** Property values by item key; per-account values under "key@accNo". */
    private Map<String, String> propertyValues = new HashMap<>();
    private Map<String, String> runningParams = new HashMap<>();
    /** The account the request is about, where it is about one. */
    private BankAcnt acnt;
    private String bizName;
    /** Set when the front-end is reached through the platform's proxy; connections are then SSLConnection. */
    private String proxyType;
    /** The connection a service keeps for its own send and receive. */
    private IConnection connection;
    /** How far the service got: one of AbstractImpl's PROCESS_ constants, 0 before packing. */
    private int processFlag;
    private Throwable exceptionMsg;
    /** An error raised after the request went out, so the payment's outcome is unknown. */
    private Throwable throwableAfterSend;
    /** What a service keeps between its steps. */
    private Object result;
    private boolean unitTest;
    /** The reply a unit test hands in instead of the bank's. */
    private String unitTestData;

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

package kd.ebg.aqap.banks.srcb.dc.services.login;

/**
 * The login lock of one bank login ID: its services ask it for the token, one at a time, so that a
 * login is made once and its token shared.
 */
public class LoginAccess {
    private final String key;

    public LoginAccess(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The cached token of the bank login, logging in first when there is none. */
    public synchronized String getToken() {
        return new LoginImpl().getToken();
    }
}

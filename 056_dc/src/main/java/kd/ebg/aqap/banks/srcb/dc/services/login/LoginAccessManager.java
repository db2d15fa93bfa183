/*
 * Hands out one shared LoginAccess object per bank login ID so that every caller for the same
 * login works against the same lock object. Entries live in a static set that is only ever added
 * to.
 */
package kd.ebg.aqap.banks.srcb.dc.services.login;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.ebg.egf.common.context.RequestContextUtils;

public class LoginAccessManager {
    private static Set<LoginAccess> accessSet = new HashSet<>();

    /**
     * Reads the bank login ID from the current request context and delegates to the synchronized
     * lookup below.
     */
    public static LoginAccess searchLock() {
        String bankLoginId = RequestContextUtils.getRequestContext().getBankLoginID();
        return searchLock(bankLoginId);
    }

    //一个账号 共用一个登录锁
    public static synchronized LoginAccess searchLock(String bankLoginId) {

        // Linear scan for an existing entry with this key. Because the method is synchronized, two
        // callers can never both miss and create separate objects for one ID.
        Iterator<LoginAccess> it = accessSet.iterator();
        while (it.hasNext()) {
            LoginAccess next = it.next();
            if (next.getKey().equals(bankLoginId)) {
                return next;
            }
        }

        LoginAccess loginAccess = new LoginAccess(bankLoginId);
        accessSet.add(loginAccess);

        return loginAccess;
    }

}

/*
 * Keeps one process-wide bank login session id and renews it when there is none yet or when the
 * last login is older than sessionTime. Callers take the shared instance from getLoginAndOut and
 * then call getLoginSessionId. On renewal it builds a signed login message around a fresh sequence
 * number, sends it through a connection from the inherited factory, and parses the session id out
 * of the reply. A failed renewal clears the cached id, so the next caller tries to log in again.
 */
package kd.ebg.aqap.banks.xmb.dc.service.loginout;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class LoginAndOut extends AbstractImpl {
    private static LoginAndOut loginAndOut = null;
    private String loginSessionId = null;
    private Date lastLoginTime;
    // 会话有效期：8小时，超时后重新登录获取sessionId
    private long sessionTime = 8 * 3600 * 1000;

    private LoginAndOut() {

    }

    /**
     * Lazy creation is guarded by the class lock, so concurrent first calls still share one
     * instance and one cached session.
     */
    public static synchronized LoginAndOut getLoginAndOut() {
        if (null == loginAndOut) {
            loginAndOut = new LoginAndOut();
        }
        return loginAndOut;
    }

    /**
     * Synchronized on the shared instance, so callers that arrive while a login is in progress
     * wait and then reuse the new id instead of logging in again.
     */
    public synchronized String getLoginSessionId() throws EBServiceException {
        try {
            Date now = new Date();
            // lastLoginTime is only read when an id is cached, and it is set together with the id.
            // Example: a login at 09:00:00 and a call at 17:00:01 gives 28,801,000 ms, which is
            // more than 28,800,000, so a new login follows; exactly 8 hours is not renewed because
            // the test is strict.
            if (null == loginSessionId || now.getTime() - lastLoginTime.getTime() > sessionTime) {
                loginSessionId = getNewLoginSession();
                lastLoginTime = now;
            }
        } catch (Exception e) {
            // Dropping the id forces the next call to log in rather than return a session that may
            // no longer be valid.
            loginSessionId = null;
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
        return loginSessionId;
    }

    public void logout(){
    }

    private String getNewLoginSession() throws EBServiceException {
        String sessionId = null;
        try {
            String sequenceComm = Sequence.gen16Sequence();
            String loginMsg = LoginAndOutPacker.packLoginMsg(sequenceComm);
            String returnMsg = sendAndRcv4Login(loginMsg);
            sessionId = LoginAndOutParser.parserSessionId(returnMsg,
                    sequenceComm);
            return sessionId;
        } catch (EBServiceException ex) {
            // A service exception from packing or parsing is rethrown as is, so its message is not
            // wrapped a second time.
            throw ex;
        } catch (Exception e) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("登录获得Session异常.%s。",
                            "LoginAndOut_3", "ebg-aqap-banks-xmb-dc",
                            new Object[0]), e.getMessage()), e);
        }
    }

    public String sendAndRcv4Login(String signMsg) throws EBServiceException {
        try {
            ConnectionFactory connectionFactory = getConnectionFactory();
            // The header is set on the factory before getConnection, so the connection built from
            // it carries the GBK XML content type.
            connectionFactory.setHttpHeader("content-type", "application/xml; charset=GBK");
            IConnection connection = getConnection(connectionFactory);
            connection.openConnection();
            try (
                    OutputStream outputStream = connection.getOutputStream()) {
                // The whole request is written before the input stream is opened to read the
                // reply. Both streams are closed by try-with-resources.
                this.send(outputStream, signMsg);
                try (InputStream inputStream = connection.getInputStream()) {
                    String rcvMsg = this.recv(inputStream);
                    return rcvMsg;
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("登陆交易过程中发生异常,原因:%s, 请检查。",
                            "LoginAndOut_4", "ebg-aqap-banks-xmb-dc",
                            new Object[0]), e.getMessage()));
        }
    }
}

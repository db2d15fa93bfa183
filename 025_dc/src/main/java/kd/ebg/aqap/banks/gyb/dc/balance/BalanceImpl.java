/*
 * Balance query service. The framework calls configFactory to set the HTTP endpoint, then pack to
 * build the request XML, then parse to turn the reply into balances. Packing and parsing are
 * delegated to TodayBalancePacker and TodayBalanceParser. The password login parameter travels as
 * a URL query parameter rather than in the XML body.
 */
package kd.ebg.aqap.banks.gyb.dc.balance;

import java.net.URLEncoder;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    //日志
    private EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/New_B2E/Forward.do?SIGDATA=1&";

        // Reads "userCif" from the current request context and URL-encodes it as UTF-8, so
        // characters such as & or = cannot split the query string. Any exception is only logged,
        // and the URI is then set without the password part.
        try {
            String userPassword = RequestContextUtils.getParameter().getBankParameter("userCif");
            uri += "userPassword=" + (userPassword == null ? null : URLEncoder.encode(userPassword, "UTF-8"));
        } catch (Exception e) {
            logger.error("获取用户密码异常", e);
        }
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // Reports the current-account code even when the packer sends the fixed-deposit code for a
        // fixed account.
        return TodayBalancePacker.TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("贵阳银行余额查询", "BalanceImpl_0", "ebg-aqap-banks-gyb-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return new TodayBalancePacker().packTodayBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        return new TodayBalanceParser().parseTodayBalance(bankBalanceRequest, responseStr);
    }
}

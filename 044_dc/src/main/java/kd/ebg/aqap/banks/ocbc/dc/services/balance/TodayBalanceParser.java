/*
 * Turns the bank's XML balance reply into an EBBankBalanceResponse that holds a single BalanceInfo
 * for the requested account. parseTodayBalance first checks the header code through
 * OCBC_DC_Parser.parseHeader. It then reads ZHHA, BIZH, ZHYE and KYYE from opRep/opResult and
 * divides the amount fields by 100.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtils;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceParser {
    public static EBBankBalanceResponse parseTodayBalance(BankBalanceRequest rqst, String rsp) throws EBServiceException {
        EBBankBalanceResponse response = new EBBankBalanceResponse();
        Element root = JDomUtils.string2Root(rsp, RequestContextUtils.getCharset());
        Element opRep = root.getChild("opRep");
        BankResponse bankRsp = OCBC_DC_Parser.parseHeader(opRep);
        // Any header code other than "000000" (case ignored) throws a service exception with the
        // bank's code and message, so no balance is built.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));

        }
        Element opResult = opRep.getChild("opResult");
        String ZHHA = opResult.getChildTextTrim("ZHHA");
        String BIZH = opResult.getChildTextTrim("BIZH");
        String ZHYE = opResult.getChildTextTrim("ZHYE");
        String KYYE = opResult.getChildTextTrim("KYYE");

        BalanceInfo balance = new BalanceInfo();

        balance.setBankAcnt(rqst.getAcnt());
        balance.setBankCurrency(BIZH);

        // A reply whose ZHHA differs from the requested account number is still returned. It is
        // flagged through setError rather than thrown.
        if (!rqst.getAcnt().getAccNo().equalsIgnoreCase(ZHHA)) {
            balance.setError(BalanceUtils.inconsistentAcc());
        }

        // ZHYE is in hundredths: "12345" becomes 123.45, and a finer value such as "12345.6"
        // rounds away from zero to 123.46. When ZHYE is empty, the current balance stays unset and
        // an error is recorded.
        if (StringUtils.isNotEmpty(ZHYE)) {
            balance.setCurrentBalance(new BigDecimal(ZHYE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
        }
        else
        {
            balance.setError(ResManager.loadKDString("银行返回的当前余额为空。", "BalanceUtils_0", "ebg-egf-common",new Object[0]));
        }
        // KYYE is scaled the same way. When it is empty, the available balance stays unset and no
        // error is recorded.
        if (StringUtils.isNotEmpty(KYYE)) {

            balance.setAvailableBalance(new BigDecimal(KYYE).divide(new BigDecimal("100.00"), 2, BigDecimal.ROUND_UP));
        }
        // The balance time is the local clock at parse time, not a value read from the reply.
        balance.setBalanceDateTime(LocalDateTime.now());
        response.setBalances(Lists.newArrayList(balance));
        return response;

    }
}

/*
 * Builds the balance request as an ap root holding the shared head (trade code 200101, no file)
 * and a body with the account number and bank currency, then frames it with Packer under
 * encryption flag "0". The reply text goes to a new TodayBalanceParser for each call.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.balance;

import kd.ebg.aqap.banks.bjrcb.cmp.services.Packer;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Today's balance of one account, trade code 200101; TodayBalanceParser reads the reply.
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    public static final String trade_code = "200101";

    @Override
    public String pack(BankBalanceRequest request) {
        Element ap_root = new Element("ap");
        // file_flag "0" means no file goes with a balance request; null is passed because no
        // payment is involved.
        JDomUtils.addChild(ap_root, Packer.getCommonHead(trade_code, "0", null));
        Element body = JDomUtils.addChild(ap_root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency()); // 币种
        // GB18030 here matches the charset Packer counts bytes in for the length prefix, so
        // Chinese text keeps the length right.
        return Packer.packSendMsg(JDomUtils.element2StringPlain(ap_root, "GB18030"), "0");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        return new TodayBalanceParser().parseTodayBalance(request, response);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return trade_code;
    }

    @Override
    public String getBizDesc() {
        return "";
    }
}

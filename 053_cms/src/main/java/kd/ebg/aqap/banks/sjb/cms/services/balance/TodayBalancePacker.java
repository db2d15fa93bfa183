/*
 * Builds the request message for transaction 200108, which carries only the account and the
 * currency in its body. It uses the same steps as the historical packer: the context sequence
 * number, the shared head from TPacker, serialization in the context charset without a
 * declaration, and wrapping by TCommon.createCommonMsg.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 当日余额查询报文组装（交易代码 200108）
 * 报文体：acno 账号，cur_code 货币
 */
public class TodayBalancePacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalancePacker.class);

    public static String packTodayBalance(BankBalanceRequest req) throws EBServiceException {
        BankAcnt acnt = req.getAcnt();

        //获取报文交易流水号
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        //交易代码
        String tr_code = "200108";

        // The body child is taken from the tree this call returns, so the shared head must already
        // contain it.
        Element ap = TPacker.createCommonHead(tr_code, req_no);


        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", req.getBankCurrency());

        // The charset comes from the request context, the same source the parser uses to decode
        // the reply.
        final String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        return TCommon.createCommonMsg(xmlMsg);
    }

}

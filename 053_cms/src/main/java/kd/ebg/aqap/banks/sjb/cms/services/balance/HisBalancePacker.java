/*
 * Builds the request message for transaction 200501. The sequence number comes from the request
 * context and the shared head from TPacker. The body gets the account, the currency, two fixed
 * "01" codes, and the start and end dates. The XML is written without its declaration in the
 * context charset, then wrapped by TCommon.createCommonMsg.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import java.time.format.DateTimeFormatter;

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
 * 历史余额查询报文组装（交易代码 200501）
 * 报文体：acno 账号，cur_code 货币，cnt_type 钞汇，cycle 循环，begin_date 起始日期，end_date 结束日期
 */
public class HisBalancePacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalancePacker.class);

    public static String packHisBalance(BankBalanceRequest req) throws EBServiceException {
        BankAcnt acnt = req.getAcnt();

        //获取报文交易流水号
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        //交易代码
        String tr_code = "200501";

        Element ap = TPacker.createCommonHead(tr_code, req_no);

        // The body element is read back from the tree that createCommonHead returned, so that head
        // must already contain a body child.
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", req.getBankCurrency());
        JDomUtils.addChild(body, "cnt_type", "01");
        JDomUtils.addChild(body, "cycle", "01");
        // BASIC_ISO_DATE writes eight digits, yyyyMMdd, with no separators.
        JDomUtils.addChild(body, "begin_date", req.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "end_date", req.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));

        final String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        return TCommon.createCommonMsg(xmlMsg);
    }

}

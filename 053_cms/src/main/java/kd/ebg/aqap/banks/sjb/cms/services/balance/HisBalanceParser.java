/*
 * Turns a 200501 response into balance records. Any head code other than "0_0000" raises a service
 * exception. A missing or non-positive record_num returns an empty response. Otherwise the rows
 * come from a downloaded file when the head's file_flag is "1", or from serial_record inline.
 * TCommon.parseMFS splits the text, and parseBal maps each row.
 */
package kd.ebg.aqap.banks.sjb.cms.services.balance;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.sjb.cms.services.detail.RespFileUtils;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.BalanceUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HisBalanceParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceParser.class);

    public static EBBankBalanceResponse parseHisBalance(BankBalanceRequest req, String rspStr) {
        String encoding = RequestContextUtils.getCharset();

        Element ap = JDomUtils.string2Root(rspStr, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);

        // The code is compared ignoring case, and the bank's code and message are put into the
        // exception text.
        if (!"0_0000".equalsIgnoreCase(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }

        Element body = ap.getChild("body");
        List<BalanceInfo> balances = new ArrayList<>(8);

        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");

        // The counts stay -1 when absent. Text that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }

        // This check comes before the content is read, so an empty result never opens a file.
        if (recordNum <= 0) {
            logger.error("###本次历史余额查询返回结果为空。");
            return new EBBankBalanceResponse(balances);
        }

        // file_flag is read from the head, while file_name and serial_record are read from the
        // body.
        String file_flag = head.getChildTextTrim("file_flag");
        String content = "";
        if ("1".equalsIgnoreCase(file_flag)) {
            logger.info("##本次历史余额查询返回'文件'");
            String file_name = body.getChildTextTrim("file_name");
            //读取银行返回的文件内容
            content = new RespFileUtils().getRspFileData(file_name);
        } else {
            logger.info("###本次历史余额查询返回'报文'");
            content = body.getChildTextTrim("serial_record");
        }

        // fieldNum is passed on even when it is still -1, and each split row becomes one
        // BalanceInfo in order.
        for (String[] r : TCommon.parseMFS(content, recordNum, fieldNum)) {
            balances.add(parseBal(req, r));
        }
        return new EBBankBalanceResponse(balances);
    }

    /**
     * Uses column 0 as the balance and column 2 as the date and ignores column 1, so each row
     * needs at least three columns.
     */
    public static BalanceInfo parseBal(BankBalanceRequest req, String[] r) {
        String balance = r[0];      // 余额
        String date = r[2];         // 日期


        BalanceInfo balanceInfo = new BalanceInfo();
        // 银行账号
        BalanceUtil.setBankAcnt(balanceInfo, req.getAcnt());
        // 币种
        BalanceUtil.setBankCurrency(balanceInfo, req.getBankCurrency());

        // Six zeros are appended so the yy.MM.dd date can be parsed as a date-time, and the
        // balance is stamped at midnight of that day.
        BalanceUtil.setBalanceDateTime(balanceInfo, date + "000000", DateTimeFormatter.ofPattern("yy.MM.ddHHmmss"));

        BalanceUtil.setCurrentBalance(balanceInfo, balance);
        // 可用余额（无法提供时，与账面余额同值）
        BalanceUtil.setAvailableBalance(balanceInfo, balance);
        return balanceInfo;
    }

}

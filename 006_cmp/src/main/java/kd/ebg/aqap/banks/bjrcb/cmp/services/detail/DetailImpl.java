package kd.ebg.aqap.banks.bjrcb.cmp.services.detail;

import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.bjrcb.cmp.services.Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Statement lines of one account over a date range, trade code 200102: the bank gives them in the
 * reply or, where file_flag says so, in a file fetched by FileUtil; DetailParser reads both.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail {

    public static final String trade_code = "200102";

    @Override
    public String pack(BankDetailRequest request) {
        // Both dates are sent as yyyyMMdd, e.g. 2026-12-01 becomes 20261201.
        DateTimeFormatter yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
        Element ap_root = new Element("ap");
        // The request's file_flag is always "0"; whether lines come in a file is decided by the
        // reply's file_flag.
        JDomUtils.addChild(ap_root, Packer.getCommonHead(trade_code, "0", null));
        Element body = JDomUtils.addChild(ap_root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency()); // 币种
        JDomUtils.addChild(body, "begin_date", request.getStartDate().format(yyyyMMdd)); // 起始日期
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(yyyyMMdd)); // 截止日期
        // GB18030 must match the charset packSendMsg measures, or the length prefix will be wrong
        // for non-ASCII text.
        return Packer.packSendMsg(JDomUtils.element2StringPlain(ap_root, "GB18030"), "0");
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        // The parser's lines, whether inline or from a file, are wrapped in one response.
        return new EBBankDetailResponse(new DetailParser().parseTodayDetail(request, response));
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

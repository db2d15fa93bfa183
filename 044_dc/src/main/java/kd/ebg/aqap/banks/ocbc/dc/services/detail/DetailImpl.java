/*
 * Queries statement lines for one account and currency and picks the bank's today service or its
 * history service from the request's start date. pack makes that choice and stores it in the today
 * field. parse and configFactory both read the field, so pack must run for a request before either
 * of them, and an instance can only carry one request at a time. A today request sends only ZHHA
 * and BIZH; a history request also sends QSRQ and ZZRQ.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.detail;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.OCBC_DC_Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Statement lines of one account and currency: a range starting today asks for today's transactions
 * (TodayDetailParser), an earlier one for the history between QSRQ and ZZRQ (HisDetailParser).
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /** Whether the request in hand asks for today's transactions; set by pack. */
    private boolean today;

    @Override
    public String pack(BankDetailRequest request) {
        // A start date of today or later counts as today. A start of today gives true; a start of
        // yesterday gives false even when the end date is today.
        today = !request.getStartDate().isBefore(LocalDate.now());
        Element root = OCBC_DC_Packer.createRoot();
        Element reqParam = root.getChild("opReq").getChild("ReqParam");
        JDomUtils.addChild(reqParam, "ZHHA", request.getAcnt().getAccNo());
        JDomUtils.addChild(reqParam, "BIZH", request.getBankCurrency());
        if (!today) {
            // Dates go out as eight digits with no separators.
            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
            JDomUtils.addChild(reqParam, "QSRQ", request.getStartDate().format(format));
            JDomUtils.addChild(reqParam, "ZZRQ", request.getEndDate().format(format));
        }
        return OCBC_DC_Packer.createMessageWithHead(JDomUtils.root2String(root, RequestContextUtils.getCharset()));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        // Uses the parser that matches the branch pack chose; the today and history replies are
        // read by different parsers.
        return new EBBankDetailResponse(today ? TodayDetailParser.parseTodayDetail(request, response)
                : HisDetailParser.parseHisDetail(request, response));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The path follows the same flag, so the service called matches the message pack built.
        // getBizCode always names the today service and plays no part in this URI.
        factory.setUri("/" + (today ? "srv002_todayTransaction" : "srv003_hisTransaction"));
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "srv002_todayTransaction";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日及历史明细查询", "DetailImpl_0", "ebg-aqap-banks-ocbc-dc");
    }
}

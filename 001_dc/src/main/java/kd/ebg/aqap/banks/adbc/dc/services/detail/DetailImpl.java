/*
 * Answers both same-day and historical transaction detail queries by querying one day at a time
 * over the requested range. myDetail walks from the start date to the end date inclusive, calls
 * the inherited doBiz once per day, and joins all details into one response. The request's start
 * date is the day DetailPacker writes into the body, so myDetail advances it after each call.
 * parse hands each reply to DetailParser.
 */
package kd.ebg.aqap.banks.adbc.dc.services.detail;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.log.EBGLogger;

public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return myDetail(request);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return myDetail(request);
    }

    /**
     * Example: a range D to D+2 makes three doBiz calls. The start date goes D, D+1, D+2, and ends
     * at D+3, which is left on the request afterwards. If the start is after the end, there are no
     * calls and the response is empty.
     */
    public EBBankDetailResponse myDetail(BankDetailRequest request) {
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        List<DetailInfo> detailInfoList = new ArrayList<>(8);

        while (!startDate.isAfter(endDate)) {
            EBBankDetailResponse bankDetailResponse = doBiz(request);
            detailInfoList.addAll(bankDetailResponse.getDetails());
            startDate = startDate.plusDays(1);
            request.setStartDate(startDate);
        }
        return new EBBankDetailResponse(detailInfoList);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // getCurrentPage is passed as pageTag, which DetailPacker uses only in its error message.
        return new DetailPacker().packDetail(bankDetailRequest, getCurrentPage());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
        EBBankDetailResponse bankDetailResponse = new EBBankDetailResponse();
        // 在返回报文中解析出list<DetailInfo>
        DetailParser detailParser = new DetailParser();
        // The third argument is passed as an empty string on every call.
        List<DetailInfo> detailInfos = detailParser.parseDetail(request, rspStr, "");
        bankDetailResponse.setDetails(detailInfos);
        return bankDetailResponse;
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "eb.qry.023.1";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日及历史明细","DetailImpl_0","ebg-aqap-banks-adbc-dc");
    }
}

/*
 * Runs the paged current-day detail query against the bank using the same loop as the history
 * query, but packs requests with packTodayDetail, which sends QueryType 0 and no dates. Each round
 * opens a new connection, sends the request for the current offset tag, parses the reply with
 * DetailParser, adds the records, updates the running count on DetailPage and advances the tag.
 * The loop ends when isLastPage finds no records or the count reaches RecordTotal. Any exception
 * discards the gathered list and is rethrown wrapped as a service exception.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        return null;
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // detail calls doBiz directly, and pack and parse are not used on this path.
        return doBiz(request);
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest rqst) {
        List<DetailInfo> detailList = new ArrayList<>(1);
        try {
            DetailPage page = new DetailPage();
            page.setCurentNum(0);
            String pageTag = page.getFirstPageTag();
            String rspStr = null;
            DetailPacker detailPacker = new DetailPacker();
            DetailParser detailParser = new DetailParser();
            do {
                // The first pass sends tag "0"; later passes send the offset returned by
                // getNextPageTag.
                String rqstStr = detailPacker.packTodayDetail(rqst, pageTag);
                super.setDetailImpl();
                ConnectionFactory factory = getConnectionFactory();
                IConnection conn = getConnection(factory);
                // Every page uses its own freshly opened connection.
                openConnection(conn);
                try (OutputStream os = getOutputStream(conn)) {
                    send(os, rqstStr);
                    try (InputStream is = getInputStream(conn)) {
                        rspStr = recv(is);
                        final List<DetailInfo> detailInfos = detailParser.parseTodayDetail(rqst, rspStr);
                        detailList.addAll(detailInfos);
                        // The cumulative size is what isLastPage compares with RecordTotal; e.g.
                        // pages of 20 and 5 records against a total of 25 stop after the second
                        // page.
                        page.setCurentNum(detailList.size());
                        pageTag = page.getNextPageTag(rspStr, pageTag);
                    }
                }

            } while (!page.isLastPage(rspStr, pageTag));
            return new EBBankDetailResponse(detailList);
        } catch (Exception e) {
            // Exceptions from every stage, including parser service exceptions, are wrapped here,
            // so the caller gets no partial list.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public String getDeveloper() {
        return "";
    }


    @Override
    public String getBizCode() {
        // The code is the same as the history query's; the body's QueryType tells the two requests
        // apart.
        return "QRACHS";
    }

    @Override
    public String getBizDesc() {
        // Only this localized description differs from HisDetailImpl among the identifying
        // methods.
        return ResManager.loadKDString("当日明细", "TodayDetailImpl_0", "ebg-aqap-banks-cbhb-dc", new Object[0]);
    }

}

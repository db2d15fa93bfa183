/*
 * Runs the paged history-detail query against the bank. hisDetail calls doBiz, which does its own
 * packing and parsing rather than using pack and parse. On each round doBiz packs a request for
 * the current page tag, opens a new connection, sends the request and receives the reply. It then
 * parses the reply, appends the records, stores the running count on DetailPage and computes the
 * next tag, repeating until isLastPage reports the end. Any exception from any page is wrapped in
 * one service exception, so records from earlier pages are not returned.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        return null;
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        List<DetailInfo> detailList = new ArrayList<>(1);
        try {
            DetailPage page = new DetailPage();
            page.setCurentNum(0);
            String pageTag = page.getFirstPageTag();
            String rspStr = null;
            DetailPacker detailPacker = new DetailPacker();
            DetailParser detailParser = new DetailParser();
            final String bizSeqID = request.getHeader().getBizSeqID();
            do {
                String rqstStr = detailPacker.packHisDetail(request, pageTag);
                super.setDetailImpl();
                // A connection is obtained and opened anew for every page.
                ConnectionFactory factory = getConnectionFactory();
                IConnection conn = getConnection(factory);
                openConnection(conn);
                // Both streams are closed through try-with-resources after each page, with the
                // input stream closed before the output stream.
                try (OutputStream os = getOutputStream(conn)) {
                    send(os, rqstStr);
                    try (InputStream is = getInputStream(conn)) {
                        rspStr = recv(is);
                        final List<DetailInfo> detailInfos = detailParser.parseHisDetail(request, rspStr);
                        detailList.addAll(detailInfos);
                        // The running total is stored, not the page size, because isLastPage
                        // compares it with RecordTotal; records the parser skipped leave this
                        // total below the bank's count.
                        page.setCurentNum(detailList.size());
                        // isLastPage then reads this same response with the updated count, and the
                        // advanced tag is used only if another round runs.
                        pageTag = page.getNextPageTag(rspStr, pageTag);
                    }
                }
            } while (!page.isLastPage(rspStr, pageTag));
            return new EBBankDetailResponse(detailList);
        } catch (Exception e) {
            // Failures from packing, transport, parsing or paging all leave here as a single
            // service exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public String getDeveloper() {
        return "";
    }


    @Override
    public String getBizCode() {
        // The code is the same as the today query's, because the two requests differ only in
        // QueryType and in the dates.
        return "QRACHS";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史明细", "HisDetailImpl_0", "ebg-aqap-banks-cbhb-dc", new Object[0]);
    }

}

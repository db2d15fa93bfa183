/*
 * Fetches an account's historical transactions from the bank one page at a time and turns each
 * returned JSON record into a DetailInfo. For each page, doBiz has packHisDetail build a JSON
 * request and sign it through XMB_Packer, posts the signed text over a connection set up by
 * configFactory, and hands the reply to parseHisDetail. parseHisDetail checks the response code
 * through XMB_Parser before getDetailList maps the records. A DetailPage object supplies the first
 * page tag, decides when the last page has arrived and derives the next tag from each reply.
 * Records from all pages collect in one list, which is returned inside an EBBankDetailResponse.
 */
package kd.ebg.aqap.banks.xib.dc.service.detail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailPageImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // doBiz calls this on the factory it obtains before opening each page's connection, so
        // every page request carries this path and these headers.
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        // All pages append to this single list, so the response holds the records in the order the
        // pages arrived.
        List<DetailInfo> detailList = new ArrayList(1);
        //1、组包，分页查询
        try {
            DetailPage page = new DetailPage();
            String pageTag = page.getFirstPageTag();
            String rspStr = null;
            boolean lastPage;
            request.getHeader().getBizSeqID();
            // The loop body runs at least once, so the first page is always requested, even when
            // the bank has no records for the range.
            do {
                String rqstStr = packHisDetail(request, pageTag);
                ConnectionFactory factory = getConnectionFactory();
                configFactory(factory);
                IConnection conn = getConnection(factory);
                openConnection(conn);
                // The streams are nested, so the output stream stays open until this page's reply
                // has been read and parsed.
                try (OutputStream os = getOutputStream(conn)) {
                    send(os, rqstStr);
                    try (InputStream is = getInputStream(conn)) {
                        rspStr = recv(is);
                        List<DetailInfo> detailInfoList = parseHisDetail(request, rspStr);
                        detailList.addAll(detailInfoList);
                        // lastPage is computed from the tag that was just sent, before pageTag
                        // moves on, because getNextPageTag also receives that old tag.
                        lastPage = page.isLastPage(rspStr, pageTag);
                        //解析下一页的pagetag
                        pageTag = page.getNextPageTag(rspStr, pageTag);
                    }
                }
            } while (!lastPage);

            return new EBBankDetailResponse(detailList);

        } catch (Exception e) {
            // Any failure on any page ends the whole query, and records already read from earlier
            // pages are dropped.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * pageTag must be a decimal integer string; otherwise Integer.parseInt throws
     * NumberFormatException, which doBiz wraps. Start and end dates are sent as eight-digit
     * yyyyMMdd strings.
     */
    public String packHisDetail(BankDetailRequest bdr, String pageTag) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        LocalDate startDate = bdr.getStartDate();
        JsonObject body = new JsonObject();
        body.addProperty("accountNo", bdr.getAcnt().getAccNo());
        body.addProperty("startDate", DateUtil.formatDate(startDate, "yyyyMMdd"));
        body.addProperty("endDate", DateUtil.formatDate(bdr.getEndDate(), "yyyyMMdd"));
        logger.info("当前页面：" + Integer.parseInt(pageTag));
        body.addProperty("pageNo", Integer.parseInt(pageTag));
        // The page size is fixed at ten records per request.
        body.addProperty("pageSize", 10);
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109013", body);
        // The text that goes to the bank is whatever the signing service returns, not the unsigned
        // JSON built here.
        return XMB_Packer.sign(reqstMsg);
    }

    public List<DetailInfo> parseHisDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        BankAcnt bankAcnt = rqst.getAcnt();
        EBGLogger.getInstance().getLogger(this.getClass());
        String retMsgDecoded = rspStr;
        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        // Both a six-zero and a five-zero response code count as success; any other code raises an
        // exception that carries the bank's code and message.
        if (!"000000".equalsIgnoreCase(rsp.getResponseCode()) && !"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%1$s；返回码描述：%2$s。", "DetailPageImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        return this.getDetailList(retMsgDecoded, bankAcnt);
    }

    /**
     * Reads body.totalRecord first. Only when it is above zero is acctTranDetailList fetched, so
     * an empty result never touches that key. When the list is read, every array element becomes
     * one DetailInfo, whatever count totalRecord reports.
     */
    private List<DetailInfo> getDetailList(String retMsgDecoded, BankAcnt bankAcnt) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());
        List<DetailInfo> detailList = new ArrayList(16);
        // Every bare null literal outside string values becomes an empty JSON string before
        // parsing, so JSON nulls read back as empty strings rather than JsonNull.
        retMsgDecoded = DetailImpl.replaceNullLiterals(retMsgDecoded);
        logger.info(retMsgDecoded);
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        JsonObject body = jsonObject.get("body").getAsJsonObject();
        int totalRecord = body.get("totalRecord").getAsInt();
        if (totalRecord > 0) {
            JsonArray acctTranDetailList = body.get("acctTranDetailList").getAsJsonArray();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmss");
            for (int i = 0; i < acctTranDetailList.size(); i++) {
                DetailInfo detailInfo = new DetailInfo();
                detailInfo.setAccNo(bankAcnt.getAccNo());
                detailInfo.setAccName(bankAcnt.getAccName());
                JsonObject acctTranDetail = acctTranDetailList.get(i).getAsJsonObject();
                String tranDateStr = acctTranDetail.get("tranDate").getAsString();
                String tranTimeStr = acctTranDetail.get("tranTime").getAsString();
                // Because null literals become empty strings, a null tranTime also lands here. It
                // defaults to "000000", so the transaction time becomes the start of tranDate.
                if (StringUtils.isEmpty(tranTimeStr)) {
                    tranTimeStr = "000000";
                }

                String date = tranDateStr + tranTimeStr;
                try {
                    // The fourteen-digit date-plus-time string is parsed with a 24-hour pattern.
                    // Any parse failure of the date or the time becomes the date-format service
                    // exception.
                    detailInfo.setTransTime(LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    detailInfo.setTransDate(LocalDate.parse(tranDateStr, DateTimeFormatter.ofPattern("yyyyMMdd")));
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询结果日期格式不对！", "DetailPageImpl_2", "ebg-aqap-banks-xib-dc", new Object[0]), e);
                }

                String currency = acctTranDetail.get("currency").getAsString();
                detailInfo.setCurrency(currency);
                // An amount that was null in the reply is an empty string by this point, and
                // getAsBigDecimal throws NumberFormatException on it.
                BigDecimal creditAmt = acctTranDetail.get("creditAmt").getAsBigDecimal();
                BigDecimal debitAmt = acctTranDetail.get("debitAmt").getAsBigDecimal();
                detailInfo.setCreditAmount(debitAmt);
                detailInfo.setDebitAmount(creditAmt);
                BigDecimal closingBal = acctTranDetail.get("closingBal").getAsBigDecimal();
                detailInfo.setBalance(closingBal);
                String remarks = acctTranDetail.get("remarks").getAsString();
                detailInfo.setUseCn(remarks);
                detailInfo.setTransType("remarks");
                // The counterparty account, name and branch are copied as strings; a null in the
                // reply arrives here as an empty string.
                String cbsToAcctNo = acctTranDetail.get("cbsToAcctNo").getAsString();
                detailInfo.setOppAccNo(cbsToAcctNo);
                String cbsToAcctName = acctTranDetail.get("cbsToAcctName").getAsString();
                detailInfo.setOppAccName(cbsToAcctName);
                String cbsToAcctBranchNm = acctTranDetail.get("cbsToAcctBranchNm").getAsString();
                detailInfo.setOppBankName(cbsToAcctBranchNm);
                // Every record produced by this path is flagged as historical.
                detailInfo.setHistory(true);
                detailList.add(detailInfo);
            }
        }
        return detailList;
    }

    /**
     * doBiz never calls pack or parse; paging goes through packHisDetail and parseHisDetail
     * instead.
     */
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }


    public String getBizCode() {
        return null;
    }


    public String getBizDesc() {
        return null;
    }

}

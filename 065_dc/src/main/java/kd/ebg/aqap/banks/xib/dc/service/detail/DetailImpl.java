/*
 * Fetches account transaction details one day at a time, paging through each day. detail walks the
 * requested range and narrows the request's end date to each single day before calling doBiz. pack
 * takes that end date as the query date and reads the page number from the page state held by the
 * superclass. getDetailList updates that same state: it marks the last page and advances the page
 * counter when a page is full. Each row becomes a DetailInfo with the bank's debit and credit
 * swapped. Its receipt number is made unique within the page.
 */
package kd.ebg.aqap.banks.xib.dc.service.detail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    /**
     * One logger is shared by all instances. It records rows that fail to map.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public String getDeveloper() {
        return "HSQ";
    }

    @Override
    public String getBizCode() {
        return "IESI109012";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("IESI109012，账户明细查询。", "DetailImpl_0",
                "ebg-aqap-banks-xib-dc", new Object[0]);
    }

    /**
     * 按天逐日查询，每天单独请求一次
     */
    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // The list gathers the details of every day in the range, in date order.
        List<DetailInfo> detailList = new ArrayList<>(16);
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();

        // The request's start date never changes; only the end date moves. A three-day range runs
        // three times, each with the end date set to that day. After the loop the end date is back
        // at its original value. If the start is after the end, no call is made and the result is
        // empty.
        while (!startDate.isAfter(endDate)) {
            // The end date is set before startDate advances because pack uses the end date as the
            // query day.
            request.setEndDate(startDate);
            startDate = startDate.plusDays(1);
            EBBankDetailResponse ebBankDetailResponse = doBiz(request);
            detailList.addAll(ebBankDetailResponse.getDetails());
        }
        return new EBBankDetailResponse(detailList);
    }


    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // The historical query takes the same day-by-day path as the current one.
        return detail(request);
    }

    @Override
    public String pack(BankDetailRequest bdr) {

        JsonObject body = new JsonObject();
        body.addProperty("accountNo", bdr.getAcnt().getAccNo());
        body.addProperty("queryDate", bdr.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 查询日期
        String currentPage = getCurrentPage();
        // The page counter is kept as a string. A value of 0 is moved to 1 so that the first
        // request asks for page 1. A null or non-numeric value makes parseInt throw.
        int p = Integer.parseInt(currentPage);
        if (p == 0) {
            setCurrentPage(1);
            p++;
        }
        body.addProperty("pageNo", p);
        // The page size of 10 must agree with the check for fewer than 10 rows in getDetailList
        // and with the division by 10 in DetailPage.
        body.addProperty("pageSize", 10);
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109012", body);
        return XMB_Packer.sign(reqstMsg);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqst, String retMsgDecoded) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        BankAcnt bankAcnt = rqst.getAcnt();
        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        // Only "00000" is accepted here; the balance queries also accept "000000". Any other code
        // throws with the bank's code and message.
        if ("00000".equalsIgnoreCase(rsp.getResponseCode())) {
            List<DetailInfo> detailList = getDetailList(retMsgDecoded, bankAcnt);
            detailResponse.setDetails(detailList);
            return detailResponse;
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%1$s；返回码描述：%2$s。", "DetailImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
    }

    private List<DetailInfo> getDetailList(String retMsgDecoded, BankAcnt bankAcnt) throws EBServiceException {
        // The page starts out marked as last, so a reply with no records ends paging.
        setLastPage(true); // 无数据是最后一页
        List<DetailInfo> detailList = new ArrayList<>(1);
        JsonParser jsonParser = new JsonParser();
        // Every bare null literal outside string values becomes an empty string so getAsString never
        // meets JsonNull; empty strings are then handled by the isEmpty checks below.
        retMsgDecoded = replaceNullLiterals(retMsgDecoded);
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        JsonObject body = jsonObject.get("body").getAsJsonObject();

        // A totalRecord of zero or less skips the list and returns no details.
        int totalRecord = body.get("totalRecord").getAsInt();
        if (totalRecord > 0) {
            JsonArray acctTranDetailList = body.get("acctTranDetailList").getAsJsonArray();
            // With 25 records, pages 1 and 2 hold 10 rows and advance the counter, and page 3
            // holds 5 and ends paging. When the last page is exactly full, one more request is
            // made, and it ends paging once it returns fewer than 10 rows.
            if (acctTranDetailList.size() < 10) {
                // 小于10就是最后一页
                setLastPage(true);
            } else {
                // 满10条就切换下一页
                setLastPage(false);
                String currentPage = getCurrentPage();
                int p = Integer.parseInt(currentPage);
                p++;
                setCurrentPage(p);
            }

            // Duplicate counts are kept only within one page, so repeats across pages or days are
            // not numbered.
            Map<String, Integer> countMap = new HashMap<>(16);
            for (int i = 0; i < acctTranDetailList.size(); i++) {
                // A failure in any row is logged and that row is dropped, while the remaining rows
                // still map.
                try {
                    DetailInfo detailInfo = new DetailInfo();
                    detailInfo.setAccNo(bankAcnt.getAccNo());
                    detailInfo.setAccName(bankAcnt.getAccName());

                    JsonObject acctTranDetail = acctTranDetailList.get(i).getAsJsonObject();

                    String tranDateStr = acctTranDetail.get("tranDate").getAsString();
                    String tranTimeStr = acctTranDetail.get("tranTime").getAsString();
                    // An empty time, including one that was a JSON null, becomes midnight.
                    if (StringUtils.isEmpty(tranTimeStr)) {
                        tranTimeStr = "000000";
                    }
                    String date = tranDateStr + tranTimeStr;
                    // Date and time must join into exactly 14 digits. Any other length throws, and
                    // the row is dropped by the catch.
                    detailInfo.setTransTime(LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    detailInfo.setTransDate(LocalDate.parse(tranDateStr, DateTimeFormatter.ofPattern("yyyyMMdd")));
                    String currency = acctTranDetail.get("currency").getAsString();
                    detailInfo.setCurrency(currency);
                    BigDecimal debitAmt = acctTranDetail.get("debitAmt").getAsBigDecimal();// 借方
                    BigDecimal creditAmt = acctTranDetail.get("creditAmt").getAsBigDecimal();// 贷方
                    // 借贷方向与银行字段对调
                    detailInfo.setDebitAmount(creditAmt); //借方
                    detailInfo.setCreditAmount(debitAmt);    //贷方
                    String closingBal = acctTranDetail.get("closingBal").getAsString();
                    // An empty closing balance leaves the balance unset instead of failing the
                    // row.
                    if (StringUtils.isNotEmpty(closingBal)) {
                        detailInfo.setBalance(new BigDecimal(closingBal));
                    }
                    String remarks = acctTranDetail.get("remarks").getAsString();
                    detailInfo.setUseCn(remarks);
                    detailInfo.setTransType("remarks");
                    String addtlInf = acctTranDetail.get("addtlInf").getAsString();
                    detailInfo.setExplanation(StringUtils.isEmpty(addtlInf) ? "" : addtlInf);
                    // "abcKD@xyz" gives the explanation "abc" and the KDRetFlag "xyz". Text that
                    // ends in "KD@" splits into one piece, so index 1 throws and the row is
                    // dropped. Only the second piece is used when the marker appears more than
                    // once.
                    if (StringUtils.isNotEmpty(addtlInf) && addtlInf.contains("KD@")) {
                        String[] kdFlag = addtlInf.split("KD@");
                        DetailSysFiled.set(detailInfo, "KDRetFlag", kdFlag[1]);
                        detailInfo.setExplanation(kdFlag[0]);
                    }
                    String cbsToAcctNo = acctTranDetail.get("cbsToAcctNo").getAsString();
                    detailInfo.setOppAccNo(cbsToAcctNo);
                    String cbsToAcctName = acctTranDetail.get("cbsToAcctName").getAsString();
                    detailInfo.setOppAccName(cbsToAcctName);
                    String cbsToAcctBranchNm = acctTranDetail.get("cbsToAcctBranchNm").getAsString();
                    detailInfo.setOppBankName(cbsToAcctBranchNm);
                    detailInfo.setHistory(true);
                    detailInfo.setJsonMap(acctTranDetail.toString());
                    // The bank serial number becomes the detail number. The raw row JSON is kept
                    // above and also feeds the receipt number.
                    detailInfo.setBankDetailNo(acctTranDetail.get("bankSerialNo").getAsString());

                    String accNo = bankAcnt.getAccNo();
                    String transDate = LocalDateUtil.formatDate(detailInfo.getTransDate());
                    // The receipt number comes from MatchRule, using the account, the formatted
                    // transaction date and the raw row JSON.
                    String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, acctTranDetail.toString());
                    // The first occurrence is stored with 0 and keeps the plain number. The second
                    // raises the count to 1 and gets "-0001", and the third gets "-0002".
                    if (countMap.containsKey(receiptNo)) {
                        int count = countMap.get(receiptNo);
                        count++;
                        countMap.put(receiptNo, count);
                        receiptNo += "-" + String.format("%04d", count);
                    } else {
                        countMap.put(receiptNo, 0);
                    }
                    detailInfo.setReceiptNo(receiptNo);

                    detailList.add(detailInfo);
                } catch (Exception e) {
                    logger.error("异常明细", e);
                }
            }
        }

        return detailList;
    }

    /** A JSON string literal, or a bare null literal outside one. */
    private static final Pattern STRING_OR_NULL = Pattern.compile("\"(?:[^\"\\\\]++|\\\\.)*+\"|\\bnull\\b");

    /**
     * Turns {"a":null,"b":"null"} into {"a":"","b":"null"}. String literals are copied back
     * through quoteReplacement, so their backslashes and dollar signs are not read as group
     * references. appendTail copies the text after the last match.
     */
    static String replaceNullLiterals(String json) {
        Matcher m = STRING_OR_NULL.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String rep = "null".equals(m.group()) ? "\"\"" : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean isSupportPage() {
        // Returning true declares paging support, and pack and getDetailList drive that paging
        // through the shared page counter.
        return true;
    }
}

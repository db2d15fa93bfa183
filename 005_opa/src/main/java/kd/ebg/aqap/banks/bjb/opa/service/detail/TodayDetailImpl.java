/*
 * Queries one account's transactions page by page and maps each returned record to a DetailInfo.
 * pack builds a "detail" request for the date range with direction "A", a page size of 100, and
 * the page number kept in the inherited current-page state. parse unwraps and checks the reply.
 * When totalNum shows more records, it advances that page number and clears the last-page flag, so
 * the next pack call asks for the following page. Each record gets its debit or credit amount,
 * balance, counterparty fields and a receipt number from MatchRule, and repeats within one page
 * get a suffix.
 */
package kd.ebg.aqap.banks.bjb.opa.service.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.opa.service.constants.BankBizConstants;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonPacker;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonParser;
import kd.ebg.aqap.banks.bjb.opa.service.utils.CommonUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    /**
     * Used only to log a failing record's message before it is rethrown.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        CommonUtils.checkSingleCurrency(request.getBankCurrency());

        JSONObject requestJson = CommonPacker.createData(getBizCode());
        requestJson.put("acctNo", request.getAcnt().getAccNo());
        // Both dates are sent as eight digits in the form year, month, day.
        requestJson.put("startDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        requestJson.put("endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        requestJson.put("tranDirection", "A");
        // A current page of "0" is replaced by "1" and kept in the state, so parse's page
        // arithmetic starts from 1.
        if ("0".equals(this.getCurrentPage())) {
            this.setCurrentPage("1");
        }
        requestJson.put("startPageNo", this.getCurrentPage());
        // This 100 must match the 100 used in parse to decide whether more pages remain.
        requestJson.put("pageSize", "100");

        String xmlRequest = CommonPacker.createRequest("detail", requestJson.toJSONString());
        return xmlRequest;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String res) {
        // Last page is assumed first, and only the totalNum check below clears it. An empty page
        // or an early throw leaves it true, which ends paging.
        this.setLastPage(true);
        res = CommonParser.parseResponse(res);
        CommonUtils.checkSuccess(res);
        List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);
        JSONObject response = JSONObject.parseObject(res);
        JSONArray opResultSet = response.getJSONArray("opResultSet");
        // If the reply has no "opResultSet", the array is null and this call throws a
        // NullPointerException.
        if (opResultSet.size() == 0) {
            return new EBBankDetailResponse(detailList);
        }
        String totalNum = response.getString("totalNum");
        int currentPage = Integer.parseInt(this.getCurrentPage());
        // With totalNum "250", page 1 gives 250 > 100, so the page becomes 2 and more pages
        // follow. Page 3 gives 250 > 300, which is false, so page 3 is the last. A blank totalNum
        // ends paging, and a non-numeric one throws NumberFormatException.
        if (StringUtils.isNotEmpty(totalNum) && Integer.parseInt(totalNum) > currentPage * 100) {
            this.setCurrentPage(currentPage + 1);
            this.setLastPage(false);
        }

        // Counts repeats of each receipt number in this page only, since it is rebuilt on every
        // parse. A repeat on a later page gets no suffix.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < opResultSet.size(); i++) {
            // Any failure in one record is logged and rethrown, so the whole query fails.
            try {
                JSONObject opResult = opResultSet.getJSONObject(i);
                DetailInfo detailInfo = new DetailInfo();

                String acctNo = opResult.getString("acctNo");
                String tranDate = opResult.getString("tranDate");
                String tranTime = opResult.getString("tranTime");
                String tranSummary = opResult.getString("tranSummary");
                String tranDirection = opResult.getString("tranDirection");
                String balanceCurrent = opResult.getString("balanceCurrent");
                String tranAmt = opResult.getString("tranAmt");
                String tranAcctName = opResult.getString("tranAcctName");
                String tranAcctNo = opResult.getString("tranAcctNo");
                String tranBankName = opResult.getString("tranBankName");
                String tranCoreSeqNo = opResult.getString("tranCoreSeqNo");

                detailInfo.setAccNo(acctNo);
                detailInfo.setAccName(bankDetailRequest.getAcnt().getAccName());
                detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
                detailInfo.setTransDate(LocalDateUtil.parserDate(tranDate));
                // Date and time are joined with no separator before parsing.
                detailInfo.setTransTime(LocalDateUtil.parseDateTime(tranDate+tranTime));
                detailInfo.setOppAccName(tranAcctName);
                detailInfo.setOppAccNo(tranAcctNo);
                detailInfo.setOppBankName(tranBankName);
                detailInfo.setBankDetailNo(tranCoreSeqNo);
                if (StringUtils.isNotEmpty(balanceCurrent)) {
                    // "1,234.50" becomes "1234.50". An empty balance leaves the balance unset
                    // instead of failing.
                    balanceCurrent = balanceCurrent.replaceAll(",", "");
                    detailInfo.setBalance(new BigDecimal(balanceCurrent));
                }
                detailInfo.setExplanation(tranSummary);

                if (StringUtils.isEmpty(tranAmt)) {
                    // A missing amount fails the whole parse, not just this record.
                    throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailAmountEmptyErrorTips());
                }
                tranAmt = tranAmt.replaceAll(",", "");

                // "D" is debit and "C" is credit; the other side is set to zero, and any other
                // flag makes this record fail.
                if ("D".equals(tranDirection)) {
                    detailInfo.setDebitAmount(new BigDecimal(tranAmt));
                    detailInfo.setCreditAmount(new BigDecimal("0.0"));
                } else if ("C".equals(tranDirection)) {
                    detailInfo.setCreditAmount(new BigDecimal(tranAmt));
                    detailInfo.setDebitAmount(new BigDecimal("0.0"));
                } else {
                    throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailCDFlagErrorTips(tranDirection));
                }
                detailInfo.setJsonMap(opResult.toJSONString());

                // The receipt number depends on the requested account, this formatted date and the
                // record's full JSON.
                String transDateStr = LocalDateUtil.formatDate(detailInfo.getTransDate());
                String jsonStr = opResult.toJSONString();
                String receiptNo = MatchRule.getInstance().getReceiptNo(bankDetailRequest.getAcnt().getAccNo(), transDateStr, jsonStr);
                // duplicate receipt numbers in one page get a running suffix
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, count);
                    // For a receipt "R" the first record keeps "R", the second becomes "R-0001"
                    // and the third "R-0002".
                    receiptNo = receiptNo + "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                detailInfo.setReceiptNo(receiptNo);

                detailList.add(detailInfo);
            } catch (Exception e) {
                // Only the message is logged here. The exception then propagates out of parse.
                logger.error(e.getMessage());
                throw e;
            }
        }
        return new EBBankDetailResponse(detailList);
    }

    @Override
    public String getDeveloper() {
        return "developer";
    }

    @Override
    public String getBizCode() {
        return BankBizConstants.CebankDetailQueryByPageOp;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "TodayDetailImpl_0", "ebg-aqap-banks-bjb-opa", new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        // Paging is driven by the current-page state and the last-page flag that parse sets.
        return true;
    }

}

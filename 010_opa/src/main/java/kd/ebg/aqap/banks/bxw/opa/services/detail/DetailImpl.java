/*
 * Builds one transaction-history query for the request's account, currency and date range. It then
 * sends that query again and again through XWUtil.send, raising the start sequence number each
 * time, until the bank returns no rows. Each row of TRAN_HIST_DETAIL becomes a DetailInfo that
 * carries the request's own account number, name and currency, plus the row's counterparty,
 * balance, amount, timestamp, narrative and sequence number. The custom ID from EBContext and the
 * appID bank parameter are read once and reused for every page. Any failure, whether a bank error
 * or a bad field, surfaces as one service exception, so a partly filled list is never returned.
 */
package kd.ebg.aqap.banks.bxw.opa.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.entity.acctranshistoryquery.AccTransHistoryQueryInfo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWBResponse;
import kd.ebg.aqap.banks.bxw.opa.services.utils.XWUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Fetches account transaction history through the bank SDK page by page and maps each returned row
 * to a DetailInfo; pack and parse are unused because doBiz does the whole exchange.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        String customID = EBContext.getContext().getCustomID();
        List<DetailInfo> result = new ArrayList<>(8);
        try {
            String appID = RequestContextUtils.getBankParameterValue("appID");
            LocalDate startDate = request.getStartDate();
            LocalDate endDate = request.getEndDate();
            AccTransHistoryQueryInfo accTransHistoryQueryInfo = new AccTransHistoryQueryInfo();
            accTransHistoryQueryInfo.setAppId(appID);
            accTransHistoryQueryInfo.setBASE_ACCT_NO(request.getAcnt().getAccNo());
            accTransHistoryQueryInfo.setCCY(request.getBankCurrency());
            // BASIC_ISO_DATE writes both ends of the range as eight digits with no separators, in
            // yyyyMMdd form.
            accTransHistoryQueryInfo.setSTART_DATE(startDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            accTransHistoryQueryInfo.setEND_DATE(endDate.format(DateTimeFormatter.BASIC_ISO_DATE));
            // Pages are asked for from sequence number 1 on, each starting after the rows received
            // so far, until a page returns no rows.
            int startSeqNo = 1;
            while (true) {
                accTransHistoryQueryInfo.setSTART_SEQ_NO(String.valueOf(startSeqNo));
                XWBResponse xwbResponse = XWUtil.send(accTransHistoryQueryInfo, customID);
                if (!xwbResponse.isSuccess()) {
                    // This exception is thrown inside the try, so the catch below wraps it again,
                    // and the bank's message is then reachable only through the cause.
                    throw EBExceiptionUtil.serviceException(xwbResponse.getResponseMessage());
                }
                JSONObject data = xwbResponse.getData();
                JSONArray tran_hist_detail = data.getJSONArray("TRAN_HIST_DETAIL");
                // A missing or empty TRAN_HIST_DETAIL array ends the query with the rows of the
                // earlier pages, or an empty list, rather than an error.
                if (tran_hist_detail == null || tran_hist_detail.isEmpty()) {
                    break;
                }
                for (int i = 0; i < tran_hist_detail.size(); i++) {
                    DetailInfo detailInfo = new DetailInfo();
                    JSONObject detail = tran_hist_detail.getJSONObject(i);
                    String tfr_acct_no = detail.getString("TFR_ACCT_NO");//对方账户
                    String tfr_acct_name = detail.getString("TFR_ACCT_NAME");//对方户名
                    String actual_bal_amt = detail.getString("ACTUAL_BAL_AMT");//余额
                    String cr_dr_maint_ind = detail.getString("CR_DR_MAINT_IND");//借贷标识
                    String tran_amt = detail.getString("TRAN_AMT");//发生额
                    String tran_date = detail.getString("TRAN_DATE");//交易日期
                    String tran_time = detail.getString("TRAN_TIME");//交易时间
                    String narrative = detail.getString("NARRATIVE");//摘要
                    String seq_no = detail.getString("SEQ_NO");//序号

                    detailInfo.setAccNo(request.getAcnt().getAccNo());
                    detailInfo.setAccName(request.getAcnt().getAccName());
                    detailInfo.setOppAccNo(tfr_acct_no);
                    detailInfo.setOppAccName(tfr_acct_name);
                    // new BigDecimal throws on a null or non-numeric balance, which aborts the
                    // whole query through the catch.
                    detailInfo.setBalance(new BigDecimal(actual_bal_amt));
                    // Only C, in either case, counts as credit; any other indicator, including
                    // null, is booked as a debit. The unused side is set to zero rather than left
                    // null.
                    if ("C".equalsIgnoreCase(cr_dr_maint_ind)) {//贷
                        detailInfo.setCreditAmount(new BigDecimal(tran_amt));
                        detailInfo.setDebitAmount(BigDecimal.ZERO);
                    } else {//借
                        detailInfo.setDebitAmount(new BigDecimal(tran_amt));
                        detailInfo.setCreditAmount(BigDecimal.ZERO);
                    }
                    detailInfo.setCurrency(request.getBankCurrency());
                    // Date and time are joined with no separator, so TRAN_DATE must be yyyyMMdd
                    // and TRAN_TIME must be HH:mm:ss. For example, eight date digits followed by
                    // 09:05:30 parse to that day at 09:05:30. A null part makes the joined text
                    // contain null, and the parse then fails.
                    LocalDateTime tTime = LocalDateTime.parse(tran_date + tran_time, DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss"));
                    LocalDate tDate = tTime.toLocalDate();
                    detailInfo.setTransDate(tDate);
                    detailInfo.setTransTime(tTime);
                    detailInfo.setExplanation(narrative);
                    //记录流水序号
                    JSONObject jsonMap = new JSONObject();
                    jsonMap.put("seq_no", seq_no);
                    detailInfo.setJsonMap(jsonMap.toJSONString());
                    result.add(detailInfo);
                }
                // The start number advances by the row count: starting at 1, a page of 20 rows
                // makes the next request ask from 21, and a following page of 5 makes the next one
                // ask from 26.
                startSeqNo += tran_hist_detail.size();
            }
        } catch (Exception e) {
            // Every exception from the loop ends up here, so callers see one generic message with
            // the original exception as the cause.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("业务处理过程出现异常。", "DetailImpl_0", "ebg-aqap-banks-bxw-opa", new Object[0]), e);
        }
        return new EBBankDetailResponse(result);
    }


    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        return null;
    }


    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // Names the bank operation this class serves; the other descriptive getters return null.
        return "AccTransHistoryQuery";
    }

    public String getBizDesc() {
        return null;
    }
}

/*
 * Fetches an account's transaction details from the bank page by page and turns each transaction
 * into a DetailInfo. doBiz calls process repeatedly; process packs a JSON payload, wraps it with
 * UOBUtil.generateJWT, sends a GET carrying the date range and optional paging cursor, and hands
 * the reply to parse. The cursor "nextRecords" is kept in the request context's running
 * parameters: parse writes it and the next process call reads it, so the two must alternate in
 * that order within one context. The inherited last-page flag is the loop's stop signal, reset by
 * doBiz and set by parse on every page.
 */
package kd.ebg.aqap.banks.uob.dc.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uob.dc.services.Api;
import kd.ebg.aqap.banks.uob.dc.utils.UOBUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.http.client.methods.HttpGet;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);


    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        List<DetailInfo> detailList = new ArrayList<>(16);
        // Starts each query with the flag cleared; parse sets it again on every page it handles.
        setLastPage(false);
        try {
            // The do-while always sends at least one request, and keeps going while parse left the
            // flag false, which only happens when the bank returned transactions together with a
            // non-empty cursor. Pages are appended in the order received.
            do {
                EBBankDetailResponse response = process(request);//连接/发送/解析报文
                detailList.addAll(response.getDetails());
            } while (!isLastPage());
            return new EBBankDetailResponse(detailList);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public EBBankDetailResponse process(BankDetailRequest request) {
        // Empty or missing means no cursor from a previous page, so the first page is requested.
        String nextRecords = RequestContextUtils.getRunningParam("nextRecords");
        try {
            // The stage flag moves PACK, CONNECTED, PARSE just before each step, so the context
            // shows how far the request got when an exception occurs.
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            String fromDate = request.getStartDate().format(DateTimeFormatter.ofPattern("ddMMyyyy"));
            // The end date is moved one day forward and both times are 00:00, so the window runs
            // from midnight at the start date to midnight after the end date and includes the
            // whole end date.
            String toDate = request.getEndDate().plusDays(1).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
            String queryParam ;
            if (StringUtils.isEmpty(nextRecords)) {
                queryParam = String.format("?fromDate=%s&toDate=%s&fromTime=00:00&toTime=00:00", fromDate, toDate);
            } else {
                queryParam = String.format("?fromDate=%s&toDate=%s&fromTime=00:00&toTime=00:00&nextRecords=%s", fromDate, toDate, nextRecords);
            }
            // The JSON payload is not a request body; it travels only through the token from
            // UOBUtil.generateJWT, while the URL carries the dates and cursor.
            String response = UOBUtil.request(new HttpGet(UOBUtil.url(Api.DETAIL.getName() + queryParam)), UOBUtil.generateJWT(requestStr));
            EBContext.getContext().setProcessFlag(PROCESS_PARSE);
            return parse(request, response);
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            logger.error("明细查询出现异常:" + e.getMessage());
            // Falls back to the generic text when the exception has no message, otherwise appends
            // that message.
            String errorMsg = ResManager.loadKDString("明细查询出现异常。", "DetailImpl_0", "ebg-aqap-banks-uob-dc", new Object[0]);
            if (!StringUtils.isEmpty(e.getMessage())) {
                errorMsg = String.format(ResManager.loadKDString("明细查询出现异常:%s。", "DetailImpl_1", "ebg-aqap-banks-uob-dc", new Object[0]), e.getMessage());
            }
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }

    public String pack(BankDetailRequest bankDetailRequest) {
        JSONObject root = new JSONObject();
        BankAcnt acnt = bankDetailRequest.getAcnt();
        // A fresh 16-character sequence is generated on every call, so each page request has its
        // own reference.
        root.put("transactionReference", Sequence.gen16Sequence());

        JSONObject account = new JSONObject();
        account.put("accountNumber", acnt.getAccNo());
        account.put("accountCurrency", bankDetailRequest.getBankCurrency());
        // Account type comes from the per-account property configuration, keyed by account number.
        account.put("accountType", BankAcntPropertyConfig.getAccType(acnt.getAccNo()));
        root.put("account", account);

        String r = root.toJSONString();
        logger.info("Payload为{}", r);
        return r;
    }

    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String s) {
        // Marking the page as last first means only the branch that finds a non-empty cursor can
        // keep doBiz looping.
        setLastPage(true);
        List<DetailInfo> detailInfos = new ArrayList<>(8);
        BankAcnt bankAcnt = bankDetailRequest.getAcnt();
        JSONObject root = JSONObject.parseObject(s);
        JSONObject account = root.getJSONObject("account");
        JSONArray transactions = account.getJSONArray("transactions");
        // An empty or absent transaction list ends paging even if the reply also holds a cursor.
        if (transactions == null || transactions.isEmpty()) {

            // Clears any cursor left from an earlier page before returning, so a later query in
            // the same context starts from page one.
            RequestContextUtils.setRunningParam("nextRecords", "");
            return new EBBankDetailResponse(detailInfos);
        }
        String nextRecords = account.getString("nextRecords");
        if (StringUtils.isEmpty(nextRecords)) {
            RequestContextUtils.setRunningParam("nextRecords", "");
        } else {
            RequestContextUtils.setRunningParam("nextRecords", nextRecords);
            setLastPage(false);
        }

        for (int i = 0; i < transactions.size(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(bankAcnt.getAccNo());
            detailInfo.setAccName(bankAcnt.getAccName());

            String cdFlag = transaction.getString("creditDebitCode");
            // Only "C" (any case) counts as credit; every other value, including a missing code,
            // is read from debitAmount. The opposite side is set to zero so each record has both
            // amounts.
            if ("C".equalsIgnoreCase(cdFlag)) {
                JSONObject creditAmount = transaction.getJSONObject("creditAmount");
                BigDecimal amount = creditAmount.getBigDecimal("amount");
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(BigDecimal.ZERO);
            } else {
                JSONObject debitAmount = transaction.getJSONObject("debitAmount");
                BigDecimal amount = debitAmount.getBigDecimal("amount");
                detailInfo.setDebitAmount(amount);
                detailInfo.setCreditAmount(BigDecimal.ZERO);
            }

            JSONObject ledgerBalance = transaction.getJSONObject("ledgerBalance");
            BigDecimal balance = ledgerBalance.getBigDecimal("amount");
            detailInfo.setBalance(balance);

            String transactionDateTime = transaction.getString("transactionDateTime");
            // The timestamp is day-first with a literal T, for example "05-03-2021T14:30:00";
            // another layout throws here and process wraps it. The date is cut from the same value
            // so date and time always agree.
            LocalDateTime dt = LocalDateTime.parse(transactionDateTime, DateTimeFormatter.ofPattern("dd-MM-yyyy'T'HH:mm:ss"));
            detailInfo.setTransTime(dt);
            detailInfo.setTransDate(dt.toLocalDate());

            // The raw transaction JSON is kept next to the mapped fields.
            detailInfo.setJsonMap(transaction.toJSONString());
            String remark = transaction.getString("remarks");
            detailInfo.setExplanation(remark);
            // Currency comes from the request, not from the bank's reply.
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());

            detailInfos.add(detailInfo);
        }

        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}

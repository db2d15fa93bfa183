/*
 * Queries account transactions from the bank's queryTransDetail endpoint page by page and maps
 * each returned record into a DetailInfo. detail runs a loop over the inherited current-page and
 * last-page state. pack sends the current page as begNum with a fixed batch of 50. parse clears
 * the last-page flag only when the response reports exactly 50 records. hisDetail reuses the same
 * loop, so historical and current queries share one request format, and configFactory fixes the
 * URI and headers for the lca0008 transaction.
 */
package kd.ebg.aqap.banks.boc.opa.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.BankBussinessConfig;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCRequest;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetaIlImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetaIlImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // 根据时间区间查询交易明细，每次50条
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // Page state is instance state shared with pack and parse, so it is reset before each
        // query; a last-page flag left true by an earlier call would skip the loop entirely.
        setCurrentPage(1);
        setLastPage(false);
        // Each round appends one batch, and the loop stops once parse leaves the last-page flag
        // set to true.
        while (!isLastPage()) {
            EBBankDetailResponse detailResponse = doBiz(request);
            detailInfos.addAll(detailResponse.getDetails());
            // Page numbers are stored as strings, so the counter is parsed, incremented and
            // written back; page 1 becomes 2 before the next round.
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // Historical queries take the same paged path as detail, using the request's own date
        // range.
        return detail(request);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();

        BankAcnt acnt = bankDetailRequest.getAcnt();
        JSONObject data = new JSONObject();
        // The tri-party signing ID is looked up by account number, and without one the query is
        // refused before any request is built.
        String triSignId = BankBussinessConfig.getTriSignId(acnt.getAccNo());
        if (StringUtils.isEmpty(triSignId))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("三方签约ID为空,请先进行三方签约。", "DetaIlImpl_0",
                    "ebg-aqap-banks-boc-opa", new Object[0]));
        data.put("triSignId", triSignId);
        data.put("accountNum", bankDetailRequest.getAcnt().getAccNo());
        // Both dates are formatted as BASIC_ISO_DATE: eight digits, year then month then day, with
        // no separators.
        data.put("startDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        data.put("endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        data.put("transType", "A");//交易类型,固定输入A
        // begNum takes the current page value that detail increments by one each round.
        data.put("begNum", getCurrentPage());
        data.put("queryNum", "50");//本次查询条数,固定输入50
        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);

        // The packed message comes from BOCUtil.goRequest, using the customer ID from the request
        // header.
        return BOCUtil.goRequest(request, bankDetailRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        // Starting with the last-page flag set means an early return, or any batch that is not
        // exactly full, ends the paging loop in detail.
        setLastPage(true);
        List<DetailInfo> detailInfos = new ArrayList<>(8);

        JSONObject data = BOCUtil.handleResponse(response);

        // A kdExt object in the response is read as "no details"; the empty list is returned with
        // the last-page flag still true.
        JSONObject kdEXT = data.getJSONObject("kdExt");
        if (Objects.nonNull(kdEXT)) {
            logger.info("无交易明细");
            return new EBBankDetailResponse(detailInfos);
        }

        String recordCount = data.getString("recordCount");

        // Only a reported count of exactly 50 keeps paging, compared as a string; 49, 0 or a
        // missing count all end the loop after this batch.
        if ("50".equalsIgnoreCase(recordCount)) {
            setLastPage(false);
        }
        JSONArray transList = data.getJSONArray("transList");
        for (int i = 0; i < transList.size(); i++) {
            JSONObject trans = transList.getJSONObject(i);
            DetailInfo detailInfo = new DetailInfo();
            // vchnum is later stored as the bank detail number of the record.
            String vchnum = trans.getString("vchnum");
            // 交易事务id
            String businessId = trans.getString("businessId");
            businessId = trans.getString("businessId");
            // 交易金额
            String amount = trans.getString("amount");
            // 交易后账户余额
            String postTransBalance = trans.getString("postTransBalance");
            // 币种
            String currency = trans.getString("currency");
            // 交易日期
            String transDate = trans.getString("transDate");
            // 交易时间
            String transTime = trans.getString("transTime");
            // 借贷标识(D：借记交易，即支出；C：贷记交易，即收入)
            String creditDebitFlag = trans.getString("creditDebitFlag");

            // 付款账号
            String payerAcctNum = trans.getString("payerAcctNum");
            // 付款户名
            String payerAccountName = trans.getString("payerAccountName");
            // 收款账户
            String payeeAcctNum = trans.getString("payeeAcctNum");
            // 收款户名
            String payeeAccountName = trans.getString("payeeAccountName");
            // 对手行
            String payeeCnapsName = trans.getString("payeeCnapsName");
            // 摘要
            String summary = trans.getString("summary");
            // 交易附言
            String transPostscript = trans.getString("transPostscript");

            // Balance and amount strings go straight into BigDecimal, so a missing or non-numeric
            // value throws and stops parsing of the whole batch.
            detailInfo.setBalance(new BigDecimal(postTransBalance));
            // C fills the credit side and zeroes the debit side, and D does the reverse; any other
            // flag leaves both amounts unset.
            if ("C".equalsIgnoreCase(creditDebitFlag)) {
                detailInfo.setCreditAmount(new BigDecimal(amount));
                detailInfo.setDebitAmount(BigDecimal.ZERO);
            } else if ("D".equalsIgnoreCase(creditDebitFlag)) {
                detailInfo.setDebitAmount(new BigDecimal(amount));
                detailInfo.setCreditAmount(BigDecimal.ZERO);
            }

            detailInfo.setCurrency(currency);
            // Date and time are joined with no separator to match the pattern: an eight-digit
            // yyyyMMdd date followed directly by an HH:mm:ss time.
            LocalDateTime tt = LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss"));
            LocalDate td = tt.toLocalDate();
            detailInfo.setTransDate(td);
            detailInfo.setTransTime(tt);
            // The explanation prefers the postscript joined to the summary with a hyphen, so
            // postscript P and summary S give "P-S". Without a postscript, the summary alone is
            // used, even if it is empty.
            if (!StringUtils.isEmpty(transPostscript)) {
                if (!StringUtils.isEmpty(summary)) {
                    detailInfo.setExplanation(transPostscript + "-" + summary);
                } else {
                    detailInfo.setExplanation(transPostscript);
                }
            } else {
                detailInfo.setExplanation(summary);
            }
            detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());
            detailInfo.setAccName(bankDetailRequest.getAcnt().getAccName());
            detailInfo.setBankName(bankDetailRequest.getAcnt().getBankName());

            // 贷记交易（收入）的对方为付款方，其余为收款方
            boolean credit = "C".equalsIgnoreCase(creditDebitFlag);
            detailInfo.setOppAccNo(credit ? payerAcctNum : payeeAcctNum);
            detailInfo.setOppAccName(credit ? payerAccountName : payeeAccountName);
            // The counterparty bank name always comes from payeeCnapsName, whatever the direction
            // of the transaction.
            detailInfo.setOppBankName(payeeCnapsName);
            // The raw record is kept as JSON alongside the mapped fields.
            detailInfo.setJsonMap(trans.toJSONString());
            detailInfo.setBankDetailNo(vchnum);
            detailInfos.add(detailInfo);
        }

        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI and these headers select the lca0008 transaction on the bank gateway for every
        // detail request.
        factory.setUri("/eztdg-framework/igtb/finance/v1/queryTransDetail");
        factory.setHttpHeader("from_product", "third");
        factory.setHttpHeader("target_product", "IGTBNET-LCA");
        factory.setHttpHeader("Content-type", "application/json");
        factory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0008");// 交易码
    }
}

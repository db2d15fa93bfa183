/*
 * Fetches account transaction details page by page, for both current and historical queries.
 * detail and hisDetail reset the inherited page counter and last-page flag, then call doBiz in a
 * loop. Each call packs the current page number, a fixed page size and the ttlCnt running
 * parameter, sends the message with SendUtil, and lets parse map acctTrxDetailList entries to
 * DetailInfo. parse also stores the returned ttlCnt and sets the last-page flag, which is what
 * ends the loop. So on each page pack must run before parse, and the counter advances only after
 * parse.
 */
package kd.ebg.aqap.banks.gdb.opb.service.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.constants.GDBOpbConstants;
import kd.ebg.aqap.banks.gdb.opb.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.gdb.opb.util.Packer;
import kd.ebg.aqap.banks.gdb.opb.util.Parser;
import kd.ebg.aqap.banks.gdb.opb.util.SendUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);
    /**
     * Every request asks for ten records per page, sent as the string "10".
     */
    private static String pageSize = "10";
    /**
     * Page numbering sent to the bank starts at 0, so the first request carries pageNo 0.
     */
    private static Integer startPage = 0;

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest rqst) {
        try {
            String rqstStr = pack(rqst);
            String rspStr = SendUtil.send(getBizCode(), rqstStr);
            return parse(rqst, rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // 初始化isLastPage = false
        setCurrentPage(startPage);
        // Without this reset the loop would not run at all on a second call, because the previous
        // call only exited once parse had set the flag true.
        setLastPage(false);
        // The loop stops only when parse sets the flag, on ttlCnt "0" or lastPageFlag Y; an
        // exception from doBiz aborts the whole query and discards the pages already gathered.
        while (!isLastPage()) {
            EBBankDetailResponse detailResponse = doBiz(request);
            detailInfos.addAll(detailResponse.getDetails());
            // The counter is held as a string, so it is parsed and rewritten; e.g. 25 records at
            // ten per page are fetched as pages 0, 1 and 2 if the third reply flags Y.
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<>(1);

        setCurrentPage(startPage);
        // Uses the same paging as detail and shares the page counter, last-page flag and ttlCnt
        // state, so calls on one instance must not overlap.
        setLastPage(false);
        while (!isLastPage()) {
            EBBankDetailResponse detailResponse = doBiz(request);
            detailInfos.addAll(detailResponse.getDetails());
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return GDBOpbConstants.BIZ_CODE_DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细", "DetailImpl_0", "ebg-aqap-banks-gdb-opb", new Object[0]);
    }

    public String pack(BankDetailRequest bankDetailRequest) {
        JSONObject jsonObject = new JSONObject();
//        设置报文头
        jsonObject.put("Header", Packer.createHeader(getBizCode()));
        JSONObject body = new JSONObject();
//        设置报文体部分
        jsonObject.put("Body", body);
        body.put("account", bankDetailRequest.getAcnt().getAccNo());
        body.put("ccyType", bankDetailRequest.getBankCurrency());
        body.put("beginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // pageNo is whatever the paging loop last stored, so pack depends on detail or hisDetail
        // having set it.
        body.put("pageNo", getCurrentPage());
        body.put("pageSize", pageSize);
        String ttlCnt = RequestContextUtils.getRunningParam("ttlCnt");
        // ttlCnt is the value parse saved from the previous page; when none is found, "0" is sent.
        body.put("ttlCnt", StringUtils.isNotEmpty(ttlCnt) ? ttlCnt : "0");
        return jsonObject.toString();
    }

    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        JSONObject jsonObject = JSONObject.parseObject(rspStr);
        Parser.parseHeader(jsonObject.getJSONObject("Header"), getBizDesc());

        JSONObject body = jsonObject.getJSONObject("Body");
        String sysRetCode = body.getString("bizRetCode");
        String sysRetInfo = body.getString("bizRetInfo");
        if (!GDBOpbConstants.SUCCESS_CODE.equals(sysRetCode)) {
            String errorMsg = String.format(ResManager.loadKDString("本次%1$s业务失败，异常返回码:%2$s,异常信息：%3$s",
                    "DetailImpl_5", "ebg-aqap-banks-gdb-opb", new Object[0]), getBizDesc(), sysRetCode, sysRetInfo);
            logger.info(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // 保存总笔数
        String ttlCnt = body.getString("ttlCnt");
        // The next pack reads this value back to fill ttlCnt on the following page.
        RequestContextUtils.setRunningParam("ttlCnt", ttlCnt);
        // A total of "0" ends paging at once and returns an empty list, without reading
        // lastPageFlag or the detail array.
        if ("0".equalsIgnoreCase(ttlCnt)) {
            logger.info("账号{}日期{}-{}币种{}返回交易明细数量为0", bankDetailRequest.getAcnt().getAccNo(),
                    bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                    bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                    bankDetailRequest.getBankCurrency());
            setLastPage(true);
            // 空的也要返回
            return new EBBankDetailResponse(new ArrayList<>(16));
        }
        String lastPageFlag = body.getString("lastPageFlag");
        // Any lastPageFlag other than Y, in either case and including a missing flag, means
        // another page will be requested.
        setLastPage("Y".equalsIgnoreCase(lastPageFlag));
        // A missing acctTrxDetailList yields null from fastjson and the loop throws; doBiz turns
        // that into a service exception.
        JSONArray array = body.getJSONArray("acctTrxDetailList");
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        for (int i = 0; i < array.size(); i++) {
            JSONObject detailJson = array.getJSONObject(i);
            String trxDate = detailJson.getString("trxDate");
            String trxTime = detailJson.getString("trxTime");
            String ccyType = detailJson.getString("ccyType");
            String ccyFlag = detailJson.getString("ccyFlag");
            String loanSign = detailJson.getString("loanSign");
            String amount = detailJson.getString("amount");
            String balance = detailJson.getString("balance");
            String absCode = detailJson.getString("absCode");
            String absCodeMsg = detailJson.getString("absCodeMsg");
            String oppoAcctNo = detailJson.getString("oppoAcctNo");
            String oppoAcctNm = detailJson.getString("oppoAcctNm");
            String oppoBkNo = detailJson.getString("oppoBkNo");
            String oppoBkNm = detailJson.getString("oppoBkNm");
            String remark = detailJson.getString("remark");
            String postscript = detailJson.getString("postscript");
            String hostDate = detailJson.getString("hostDate");
            String hostSeqNo = detailJson.getString("hostSeqNo");
            String hostTrxId = detailJson.getString("hostTrxId");
            String uniqueCode = detailJson.getString("uniqueCode");
            DetailInfo detail = new DetailInfo();
            // Balance is optional; an empty or missing value leaves it unset instead of failing.
            if (StringUtils.isNotEmpty(balance)) {
                detail.setBalance(new BigDecimal(balance));
            }
            // C fills the credit amount and D the debit amount, with the other side set to 0.00;
            // any other loanSign, even a missing one, throws and abandons the whole page.
            if ("C".equalsIgnoreCase(loanSign)) {
                // 贷方
                detail.setCreditAmount(new BigDecimal(amount));
                detail.setDebitAmount(new BigDecimal("0.00"));
            } else if ("D".equalsIgnoreCase(loanSign)) {
                // 借方
                detail.setDebitAmount(new BigDecimal(amount));
                detail.setCreditAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的loanSign[借贷标志]不可知,期望值是C或D.当前返回值loanSign=%s",
                        "DetailImpl_6", "ebg-aqap-banks-gdb-opb", new Object[0]), loanSign));
            }
            detail.setCurrency(ccyType);
            // The transaction date comes from hostDate, while the time joins trxDate and trxTime,
            // e.g. an eight-digit date plus "093015", parsed as yyyyMMddHHmmss.
            detail.setTransDate(LocalDate.parse(hostDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            String transTime = trxDate + trxTime;
            detail.setTransTime(LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            // Account number, name and bank name are copied from the request, not from the reply.
            detail.setAccNo(bankDetailRequest.getAcnt().getAccNo());
            detail.setAccName(bankDetailRequest.getAcnt().getAccName());
            detail.setBankName(bankDetailRequest.getAcnt().getBankName());

            detail.setOppAccNo(oppoAcctNo);
            detail.setOppAccName(oppoAcctNm);
            detail.setOppBankName(oppoBkNm);
            if (!StringUtils.isEmpty(remark)) {
                // A remark containing _KD_ is split by BizNoUtil into a sequence id and a message;
                // the id becomes the KD flag, the pay detail sequence id and the KDRetFlag system
                // field.
                int index = remark.indexOf(GDBOpbConstants.KD);
                if (index != -1) {
                    //  负责排查出银行流水号和用途内容
                    String bankDetailSeqId = BizNoUtil.getId(remark);
                    String remark1 = BizNoUtil.getMsg(remark);
                    detail.setKdFlag(bankDetailSeqId);
                    detail.setPayBankDetailSeqID(bankDetailSeqId);
                    detail.setExplanation(remark1);
                    DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                } else {
                    detail.setExplanation(remark);
                }
            }
            // This runs for every entry and sets the explanation again, replacing any value from
            // remark. Postscript "A" with absCodeMsg "B" gives "A-B", postscript alone stays as it
            // is, and with no postscript absCodeMsg is used even when empty.
            if (!StringUtils.isEmpty(postscript)) {
                if (!StringUtils.isEmpty(absCodeMsg)) {
                    detail.setExplanation(postscript + "-" + absCodeMsg);
                } else {
                    detail.setExplanation(postscript);
                }
            } else {
                detail.setExplanation(absCodeMsg);
            }

            // The whole raw entry is kept as a JSON string alongside the mapped fields.
            String jsonStr = detailJson.toJSONString();
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(uniqueCode);
            detailInfos.add(detail);
        }

        return new EBBankDetailResponse(detailInfos);
    }
}

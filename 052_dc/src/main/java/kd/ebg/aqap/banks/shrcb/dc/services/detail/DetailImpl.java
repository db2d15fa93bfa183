/*
 * Queries an account's transaction details from the bank one page at a time: pack builds a request
 * under business code 0003 carrying the session ID from LoginImpl, and parse turns the XML reply
 * into DetailInfo records. Before parse checks the response code, parsePageTag reads the record
 * count and either marks the last page or advances the current page, which the next pack call uses
 * to compute the first record to fetch. For each record that lacks a counterparty account number
 * or name, parse calls SingleDetialImpl to run a single-detail query and fill them in. An unknown
 * debit/credit flag, a mismatched account, an empty date or a failed lookup aborts the whole page
 * with a service exception.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest request) {
        // A new LoginImpl supplies the session ID placed in the common head; SingleDetialImpl
        // obtains its session ID the same way.
        String sessionId = new LoginImpl().getSessionID();
        Element root = Packer.createCommonHead("0003",sessionId);
        List<Map<String, String>> bodyList = new ArrayList<>(1);
        Map<String, String> param = new LinkedHashMap<>(16);
        param.put("AcctNo", request.getAcnt().getAccNo());
        param.put("AcctCurr", request.getBankCurrency());
        param.put("StartDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        param.put("EndDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The current page is held as a string and is advanced only by parsePageTag after a reply
        // is parsed.
        int page = Integer.parseInt(this.getCurrentPage());
        // CurrentCount is the 1-based index of the first record wanted, assuming ten records per
        // page: page 0 gives 1, page 1 gives 11, page 2 gives 21.
        int currentCount = 1+page * 10;
        param.put("CurrentCount", String.valueOf(currentCount));
        param.put("version","2");
        bodyList.add(param);
        Packer.addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> detailInfoList = new ArrayList<>(16);
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserMsgHead(root);
        // Paging state is updated before the response code is checked, so a no-details reply or a
        // reply without a body ends paging even on the paths that return or throw below.
        parsePageTag(root, response);
        if (!"000000".equals(response.getResponseCode())) {
            if("SE50031".equals(response.getResponseCode()))    //未查询到交易明细
            {
                // The no-details code is treated as an empty result rather than a failure; any
                // other non-success code throws with the bank's code and message.
                return new EBBankDetailResponse(detailInfoList);
            }else{
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败，响应代码：%1$s，响应信息：%2$s。", "DetailImpl_9", "ebg-aqap-banks-shrcb-dc", new Object[0]),
                        response.getResponseCode(), response.getResponseMessage() ));
            }
        }
        Element body = root.getChild("body");
        if (null == body) {
            // A success reply with no body yields an empty list, matching the last-page decision
            // already made by parsePageTag.
            return new EBBankDetailResponse(detailInfoList);
        }
        String acct_no = body.getChildTextTrim("acct_no");
        // The account in the reply must match the requested one, ignoring case; otherwise no
        // record from this page is kept.
        if (!request.getAcnt().getAccNo().equalsIgnoreCase(acct_no)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回账号(%1$s)和请求账号(%2$s)不符。", "DetailImpl_10", "ebg-aqap-banks-shrcb-dc", new Object[0]), acct_no ,request.getAcnt().getAccNo()));
        }
        Element tran_record = body.getChild("tran_record_list");
        List<?> recordList = tran_record.getChildren("record");
        if(recordList == null || recordList.size() == 0) {
            return new EBBankDetailResponse(detailInfoList);
        }

        for(int i = 0; i < recordList.size(); i++){
            Element record = (Element)recordList.get(i);
            String tran_date = record.getChildTextTrim("tran_date");
            String tran_time = record.getChildTextTrim("tran_time");
            String tran_amount = record.getChildTextTrim("tran_amount");
            String cd_flag = record.getChildTextTrim("cd_flag");
            String balance = record.getChildTextTrim("balance");
            String OppAcctNo = record.getChildTextTrim("payee_account_no");
            String OppAccName = record.getChildTextTrim("payee_account_name");
            String remark = record.getChildTextTrim("remark");

            // These identifiers are not stored on DetailInfo; they are only forwarded to the
            // single-detail query as its lookup keys.
            String seq_No = record.getChildTextTrim("seq_No");
            String uuid = record.getChildTextTrim("uuid");
            String coreSerialNum = record.getChildTextTrim("core_Serial_Num");
            String transNo = record.getChildTextTrim("trans_No");
            String dateFlag = record.getChildTextTrim("date_Flag");
            String summaryCode = record.getChildTextTrim("summary_Code");
            String channelFlag = record.getChildTextTrim("channel_Flag");
            String accountNo = record.getChildTextTrim("account_No");

            DetailInfo detail = new DetailInfo();
            detail.setAccNo(request.getAcnt().getAccNo());
            detail.setAccName(request.getAcnt().getAccName());
            detail.setCurrency(request.getBankCurrency());
            // 判断借贷标志
            if ("0".equalsIgnoreCase(cd_flag)) {
                // Flag 0 is booked as a debit: the record's payee fields become the counterparty
                // and the credit amount is zero.
                detail.setOppAccNo(OppAcctNo);
                detail.setOppAccName(OppAccName);
                detail.setCreditAmount(new BigDecimal("0.00"));
                detail.setDebitAmount(new BigDecimal(tran_amount));
            } else if ("1".equalsIgnoreCase(cd_flag)){
                // Flag 1 is a credit; the counterparty is not set here, so the empty-field check
                // below sends credits to the single-detail query, which fills it from the account
                // side of its reply.
                detail.setCreditAmount(new BigDecimal(tran_amount));
                detail.setDebitAmount(new BigDecimal("0.00"));
            }else{
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志:%1$s。", "DetailImpl_11", "ebg-aqap-banks-shrcb-dc", new Object[0]), cd_flag));
            }

            // Balance is optional; an empty value leaves it unset instead of passing an empty
            // string to BigDecimal.
            if(!StringUtils.isEmpty(balance)){
                detail.setBalance(new BigDecimal(balance));
            }
            detail.setExplanation(remark);

            // An empty date is rejected explicitly because both the transaction date and the
            // transaction time are built from it.
            if(StringUtils.isEmpty(tran_date)){
                throw EBExceiptionUtil.serviceException( ResManager.loadKDString("银行返回报文的交易日期为空。", "DetailImpl_7", "ebg-aqap-banks-shrcb-dc", new Object[0]));
            }

            // The date alone is parsed outside the try below, so a malformed date surfaces as a
            // DateTimeParseException rather than the wrapped conversion message.
            detail.setTransDate(LocalDate.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMdd")));
            try {
                // A missing time defaults to midnight; a present time must be six HHmmss digits,
                // since it is appended to the yyyyMMdd date and parsed as one 14-character value.
                if (StringUtils.isEmpty(tran_time)) {
                    detail.setTransTime(LocalDateTime.parse(tran_date + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                } else {
                    detail.setTransTime(LocalDateTime.parse(tran_date + tran_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
            } catch (Exception e){
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企的明细报文解析，交易日期转换异常：%1$s。", "DetailImpl_12", "ebg-aqap-banks-shrcb-dc", new Object[0]), e.getMessage()), e);
            }

            // The whole record element, not just the fields read above, is turned into the JSON
            // map used for matching.
            final String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
            detail.setJsonMap(jsonStr);
            //银行交易流水号
            detail.setBankDetailNo(coreSerialNum);

            //调子交易补充对方账号信息
            if(StringUtils.isEmpty(detail.getOppAccNo())
                || StringUtils.isEmpty(detail.getOppAccName())){

                // The lookup runs when either counterparty field is empty; it copies the record's
                // identifying fields, plus the debit/credit flag that decides which side of the
                // reply is used.
                SingleDetailInfo singleDetail = new SingleDetailInfo();
                singleDetail.setTransDate(tran_date);
                singleDetail.setTranAmount(tran_amount);
                singleDetail.setRemark(remark);
                singleDetail.setCoreSerialNum(coreSerialNum);

                singleDetail.setSeqNo(seq_No);
                singleDetail.setChannelFlag(channelFlag);
                singleDetail.setSummaryCode(summaryCode);
                singleDetail.setAccountNo(accountNo);

                singleDetail.setUuid(uuid);
                singleDetail.setTransNo(transNo);
                singleDetail.setDataFlag(dateFlag);
                singleDetail.setCdFlag(cd_flag);

                SingleDetialImpl singleDetialImpl = new SingleDetialImpl();
                // This makes one network call per such record and throws on failure, which aborts
                // parsing of the whole page.
                singleDetialImpl.completeOppAcntInfo(singleDetail, detail);
            }

            detailInfoList.add(detail);
        }
        return new EBBankDetailResponse(detailInfoList);
    }

    /**
     * Ten records per page are assumed: with total_count 25, page 0 gives 10 and advances to page
     * 1, page 1 gives 20 and advances to page 2, and page 2 gives 30, which is at least 25, so
     * paging stops.
     */
    private void parsePageTag(Element root, BankResponse response) {
        // The no-details code ends paging without reading the body.
        if ("SE50031".equals(response.getResponseCode())) {
            this.setLastPage(true);
            return;
        }
        Element body = root.getChild("body");
        if (null == body) {
            this.setLastPage(true);
            return;
        }
        Element tran_record = body.getChild("tran_record_list");
        List<?> recordList = tran_record.getChildren("record");
        if(recordList == null || recordList.size() == 0) {
            this.setLastPage(true);
            return;
        }
        // total_count must be a number; a missing or non-numeric value makes parseInt throw.
        int totalCount = Integer.parseInt(body.getChildTextTrim("total_count"));
        int currentNum = (Integer.parseInt(this.getCurrentPage()) + 1) * 10;
        if (currentNum >= totalCount) {
            this.setLastPage(true);
        } else {
            this.setCurrentPage(Integer.parseInt(this.getCurrentPage()) + 1);
        }
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "0003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_8", "ebg-aqap-banks-shrcb-dc", new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        // Paging is driven by the setCurrentPage and setLastPage calls in parsePageTag.
        return true;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // SingleDetialImpl configures the same endpoint and header, so both queries go to one
        // servlet.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}

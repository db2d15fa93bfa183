/*
 * Pages through an account's transaction details for a date range, using XML over HTTP. pack
 * writes the shared head plus the account, the dates, the current page number and a fixed page
 * size of 50. parse checks the common response code, then uses the returned total count either to
 * advance the page counter or to set the last-page flag, and maps each Map row to a DetailInfo.
 * The page state kept in the base class is shared by the two, so parsing one page decides the
 * PageNo that the next pack sends.
 */
package kd.ebg.aqap.banks.zzb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    public String pack(BankDetailRequest request) {
        Element ebank_root = new Element("Message");
        String accNo = request.getAcnt().getAccNo();
        //报文需要包含账号
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(getBizCode(), Sequence.gen18Sequence()));

        Element body = new Element("Body");

        JDomUtils.addChild(body, "AcNo", accNo);
        JDomUtils.addChild(body, "BeginDate", LocalDateUtil.formatDate(request.getStartDate()));
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(request.getEndDate()));
        // A page value of "0" is treated as the first page, so the first request sends PageNo 1.
        if ("0".equalsIgnoreCase(getCurrentPage())) {
            setCurrentPage(1);
        }
        JDomUtils.addChild(body, "PageNo", getCurrentPage());
        // This page size must stay in step with the divisor of 50 that parse uses to work out the
        // page total.
        JDomUtils.addChild(body, "PageCount", "50");

        JDomUtils.addChild(ebank_root, body);

        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse response = new EBBankDetailResponse();
        List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);
        BankAcnt acnt = request.getAcnt();

        Element ebenk = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse result = ZZB_Parser.parserCommonInfo(ebenk);

        // Body is fetched before the code check because the error branch also reads respondInfo
        // from it.
        Element body = ebenk.getChild("Body");
        if ("000000".equals(result.getResponseCode())) {

            Element lists = body.getChild("List");
            String count = body.getChildText("TotleCount");
            // TotleCount has to be an integer string; a missing or non-numeric value makes
            // parseInt throw.
            int TotleCount = Integer.parseInt(count);
            // With no records the last-page flag is set and an empty list is returned, without
            // reading List.
            if (TotleCount == 0) {
                this.setLastPage(true);
                response.setDetails(detailList);
                return response;
            } else {
                int currentPage = Integer.parseInt(getCurrentPage());
                // Example: TotleCount 120 gives 120/50 = 2, plus 1 = 3 pages; pages 1 and 2 move
                // the counter forward, and page 3 sets the last-page flag.
                int pagesTotal = (TotleCount / 50) + 1;
                if (currentPage < pagesTotal) {
                    setCurrentPage(currentPage + 1);
                } else {
                    this.setLastPage(true);
                }


                // Each Map element is one transaction; the account name and number come from the
                // request, not from the row.
                List<Element> list = lists.getChildren("Map");
                for (Element r : list) {
                    DetailInfo detail = new DetailInfo();
                    String currencyCode = r.getChildTextTrim("CurrencyCode");
                    String payeeAcNo = r.getChildTextTrim("PayeeAcNo");
                    String payeeAcName = r.getChildTextTrim("PayeeAcName");
                    detail.setCurrency(currencyCode);
                    detail.setOppAccNo(payeeAcNo);
                    detail.setOppAccName(payeeAcName);
                    detail.setAccName(acnt.getAccName());
                    detail.setAccNo(acnt.getAccNo());

                    String transferDate = r.getChildTextTrim("TransDate");//交易日期
                    String transferTime = r.getChildTextTrim("TransTime");//交易时间
                    // TransDate and TransTime are joined with a space and parsed with the
                    // separated date-time formatter. TransDate is also parsed on its own, and that
                    // date later feeds the receipt number.
                    detail.setTransTime(LocalDateTime.parse(transferDate + " " + transferTime, ZZB_Packer.DATE_TIME_SEPARATION_FORMATTER));
                    detail.setTransDate(LocalDate.parse(transferDate, ZZB_Packer.DATE_FORMATTER));

                    // Both amounts come from the one Amount element; DCFlag decides which side
                    // receives it, and the other side is zero. Example: DCFlag D with Amount 12.50
                    // gives debit 12.50 and credit 0.
                    String payAmount = r.getChildTextTrim("Amount");
                    String recAmount = r.getChildTextTrim("Amount");
                    BigDecimal payAmountD = new BigDecimal(payAmount);
                    BigDecimal recAmountD = new BigDecimal(recAmount);
                    String CDFlag = r.getChildTextTrim("DCFlag");
                    if (CDFlag.equalsIgnoreCase("D")) {
                        detail.setDebitAmount(payAmountD);
                        detail.setCreditAmount(new BigDecimal(0));
                    } else if (CDFlag.equalsIgnoreCase("C")) {
                        detail.setDebitAmount(new BigDecimal(0));
                        detail.setCreditAmount(recAmountD);
                    } else {
                        logger.error("响应数据存在不合规信息，借贷标识返回非正常值：" + CDFlag + "，请检查。");
                        continue;
                    }

                    String AcctBal = r.getChildTextTrim("Balance");
                    // When the row has no Balance, the detail's balance is left unset.
                    if (StringUtils.isNotEmpty(AcctBal)) {
                        BigDecimal balance = new BigDecimal(AcctBal);
                        detail.setBalance(balance);
                    }

                    // A missing Summary becomes an empty explanation instead of null.
                    String summary = "";
                    if (r.getChildTextTrim("Summary") != null) {
                        summary = r.getChildTextTrim("Summary");
                    }
                    detail.setExplanation(summary);//摘要

                    //由明细的结构化数据生成银行回单号
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(r);
                    String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), detail.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE), jsonStr);
                    detail.setReceiptNo(receiptNo);//银行回单号
                    detail.setJsonMap(jsonStr);
                    detail.setBankDetailNo(r.getChildTextTrim("JnlNo"));//银企交易流水号
                    detailList.add(detail);

                }
                response.setDetails(detailList);
                return response;

            }
        } else {
            // The failure text comes from respondInfo in Body; the %S conversion upper-cases it
            // before the service exception is thrown.
            String errorMsg = String.format(ResManager.loadKDString("明细查询失败 :%S。", "DetailImpl_2","ebg-aqap-banks-zzb-dc"), body.getChildText("respondInfo"));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

    }

    public String getDeveloper() {
        return "Kim";
    }

    public String getBizCode() {
        return "B2EActTrsQry";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_1","ebg-aqap-banks-zzb-dc");
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }


    /**
     * The endpoint path matches getBizCode, and the userPassword bank parameter from the request
     * context is added as a query value.
     */
    public void configFactory(ConnectionFactory connectionFactory) {
        String str = "/eb2e/B2EActTrsQry.do?";
        str+="userPassword="+ RequestContextUtils.getBankParameterValue("userPassword")+"&SIGDATA=0&_locale=zh_CN";
        connectionFactory.setUri(str);
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}

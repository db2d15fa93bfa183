/*
 * Builds and reads the paged transaction-detail query for one account over a date range, serving
 * as both the IDetail and IHisDetail implementation. pack turns a BankDetailRequest into an XML
 * request carrying a signature obtained from SignUtil, and parse turns the bank's reply into
 * DetailInfo records. Paging state lives in the base class: pack reads the current page to compute
 * the start position, and parse advances that page and sets the last-page flag. Each pack must
 * therefore be followed by the parse of its reply before the next page is requested.
 */
package kd.ebg.aqap.banks.sfrcb.dc.services.detail;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sfrcb.dc.utils.SignUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);
    /**
     * Records per page. Both the start position sent in pack and the last-page test in parse use
     * this one value, which keeps them consistent.
     */
    private static final Integer PAGE_SIZE = 200;

    /**
     * Produces "CBE006|#" followed by the XML, with no indentation or line separators, in the
     * request charset. The start position is computed as 1 + page × 200 in int arithmetic before
     * the string is appended, so page 0 asks from record 1 and page 2 from record 401.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        //创建xml文档
        Element BankData = new Element("QLBankData");

        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        //办理业务代码
        JDomUtils.addChild(opReq, "bsnCode", "CBE006");
        //取客户号
        String cstNo = RequestContextUtils.getBankParameterValue("custNo");
        // The customer number comes from the bank parameter "custNo" of the current request
        // context, not from the request object.
        JDomUtils.addChild(opReq, "cstNo", cstNo);
        //请求时间
        JDomUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        //请求参数-----------------------------------------------------------------------
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);

        BankAcnt acnt = bankDetailRequest.getAcnt();

        //帐号
        JDomUtils.addChild(ReqParam, "accountNo", acnt.getAccNo());
        //货币类型
        JDomUtils.addChild(ReqParam, "currencyType", bankDetailRequest.getBankCurrency());

        // Dates go out as yyyyMMdd, and these same strings feed both the XML fields and the signed
        // text below, so the two always agree.
        String startDateStr = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDateStr = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        //开始日期
        JDomUtils.addChild(ReqParam, "beginDate", startDateStr);
        //结束日期
        JDomUtils.addChild(ReqParam, "endDate", endDateStr);
        //当前请求页码
        int pageTag = Integer.parseInt(getCurrentPage());
        //每页的起始条目数
        JDomUtils.addChild(ReqParam, "turnPageBgnPos", 1 + pageTag * PAGE_SIZE + "");
        //每页显示的详细交易记录条目数
        JDomUtils.addChild(ReqParam, "turnPageShowQnt", PAGE_SIZE + "");
        // 分行号
        JDomUtils.addChild(ReqParam, "branchId", "2200");
        // Only account, currency and both dates are joined by "|" and signed. The paging fields
        // are left out, so every page of one query signs the same text.
        String signDataStr = acnt.getAccNo() + "|" + bankDetailRequest.getBankCurrency() + "|" + startDateStr + "|" + endDateStr;
        JDomUtils.addChild(ReqParam, "signDataStr", signDataStr);
        // SignUtil.sign makes its own round trip to the signing service before this request is
        // sent. A failure there leaves pack as a service exception.
        String sign = SignUtil.sign(signDataStr);
        JDomUtils.addChild(ReqParam, "signData", sign);

        //返回XML文档输出
        String requestMsg = JDomUtils.root2StringNoIndentLineNoSeparator(BankData, RequestContextUtils.getCharset());
        // The business code and the "|#" separator frame the XML the same way the reply is framed
        // in parse.
        return "CBE006|#" + requestMsg;
    }

    /**
     * Expects "resultcode|resultmsg|#xml". The code before the first "|" must be "0000", or a
     * service exception carrying the code and message is thrown.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        // Starting from "last page" means a reply without turnPageTotalQnt ends paging after this
        // page.
        setLastPage(true);
        //返回报文：resultcode|resultmsg|#xml文档

        try {

            //URL解码，防止乱码
            responseStr = URLDecoder.decode(responseStr, RequestContextUtils.getCharset());

            logger.info("url解码后银行响应报文:{}", responseStr);
        } catch (UnsupportedEncodingException e) {
            // When the charset is unsupported, the error is only logged and the undecoded text
            // goes on to be split and parsed.
            logger.error("编号出错", e);
        }


        //返回正常
        String[] results = responseStr.split("\\|");
        String resultCode = results[0];
        String resultMsg = results[1];
        if (!"0000".equals(resultCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细失败,银行返回状态码:%1$s,错误信息:%2$s。", "DetailImpl_0", "ebg-aqap-banks-sfrcb-dc", new Object[0]), resultCode, resultMsg));
        }

        // The XML begins after the first "#", so the result code and message must not contain "#".
        String resultXml = responseStr.substring(responseStr.indexOf("#") + 1);

        Element QLBankData = JDomUtils.string2Root(resultXml, RequestContextUtils.getCharset());

        Element opRep = JDomUtils.getChildElementNotNull(QLBankData, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");
        String turnPageTotalQnt = opRep.getChildTextTrim("turnPageTotalQnt");
        if (!StringUtils.isEmpty(turnPageTotalQnt)) {
            int total = Integer.parseInt(turnPageTotalQnt);
            int currentPage = Integer.parseInt(getCurrentPage());
            // Example: a total of 450 on page 1 tests 450 <= 400, which is false, so more pages
            // remain and the page becomes 2. On page 2 the test 450 <= 600 ends paging. The
            // counter advances even on the last page.
            setLastPage(total <= (currentPage + 1) * PAGE_SIZE);
            setCurrentPage(currentPage + 1);
        }

        // Each "row" under opResult's "list" becomes one DetailInfo. The account number is taken
        // from the request, not from the row.
        Element tranList = opResult.getChild("list");
        List list = tranList.getChildren("row");
        BankAcnt acnt = bankDetailRequest.getAcnt();

        List<DetailInfo> details = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            DetailInfo detailInfo = new DetailInfo();
            String currencyType = e.getChildTextTrim("currencyType");
            String loanFlag = e.getChildTextTrim("loanFlag");
            String cadDebit = e.getChildTextTrim("cadDebit");
            String cadCredit = e.getChildTextTrim("cadCredit");
            String balance = e.getChildTextTrim("balance");
            String oppositeAccount = e.getChildTextTrim("oppositeAccount");
            String oppositeAccountName = e.getChildTextTrim("oppositeAccountName");
            String transferDate = e.getChildTextTrim("transferDate");
            String hostSeqNb = e.getChildTextTrim("hostSeqNb");
            String comment = e.getChildTextTrim("comment");

            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setOppAccNo(oppositeAccount);
            detailInfo.setOppAccName(oppositeAccountName);
            // The balance and whichever amount the flag selects are parsed with BigDecimal, so a
            // missing or non-numeric value throws and aborts the whole page.
            detailInfo.setBalance(new BigDecimal(balance));
            detailInfo.setExplanation(comment);
            // transferDate must be yyyyMMdd. The reply has no time of day, so the transaction time
            // is set to midnight of that date.
            LocalDate transDate = LocalDate.parse(transferDate, DateTimeFormatter.BASIC_ISO_DATE);
            detailInfo.setTransDate(transDate);
            detailInfo.setTransTime(transDate.atTime(0, 0, 0));
            // "D" in either case fills the debit side, and upper-case "C" fills the credit side,
            // each with the other side set to zero. Any other flag leaves both amounts unset.
            if ("D".equalsIgnoreCase(loanFlag)) {
                detailInfo.setDebitAmount(new BigDecimal(cadDebit));
                detailInfo.setCreditAmount(new BigDecimal("0"));
            }
            if ("C".equals(loanFlag)) {
                detailInfo.setDebitAmount(new BigDecimal("0"));
                detailInfo.setCreditAmount(new BigDecimal(cadCredit));
            }
            detailInfo.setCurrency(currencyType);
            // The whole row element is also stored as structured JSON through MatchRule, alongside
            // the fields mapped above.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(e);
            detailInfo.setJsonMap(jsonStr);
            // hostSeqNb becomes the bank's own detail number for the record.
            detailInfo.setBankDetailNo(hostSeqNb);
            details.add(detailInfo);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * The same code is used as bsnCode and as the request prefix in pack.
     */
    @Override
    public String getBizCode() {
        return "CBE006";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日历史明细查询", "DetailImpl_1", "ebg-aqap-banks-sfrcb-dc", new Object[0]);
    }


    /**
     * The endpoint is read from the bank parameter "exchangeUri" of the current request context.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(RequestContextUtils.getBankParameterValue("exchangeUri"));
    }

    /**
     * Paging is carried out through the current-page counter that pack reads and parse advances,
     * and through the last-page flag.
     */
    @Override
    public boolean isSupportPage() {
        return true;
    }
}

/*
 * Builds paged account-transaction-detail requests for the bank's XML interface and turns its
 * replies into DetailInfo records. pack joins the header made by GYB_Packer with a body holding
 * the account, date range, page number and page size. parse reads the common response code through
 * GYB_Parser, sets the last-page flag and advances the inherited current page, then maps each
 * RespondRecord to a DetailInfo. The page counter and last-page flag live in the base class, so
 * pack and parse must alternate for each page. pageSize is both the number of records requested
 * and the threshold that decides whether another page follows.
 */
package kd.ebg.aqap.banks.gyb.dc.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_DC_Util;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

@SuppressWarnings("all")
public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Records asked for per page; a reply holding at least this many rows is treated as possibly
     * followed by another page.
     */
    int pageSize = 20;

    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/New_B2E/Forward.do?SIGDATA=1&";
        try {
            // The bank parameter userCif is appended as the userPassword query value; if reading
            // it throws, the error is only logged and the URI keeps its trailing '&' with no
            // password.
            uri = uri + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
        } catch (Exception e) {
            logger.error("获取用户密码异常", e);
        }
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");

        super.configFactory(factory);
    }

    @Override
    public String getDeveloper() {
        return "dev_author";
    }

    @Override
    public String getBizCode() {
        return "B2eQueryAccountDetail4UTF8";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细","DetailImpl_0","ebg-aqap-banks-gyb-dc",new Object[0]);
    }


    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return packDetail(bankDetailRequest);
    }

    private final String TRANCODE = "B2eQueryActDetail4UTF8";

    public String packDetail(BankDetailRequest request) {
        Element ebank_root = new Element("transaction");
        String accNo = request.getAcnt().getAccNo();
        // Accounts configured as fixed-term are rejected with a service exception before any
        // request is built.
        if ("fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo))) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("贵阳银行不支持定期账户交易明细查询，账号：%1$s，账号类型：%2$s。",
                "DetailImpl_3", "ebg-aqap-banks-gyb-dc", new Object[0]), accNo, BankAcntPropertyConfig.getAccType(accNo)));
        }
        String currentPage = getCurrentPage();
        // A counter of 0 means no page has been requested yet; it becomes 1 and is saved back, so
        // the bank gets a one-based page and parse increments from 1.
        if ("0".equals(currentPage)) {
            currentPage = "1";
            setCurrentPage(currentPage);
        }
        JDomUtils.addChild(ebank_root, GYB_Packer.buildHead("B2eQueryActDetail4UTF8", Sequence.gen18Sequence()));
        // The current page is passed as pageTag and the page size as page, which
        // getDetailRequestBody writes to PageNo and QueryNo.
        JDomUtils.addChild(ebank_root, getDetailRequestBody(request, currentPage, pageSize + ""));

        // The header built by GYB_Packer carries userPassword in clear text, which is why the
        // logged copy below replaces that element's text with asterisks.
        String rqstStr = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        // 日志中屏蔽密码
        logger.info("历史明细查询请求报文，内容：" + rqstStr.replaceAll("<userPassword>[^<]*</userPassword>", "<userPassword>******</userPassword>"));
        return rqstStr;
    }

    /**
     * Builds a RequestBody with a single RequestRecord; both dates are formatted yyyyMMdd, and
     * BeginMoney and EndMoney are always sent as empty elements.
     */
    private Element getDetailRequestBody(BankDetailRequest request, String pageTag, String page) {
        Element RequestBody = new Element("RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");

        JDomUtils.addChild(body, "AcctNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "BeginDate", LocalDateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));
        JDomUtils.addChild(body, "QueryNo", page);
        JDomUtils.addChild(body, "PageNo", pageTag);
        JDomUtils.addChild(body, "BeginMoney", "");
        JDomUtils.addChild(body, "EndMoney", "");

        logger.info("明细查询起始时间" + LocalDateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        logger.info("明细查询结束时间" + LocalDateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));
        return RequestBody;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        return new EBBankDetailResponse(parseDetail(bankDetailRequest, rspStr));
    }

    /**
     * Returns an empty list when the bank reports no records or sends no RespondRecord, throws a
     * service exception for any code other than the two success codes, and otherwise builds one
     * DetailInfo per record in reply order.
     */
    public List<DetailInfo> parseDetail(BankDetailRequest request, String rspStr) {


        List detailList = new ArrayList();

        BankAcnt acnt = request.getAcnt();

        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(rspStr, encoding);
        BankResponse bankResponse = GYB_Parser.parserCommonInfo(ebenk);

        // isLastPage parses the same reply again; it runs before the error check, so paging state
        // is updated even when this call then returns early or throws.
        setLastPage(isLastPage(rspStr));

        // Advances the base class's page counter, for example from 1 to 2, so the next pack asks
        // for the following page.
        setCurrentPage(Integer.parseInt(getCurrentPage()) + 1);

        Element head = ebenk.getChild("RespondHeader");
        Element body = ebenk.getChild("RespondBody");

        if (GYB_DC_Util.NO_RETURN.equals(bankResponse.getResponseCode())) {
            return detailList;
        }

        if(!GYB_DC_Util.RETURNSUCCESSCODE.equals(bankResponse.getResponseCode())
            && !GYB_DC_Util.BATCHSUCCESSCODE.equals(bankResponse.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("明细查询失败 :%1$s。", "DetailImpl_4","ebg-aqap-banks-gyb-dc",new Object[0]), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        List list = body.getChildren("RespondRecord");
        if (list.size() == 0) {

            return detailList;
        }

        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
        for (int i = 0; i < list.size(); i++) {
            DetailInfo detail = new DetailInfo();
            Element row = (Element) list.get(i);

            // Currency is fixed to CNY, and the account number, name and bank name set below come
            // from the request's account rather than from the reply.
            detail.setCurrency("CNY");
            // 对方账号
            String acctNo = row.getChildTextTrim("AcctNo2");
            // 对方账号名称
            String accountName = row.getChildTextTrim("Acct2Name");
            // 对方开户行
            String accountOpenNode = row.getChildTextTrim("Acct2BankName");
            // 主机跟踪号
            String HostJournalNo = row.getChildTextTrim("HostJournalNo");
            // 账号
            detail.setAccNo(acnt.getAccNo());
            // 账号名称
            detail.setAccName(acnt.getAccName());
            // 开户行
            detail.setBankName(acnt.getBankName());
            detail.setOppAccNo(acctNo);
            detail.setOppAccName(accountName);
            detail.setOppBankName(accountOpenNode);

            // 交易日期
            String transferDate = row.getChildTextTrim("HostTxnDate");//交易日期 20130404
            String transferTime = row.getChildTextTrim("TrsTime");//交易时间 183232
            // Date and time are joined with a space to match the pattern, so 20130404 and 183232
            // become 2013-04-04T18:32:32; a missing or malformed part makes the parse throw.
            LocalDateTime transTime = LocalDateTime.parse(transferDate + " " + transferTime, DateTimeFormatter.ofPattern("yyyyMMdd HHmmss"));
            detail.setTransTime(transTime);
            detail.setTransDate(LocalDateUtil.parserDate(transferDate, "yyyyMMdd"));

            // 借方发生额
            String payAmount = row.getChildTextTrim("Amount");  //传入的暂为同一字段
            // 贷方发生额
            String recAmount = row.getChildTextTrim("Amount");  //传入的暂为同一字段
            // Both amounts come from the same Amount element, so they hold equal values; which
            // side keeps the amount depends on the flag below.
            BigDecimal payAmountD = new BigDecimal(payAmount);
            BigDecimal recAmountD = new BigDecimal(recAmount);
            //借贷标志：0--付款，1--收款
            String CDFlag = row.getChildTextTrim("CrDtIndicator");
            // Flag 0 puts the amount on the debit side and 1 on the credit side, with 0.00 on the
            // other; any other value leaves the amount on both sides.
            if (CDFlag.equalsIgnoreCase("0")) {
                detail.setDebitAmount(payAmountD);
                detail.setCreditAmount(new BigDecimal("0.00"));
            } else if (CDFlag.equalsIgnoreCase("1")){
                detail.setDebitAmount(new BigDecimal("0.00"));
                detail.setCreditAmount(recAmountD);
            }else {
                detail.setDebitAmount(payAmountD);
                detail.setCreditAmount(recAmountD);
            }
            // 余额
            String AcctBal = row.getChildTextTrim("AcctBalance");
            // new BigDecimal throws NumberFormatException if the balance text is not a plain
            // decimal number.
            BigDecimal balance = new BigDecimal(AcctBal);
            detail.setBalance(balance);

            String summary = "";
            // A missing Note yields an empty explanation instead of null.
            if (row.getChildTextTrim("Note") != null) {
                summary = row.getChildTextTrim("Note");
            }
            detail.setExplanation(summary);
            // The record's structured JSON is stored on the detail and also feeds the receipt
            // number, which MatchRule derives from the account, the transaction date and that
            // JSON.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            String receiptNo = MatchRule.getInstance().getReceiptNo(request.getAcnt().getAccNo(), transferDate, jsonStr);
            // countMap keeps receipt numbers unique within this reply: the first occurrence keeps
            // the base value, the second gets -0001, the third -0002, and so on; the map is local
            // to each call, so repeats across pages are not counted.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);
            detail.setJsonMap(jsonStr);
            // The bank's host journal number becomes the bank-side detail number.
            detail.setBankDetailNo(HostJournalNo);
            detailList.add(detail);

        }
        return detailList;
    }

    @Override
    public boolean isLastPage(String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        Element Body = root.getChild("RespondBody");
        BankResponse bankResponse = GYB_Parser.parserCommonInfo(root);
        if (GYB_DC_Util.NO_RETURN.equals(bankResponse.getResponseCode())) {
            return true;
        }

        List<Element> rowList = Body.getChildren("RespondRecord");
        if (rowList != null && rowList.size() >= pageSize) {
            return false;
        }

        return true;
    }
}

/*
 * Queries an account's transaction details from the bank page by page and turns each returned row
 * into a DetailInfo. pack builds a Message with a head and a Body holding the account, a yyyyMMdd
 * date range, the page index and a fixed page size of 100. parse first calls processPageTag, which
 * decides from the reply whether another page follows and advances the current page. parse then
 * maps each list row to a detail. The current page and the last-page flag live in the base class
 * and carry state between pack, parse and processPageTag across successive calls. Code 00000000
 * yields rows, BDP0538 yields an empty result, and any other code throws.
 */
package kd.ebg.aqap.banks.hbb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.util.DateUtils;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 明细实现
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Appears in the URL path and is also returned as the business code.
     */
    private final String TRANCODE = "eb2e-acmgmt.AcctDetailQry";
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        String s = "/eb2e/" + TRANCODE + ".do?";
        try {
            // If reading userPassword throws either exception, the error is only logged and the
            // URI stays as "/eb2e/…do?" with no password or SIGDATA part.
            s += "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=1";
        } catch (EBServiceException e) {
            logger.info(e.toString());
        } catch (IllegalArgumentException e) {
            logger.info(e.toString());
        }

        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return IHisDetail.super.hisDetail(request);
    }

    /**
     * 组装报文
     */
    public String pack(BankDetailRequest request) {
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead(TRANCODE, Sequence.gen18Sequence()));

        // Page "0" is mapped to "1" and stored back, because pages are numbered from 1 here, as
        // getFirstPageTag and the (pageNo - 1) * 100 count in processPageTag assume.
        String curPage = ("0".equals(this.getCurrentPage())) ? "1" : this.getCurrentPage();
        this.setCurrentPage(curPage);

        // The page size "100" must stay equal to the 100 that processPageTag uses to detect the
        // last page.
        JDomUtils.addChild(ebank_root, this.getDetailRequestBody(request, curPage,
                "100"));//请求体

        String rqstStr = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return rqstStr;
    }

    /**
     * 明细分页
     *
     * @param request
     * @param pageTag
     * @param page
     * @return
     * @throws EBServiceException
     */
    private Element getDetailRequestBody(BankDetailRequest request, String pageTag, String page)
            throws EBServiceException {
        // The third parameter is sent as pageSize despite its name, and pageTag is sent as
        // pageIndex.
        Element body = new Element("Body");
        JDomUtils.addChild(body, "acNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "startDate",
                DateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        JDomUtils.addChild(body, "endDate", DateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));
        JDomUtils.addChild(body, "pageIndex", pageTag);
        JDomUtils.addChild(body, "pageSize", page);

        return body;
    }

    /**
     * 解析交易明细数据
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        // Must run before the rows are mapped. For the next pack call it either marks the last
        // page or advances the current page.
        processPageTag(rspStr);
        List<DetailInfo> detailList = new ArrayList<>(16);
        BankAcnt acnt = bankDetailRequest.getAcnt();
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(rspStr, encoding);
        Element head = ebenk.getChild("Head");
        BankResponse bankResponse = HeadParser.parserCommonInfo(ebenk);
        // 根据返回报文解析

        Element body = ebenk.getChild("Body");
        if ("00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {

            String count = body.getChildText("recordNumber");
            // A missing or non-numeric recordNumber throws NumberFormatException out of parse. A
            // count of 0 returns an empty response without reading rows.
            Integer TotleCount = Integer.parseInt(count);
            if (TotleCount == 0) {//交易返回0笔
                return new EBBankDetailResponse();
            }

            List<Element> list = body.getChildren("list");


            // Counts repeated receipt numbers within this reply only, so duplicates are not
            // detected across separate pages.
            Map<String, Integer> countMap = new HashMap<>(16);//保存相同回单号的笔数
            for (Element row : list) {
                DetailInfo detail = new DetailInfo();
                // Any exception while mapping one row is logged, that row is dropped, and the
                // remaining rows are still processed.
                try {
                    String payeeAcNo = row.getChildTextTrim("oppAcNo");// 对方账号
                    String payeeAcName = row.getChildTextTrim("oppAcName");// 对方户名
                    String otherBankName = row.getChildTextTrim("otherBankName");// 对方行行名
                    String currency = row.getChildTextTrim("currency");

                    // An empty currency in the row falls back to the request's bank currency.
                    detail.setCurrency(
                            StringUtils.isEmpty(currency) ? bankDetailRequest.getBankCurrency() : currency);
                    detail.setOppAccNo(payeeAcNo);
                    detail.setOppAccName(payeeAcName);
                    detail.setAccName(acnt.getAccName());
                    detail.setAccNo(acnt.getAccNo());
                    detail.setOppBankName(otherBankName);
                    // 交易日期
                    String transferDate = row.getChildTextTrim("transDate");
                    // 交易时间
                    String transferTime = row.getChildTextTrim("transTime");
                    // 流水号
                    String jnlNo = row.getChildTextTrim("jnlNo");
                    // Left-pads the time to six digits, so "93015" becomes "093015" and "5"
                    // becomes "000005". Empty becomes "000000", and anything longer than six
                    // characters keeps its first six.
                    if (StringUtils.isEmpty(transferTime)) {
                        transferTime = "000000";
                    } else if (transferTime.length() == 5) {
                        transferTime = "0" + transferTime;
                    } else if (transferTime.length() == 4) {
                        transferTime = "00" + transferTime;
                    } else if (transferTime.length() == 3) {
                        transferTime = "000" + transferTime;
                    } else if (transferTime.length() == 2) {
                        transferTime = "0000" + transferTime;
                    } else if (transferTime.length() == 1) {
                        transferTime = "00000" + transferTime;
                    } else if (transferTime.length() > 6) {
                        transferTime = transferTime.substring(0, 6);
                    }

                    // The date and the padded time are joined with a space, for example "20240105
                    // 093015", and the result is converted using the system default zone.
                    Date transTime = DateUtils.parseGLBTransTime(transferDate + " " + transferTime);
                    detail.setTransTime(
                            LocalDateTime.ofInstant(transTime.toInstant(), ZoneId.systemDefault()));
                    detail.setTransDate(
                            LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
                    // 交易金额，支出和收入取同一字段
                    String payAmount = row.getChildTextTrim("amount");
                    String recAmount = row.getChildTextTrim("amount");

                    BigDecimal payAmountD = new BigDecimal(payAmount);
                    BigDecimal recAmountD = new BigDecimal(recAmount);
                    String CDFlag = row.getChildTextTrim("dcFlag");
                    // D fills the debit and zeroes the credit, while C does the reverse. Any other
                    // flag skips the row through continue. A missing dcFlag throws here and is
                    // caught below, so that row is also dropped.
                    if (CDFlag.equalsIgnoreCase("D")) {
                        detail.setDebitAmount(payAmountD);
                        detail.setCreditAmount(new BigDecimal(0));
                    } else if (CDFlag.equalsIgnoreCase("C")) {
                        detail.setDebitAmount(new BigDecimal(0));
                        detail.setCreditAmount(recAmountD);
                    } else {
                        continue;
                    }
                    // The balance is set only when present; otherwise it is left unset.
                    String AcctBal = row.getChildTextTrim("balance");
                    if (StringUtils.isNotEmpty(AcctBal)) {
                        BigDecimal balance = new BigDecimal(AcctBal);
                        detail.setBalance(balance);
                    }
                    String summary = "";
                    if (row.getChildTextTrim("remark") != null) {
                        summary = row.getChildTextTrim("remark");// 摘要
                    }
                    // For "rent KD@123", the split gives ["rent ", "123"], so the explanation
                    // becomes "rent " and KDRetFlag becomes "123". With any other part count, the
                    // summary is kept whole and the flag takes the last part.
                    if (summary.contains("KD@")) {
                        String[] summaries = summary.split("KD@");
                        if (summaries.length == 2) {
                            summary = summaries[0];
                        }
                        DetailSysFiled.set(detail, "KDRetFlag", summaries[summaries.length - 1]);
                    }
                    detail.setExplanation(summary);

                    StringBuilder sBuffer = new StringBuilder();
                    sBuffer.append(acnt.getAccNo()).append("_").append(transferDate).append("_").append(jnlNo).append("_")
                            .append(payAmount);

                    // The row serialised as JSON feeds the receipt-number rule together with the
                    // account and the date, and is also stored on the detail.
                    String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);

                    String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), transferDate, jsonStr);

                    // The first occurrence of a receipt number is stored with 0 and left
                    // unchanged. The second becomes "-0001" and the third "-0002", keeping the
                    // numbers distinct within the page.
                    if (countMap.containsKey(receiptNo)) {
                        int countInt = countMap.get(receiptNo) + 1;
                        countMap.put(receiptNo, countInt);
                        receiptNo = receiptNo + "-" + String.format("%04d", countInt);
                    } else {
                        countMap.put(receiptNo, 0);
                    }

                    detail.setReceiptNo(receiptNo);

                    // The bank's journal number becomes the detail number.
                    detail.setBankDetailNo(jnlNo);
                    detail.setJsonMap(jsonStr);

                    detailList.add(detail);
                } catch (Exception e) {
                    logger.error("明细数据有误", e);
                }
            }
            return new EBBankDetailResponse(detailList);
        } else if ("BDP0538".equalsIgnoreCase(bankResponse.getResponseCode())) {
            return new EBBankDetailResponse(detailList);
        } else {
            // Any other code becomes a service exception carrying the bank's code and message.
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(
                    bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }

    }

    @Override
    public String getBizCode() {
        return this.TRANCODE;
    }

    @Override
    public String getBizDesc() {

        return ResManager.loadKDString("账户明细查询（eb2e-acmgmt.AcctDetailQry）", "DetailImpl_1", "ebg-aqap-banks-hbb-dc");
    }

    @Override
    public String getDeveloper() {
        return "dev_beta";
    }

    /**
     * 判断当前查询是否为最后一页
     *
     * @param responseStr
     */
    private void processPageTag(String responseStr) {
        // Reads the page that was just requested and parses the reply a second time, independently
        // of parse.
        int pageNo = Integer.parseInt(getCurrentPage());
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse bankResponse = HeadParser.parserCommonInfo(root);
        // A reply without records (BDP0538) or with an error ends the query; parse reads its code.
        if (!"00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            this.setLastPage(true);
            return;
        }
        Element Body = root.getChild("Body");
        // If the body or recordNumber is missing, this throws.
        int recAmount = Integer.parseInt(Body.getChildTextTrim("recordNumber"));
        List<Element> rowList = Body.getChildren("list");
        // A page with fewer than 100 rows is taken as the final page.
        if (rowList == null || rowList.size() < 100) {//一页100
            this.setLastPage(true);
            return;
        } else {
            // recordNumber is treated as the total across all pages. For example, on page 2 with
            // 100 rows and a total of 250, 100 + 100 = 200 < 250, so page 3 follows. With a total
            // of 200, 200 >= 200 ends the query.
            if ((((pageNo - 1) * 100) + rowList.size()) >= recAmount) {
                this.setLastPage(true);
                return;
            } else {
                // The next pack call sends this advanced page number.
                this.setCurrentPage(String.valueOf(pageNo + 1));
            }
        }
    }

    @Override
    public boolean isSupportPage() {
        // Paging is supported, so the framework keeps calling pack and parse until processPageTag
        // sets the last-page flag.
        return true;
    }

    /**
     * 1 表示取第1页
     *
     * @return
     */
    @Override
    public String getFirstPageTag() {
        // Page numbering starts at 1, matching the "0" to "1" mapping in pack.
        return "1";
    }
}

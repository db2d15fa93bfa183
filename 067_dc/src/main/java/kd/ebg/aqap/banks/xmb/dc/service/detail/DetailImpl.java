/*
 * Fetches an account's transaction details page by page and turns each bank row into a DetailInfo.
 * detail drives the loop: it resets the position to the first page tag and calls doBiz until the
 * last-page flag is set. Each parse call moves the shared current-page position forward and sets
 * that flag before it inspects the reply, so the loop advances even when a page yields nothing.
 * packDetail reads the same position for turnPageBeginPos, so each request must be packed before
 * its reply is parsed. hisDetail takes the same path as detail.
 */
package kd.ebg.aqap.banks.xmb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.Packer;
import kd.ebg.aqap.banks.xmb.dc.Parser;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.apache.commons.collections.CollectionUtils;
import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest rqst) {
        return packDetail(rqst);
    }

    /**
     * The date range is sent as yyyyMMdd strings. The window starts at the current page position
     * and asks for 15 rows, which is the same step DetailPage adds to reach the next position, so
     * the two numbers must change together.
     */
    private String packDetail(BankDetailRequest rqst) throws EBServiceException {
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        JDomUtils.addChild(opReq, "serialNo", EBContext.getContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "accountNo", rqst.getAcnt().getAccNo());
        JDomUtils.addChild(ReqParam, "beginDate", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(ReqParam, "endDate", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(ReqParam, "turnPageBeginPos", getCurrentPage());
        JDomUtils.addChild(ReqParam, "turnPageShowNum", "15");
        JDomUtils.addChild(ReqParam, "sortType", "0");
        String xmlMessage = Packer.packFormatXmlMsg(XCCBEBankData, "GBK");
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();
        return Packer.packAll(sessionId, "CBE018", xmlMessage);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqs, String rspStr) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        List<DetailInfo> totalList = new ArrayList<>(16);
        //1.获取当前页码
        String pageTag = getCurrentPage();
        //2.获取下一页页码，并判断是否为最后一页
        String pageTagNext = DetailPage.getNextPageTag(pageTag);
        // The position advances before any check below, so even an empty or error reply moves the
        // next request forward. For example, tag 15 becomes 30.
        setCurrentPage(pageTagNext);
        // isLastPage compares the bank's total row count with the new tag, not with the one this
        // page was requested at.
        boolean lastPage = DetailPage.isLastPage(rspStr, pageTagNext);
        setLastPage(lastPage);

        // The raw reply is split on "|". Fewer than three fields, or EBLN5001 or EBLN9999 in the
        // second field, gives an empty detail list rather than an error.
        String[] code = rspStr.split("\\|");
        if (code.length > 2) {
            if ("EBLN5001".equalsIgnoreCase(code[1]) || "EBLN9999".equalsIgnoreCase(code[1])) {
                detailResponse.setDetails(totalList);
                return detailResponse;
            }
        } else {
            detailResponse.setDetails(totalList);
            return detailResponse;
        }

        BankResponse response = Parser.parserHead(rspStr);
        if (!"0000".equalsIgnoreCase(response.getResponseCode())) {
            // EBCBE005 returns the response with no detail list set. detail treats that the same
            // as an empty page and keeps looping until the last-page flag stops it.
            if ("EBCBE005".equalsIgnoreCase(response.getResponseCode())) {
                return detailResponse;
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败,响应代码：%1$s" +
                            "响应信息：%2$s", "DetailImpl_4", "ebg-aqap-banks-xmb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage()));
        }
        Element root = Parser.getXmlRoot(rspStr);
        Element opRep = root.getChild("opRep");
        Element opResult = opRep.getChild("opResult");
        Element list = opResult.getChild("list");
        List rows = list.getChildren("row");
        // A reply with no rows counts as an empty page, not a failure.
        if (CollectionUtils.isEmpty(rows)) {
            detailResponse.setDetails(totalList);
            return detailResponse;
        }
        // Counts how often each receipt number has appeared so that repeats get suffixes. The map
        // starts empty on every parse call, so it numbers repeats within one page only.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            //币种
            String BIZH = row.getChildTextTrim("ccy");
            //借贷标志
            String JDBZ = row.getChildTextTrim("flag");
            //摘要
            String PATI = row.getChildTextTrim("smyDsc");

            //交易金额
            String JYJE = row.getChildTextTrim("txnAmt");
            //余额
            String YUER = row.getChildTextTrim("acctBal");
            //交易日期
            String JYRQ = row.getChildTextTrim("txnDt");
            //交易时间
            String JYSJ = row.getChildTextTrim("txnTm");

            //对方账号
            String DFZH = row.getChildTextTrim("oppCstAcctNo");
            //对方户名
            String DFHM = row.getChildTextTrim("oppCstNm");
            //交易流水号
            String hostFlowNo = row.getChildTextTrim("hostFlowNo");

            DetailInfo detail = new DetailInfo();
            detail.setAccNo(rqs.getAcnt().getAccNo());
            detail.setAccName(rqs.getAcnt().getAccName());
            //银行流水号
            detail.setThirdBankName(hostFlowNo);
            //对方帐号
            detail.setOppAccNo(DFZH);
            //对方户名
            detail.setOppAccName(DFHM);
            //币种
            detail.setCurrency(BIZH);
            //借贷标志
            if ("0".equalsIgnoreCase(JDBZ)) {
                // Flag 0 is a debit: the credit is 0.00 and the amount, added to 0.00 by
                // BigDecimalHelper, becomes the debit. Flag 1 mirrors this as a credit.
                detail.setCreditAmount(new BigDecimal("0.00"));
                detail.setDebitAmount(BigDecimalHelper.add("0.00", JYJE));

            } else if ("1".equalsIgnoreCase(JDBZ)) {
                detail.setCreditAmount(BigDecimalHelper.add("0.00", JYJE));
                detail.setDebitAmount(new BigDecimal("0.00"));

            } else {
                // Any flag other than 0 or 1 aborts the whole page with a service exception.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志:%s。", "DetailImpl_5", "ebg-aqap-banks-xmb-dc", new Object[0]), JDBZ));
            }
            //余额
            detail.setBalance(BigDecimalHelper.add("0.00", YUER));
            //摘要
            detail.setExplanation(PATI);
            //日期

            Date date = null;
            // With no time field, the time is set to midnight by appending six zeros to the
            // yyyyMMdd date.
            if (StringUtils.isEmpty(JYSJ)) {
                date = DateUtil.String2Date(JYRQ + "000000");
                detail.setTransTime(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            } else {
                // Left-pads the time with zeros to nine characters before joining it to the date.
                // For example, an eight-digit 93015000 becomes 093015000. A time of nine or more
                // characters is left as it is, because zeroLength is then zero or negative.
                int dastestr = JYSJ.length();
                int zeroLength = 9 - dastestr;
                for (int j = 0; j < zeroLength; j++) {
                    JYSJ = "0" + JYSJ;
                }
                date = DateUtil.String2Date(JYRQ + JYSJ);
                // The Date is turned into a LocalDateTime through the JVM's default time zone.
                detail.setTransTime(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            }
            // The transaction date is parsed straight from the raw yyyyMMdd text, so it does not
            // depend on the time field.
            detail.setTransDate(LocalDate.parse(JYRQ, DateTimeFormatter.ofPattern("yyyyMMdd")));
            // The whole row is handed to MatchRule for a JSON form. That JSON is stored on the
            // detail and also feeds the receipt number below.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            //回单号，重复时追加四位序号
            String accNo = rqs.getAcnt().getAccNo();
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, JYRQ, jsonStr);
            // The first occurrence keeps the plain number and records 0. The second becomes
            // receiptNo-0001 and the third receiptNo-0002, padded to four digits by %04d.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);

            // The host flow number fills both the bank detail number and the third bank name
            // field.
            detail.setBankDetailNo(hostFlowNo);
            totalList.add(detail);
        }
        detailResponse.setDetails(totalList);
        return detailResponse;
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        String pageTag = DetailPage.getFirstPageTag();
        setCurrentPage(pageTag);
        setLastPage(false);
        // The loop ends only once a parse call sets the last-page flag. Pages that come back null
        // or empty are skipped with continue and add nothing.
        while (!isLastPage()) {
            EBBankDetailResponse ebBankDetailResponse = doBiz(request);
            if (ebBankDetailResponse == null || kd.bos.orm.util.CollectionUtils.isEmpty(ebBankDetailResponse.getDetails())) {
                continue;
            }
            detailInfos.addAll(ebBankDetailResponse.getDetails());
        }
        logger.info("detailInfos的数量{}", detailInfos.size());
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // Historical queries share the same paging and parsing as current ones.
        return detail(request);
    }

    @Override
    public String getBizCode() {
        return "XCCBEBankData";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_3", "ebg-aqap-banks-xmb-dc", new Object[0]);
    }

    @Override
    public String getDeveloper() {
        return "dev_wang";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Declares the same GBK charset that packDetail uses to encode the body.
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/xml;charset=GBK");
    }


}

/*
 * Builds and parses one page of the account statement query per call. The paging fields inherited
 * from AbstractDetailImpl carry state between calls: pack writes the current page as startPageNo,
 * and parse uses totalNum to decide whether to advance that page and clear the last-page flag.
 * Each reply's header goes through ParserUtil.parserRep, and a header error throws instead of
 * returning lines. Every opResult becomes a DetailInfo for the requested account and currency, its
 * D/C flag splitting the amount into debit and credit. TodayDetailImpl and HisDetailImpl extend
 * this class and add only their descriptions.
 */
package kd.ebg.aqap.banks.bjb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 北京银行交易明细查询 (CebankDetailQueryByPageOp), for today's and past days' statements alike:
 * one account over the request's dates, both directions, 100 lines a page, pages numbered from 1.
 */
public abstract class BjbDetailImpl extends AbstractDetailImpl {

    /**
     * The same constant is sent as pageSize and used in parse to decide whether pages remain, so
     * changing it changes both sides together.
     */
    private static final int PAGE_SIZE = 100;

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The connection is prepared through LoginImpl's session handling. In the tests, a run
        // without a session sends the login's two requests before the first page.
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

    @Override
    public String pack(BankDetailRequest request) {
        // A counter reading "0" is moved to 1 because the bank numbers pages from 1. Later pages
        // come only from parse advancing the counter.
        if ("0".equals(getCurrentPage())) {
            setCurrentPage(1);
        }
        Element root = new Element("BCCBEBankData");
        // Each page request gets a fresh sequence as its serialNo.
        Element head = PackerUtil.createRequestHead(getBizCode(), Sequence.genSequence());
        Element param = JDomUtils.addChild(head, "ReqParam");
        JDomUtils.addChild(param, "acctNo", request.getAcnt().getAccNo());
        // Dates go as yyyyMMdd, for example 2026-12-01 becomes 20261201.
        JDomUtils.addChild(param, "startDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(param, "endDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(param, "tranDirection", "A");
        JDomUtils.addChild(param, "startPageNo", getCurrentPage());
        JDomUtils.addChild(param, "pageSize", String.valueOf(PAGE_SIZE));
        JDomUtils.addChild(root, head);
        return PackerUtil.joinRequest(root, getBizCode());
    }

    /**
     * Another page is asked for while totalNum exceeds the lines of the pages read so far, e.g. 250
     * lines take pages 1, 2 and 3.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // This is set first so that the empty-set return and every thrown error stop paging. Only
        // the totalNum check below can clear it.
        setLastPage(true);
        Element root = JDomUtils.string2Root(responseStr, "GB18030");
        BankResponse bankResponse = ParserUtil.parserRep(root);
        if (!"0".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败，银行返回码:%1$s,错误信息:%2$s",
                    "BjbDetailImpl_0", "ebg-aqap-banks-bjb-dc"), bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }
        Element opRep = JDomUtils.getChildElementNotNull(root, "opRep");
        List<DetailInfo> details = new ArrayList<>(16);
        Element opResultSet = JDomUtils.getChildElement(opRep, "opResultSet");
        // A reply without any opResult ends the query with an empty list, even when totalNum is
        // larger.
        if (opResultSet == null || opResultSet.getChildren("opResult").isEmpty()) {
            return new EBBankDetailResponse(details);
        }
        // A missing totalNum leaves this page as the last one, and a non-numeric one makes
        // parseInt throw. For example, with totalNum 101 on page 1, 101 > 100, so page 2 follows;
        // on page 2, 101 > 200 fails and paging stops.
        String totalNum = JDomUtils.getChildTextTrim(opRep, "totalNum");
        int currentPage = Integer.parseInt(getCurrentPage());
        if (StringUtils.isNotEmpty(totalNum) && Integer.parseInt(totalNum) > currentPage * PAGE_SIZE) {
            // The counter moves before the lines are read, so the next pack already asks for the
            // new page.
            setCurrentPage(currentPage + 1);
            setLastPage(false);
        }

        for (Element opResult : opResultSet.getChildren("opResult")) {
            DetailInfo detailInfo = new DetailInfo();
            String tranDate = JDomUtils.getChildTextTrim(opResult, "tranDate");
            String tranTime = JDomUtils.getChildTextTrim(opResult, "tranTime");
            detailInfo.setAccNo(request.getAcnt().getAccNo());
            detailInfo.setAccName(request.getAcnt().getAccName());
            detailInfo.setCurrency(request.getBankCurrency());
            // tranDate is required in yyyyMMdd form. tranTime is optional and is joined to it when
            // present, for example 20261201 and 093015 give 2026-12-01T09:30:15.
            detailInfo.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.BASIC_ISO_DATE));
            if (StringUtils.isNotEmpty(tranTime)) {
                detailInfo.setTransTime(LocalDateTime.parse(tranDate + tranTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
            detailInfo.setOppAccNo(JDomUtils.getChildTextTrim(opResult, "tranAcctNo"));
            detailInfo.setOppAccName(JDomUtils.getChildTextTrim(opResult, "tranAcctName"));
            detailInfo.setOppBankName(JDomUtils.getChildTextTrim(opResult, "tranBankName"));
            detailInfo.setExplanation(JDomUtils.getChildTextTrim(opResult, "tranSummary"));
            // 银行流水号: the detail number and uniqueness rules of BjbDcMetaDataImpl read dateNetSerial
            detailInfo.setBankDetailNo(JDomUtils.getChildTextTrim(opResult, "dateNetSerial"));

            String balance = JDomUtils.getChildTextTrim(opResult, "balanceCurrent");
            if (StringUtils.isNotEmpty(balance)) {
                // Thousands separators are stripped first, so 8,800.00 becomes 8800.00. An empty
                // balance is left unset.
                detailInfo.setBalance(new BigDecimal(balance.replaceAll(",", "")));
            }
            String tranAmt = JDomUtils.getChildTextTrim(opResult, "tranAmt");
            if (StringUtils.isEmpty(tranAmt)) {
                // An empty amount fails the whole page instead of recording a zero line.
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailAmountEmptyErrorTips());
            }
            // The scale stays as the bank sent it: 3,000 gives 3000 and 0.01 stays 0.01.
            BigDecimal amount = new BigDecimal(tranAmt.replaceAll(",", ""));
            // D 借(支出), C 贷(收入)
            String tranDirection = JDomUtils.getChildTextTrim(opResult, "tranDirection");
            // Both sides are set, the unused one to zero. Any flag other than D or C throws, and
            // the lines already read from this page are lost with it.
            if ("D".equals(tranDirection)) {
                detailInfo.setDebitAmount(amount);
                detailInfo.setCreditAmount(BigDecimal.ZERO);
            } else if ("C".equals(tranDirection)) {
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(BigDecimal.ZERO);
            } else {
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailCDFlagErrorTips(tranDirection));
            }
            // The raw opResult element goes to MatchRule, which builds the structured JSON stored
            // on the line.
            detailInfo.setJsonMap(MatchRule.getInstance().getDetailJsonWithStructuredData(opResult));
            details.add(detailInfo);
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public boolean isSupportPage() {
        // Paging is declared here and driven by the current-page and last-page fields that pack
        // and parse maintain.
        return true;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        // The op name serves as opName both in the head and in the form field that joinRequest
        // builds.
        return "CebankDetailQueryByPageOp";
    }
}

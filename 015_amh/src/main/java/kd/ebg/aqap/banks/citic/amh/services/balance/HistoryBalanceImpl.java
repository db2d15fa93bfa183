/*
 * Fetches end-of-day balances for an account from the bank's DLMTCQRY statement query with message
 * type AMH940, one day at a time. doBiz checks that the range is at most seven days and walks each
 * date through doBizPreDay. doBizPreDay resets paging and calls the framework's process until the
 * last page is flagged, and process uses pack to build the XML request and parse to read the
 * reply. The current page and last-page flag live on the instance and are shared by pack, parse
 * and both loops, so interleaved queries on one instance would mix their pages.
 */
package kd.ebg.aqap.banks.citic.amh.services.balance;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.services.MappingAcctService;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // When the account is registered in the mapping service, the request's currency is
        // converted to its ISO code and the number mapped for that currency is sent to the bank
        // instead.
        MappingAcctService service = MappingAcctService.getInstance();
        String accno = request.getHeader().getAcnt().getAccNo();
        if (service.isExist(accno)) {
            String iso = CurrencyUtils.convert2Iso(request.getCurrency(), request.getHeader().getBankVersionID(), request.getHeader().getCustomerID());
            accno = service.mapping(accno, iso);
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd");
        Element root = new Element("stream");
        JDomUtils.addChild(root, "action", "DLMTCQRY");
        JDomUtils.addChild(root, "userName", RequestContextUtils.getBankParameterValue("username"));
        JDomUtils.addChild(root, "accNo", accno);
        JDomUtils.addChild(root, "startDate", request.getStartDate().format(fmt));
        // Each request covers one day, so the start date fills both the start and end fields;
        // doBiz sets both dates to the same day anyway.
        JDomUtils.addChild(root, "endDate", request.getStartDate().format(fmt));
        // A page size of 10, the same 10 that parse uses to work out where the last page starts.
        JDomUtils.addChild(root, "pageNumber", "10");
        // The current page is sent as a start record counted from 1, not as a page index; an empty
        // or "0" value falls back to 1.
        String currentPage = getCurrentPage();
        if ("0".equals(currentPage) || StringUtils.isEmpty(currentPage)) {
            currentPage = "1";
        }
        JDomUtils.addChild(root, "startRecord", currentPage);
        JDomUtils.addChild(root, "cryType", request.getBankCurrency());
        JDomUtils.addChild(root, "msgType", "AMH940");
        // The charset from the request context is used both to write this request and to read the
        // reply in parse.
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        String status = root.getChildText("status");
        String statusText = root.getChildText("statusText");
        BankResponse rsp = new BankResponse(status, statusText);
        // The reply's status and statusText are checked against the code AAAAAAA before any data
        // is read.
        ParserUtils.checkRspCode(rsp, "AAAAAAA");
        String totalNum = root.getChildTextTrim("totalNum");
        // An empty or zero totalNum is treated as an error, not as an empty result; a non-numeric
        // value fails in Integer.parseInt below.
        if (StringUtils.isEmpty(totalNum) || "0".equals(totalNum)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回数据为空，无法获取历史余额", "HistoryBalanceImpl_8", "ebg-aqap-banks-citic-amh"));
        }
        Integer total = Integer.parseInt(totalNum);
        String currentPage = getCurrentPage();
        // Only the closing balance on the last page is needed. On the first call with more than 10
        // records, the start record jumps to the last page and an empty response is returned. The
        // last-page flag stays false, so doBizPreDay calls again and pack sends the new start
        // record; with 25 records the second request starts at 21.
        if (total.intValue() > 10 && "1".equals(currentPage)) {
            this.setCurrentPage(calculateLastPageStartIndexFromOne(total, 10));
            return new EBBankBalanceResponse();
        }
        // Reached on the first page when all records fit in one page, or on the page jumped to; in
        // both cases the loop ends after this reply.
        this.setLastPage(true);
        Element list = root.getChild("list");
        List<Element> rows = list.getChildren();
        List<BalanceInfo> balances = new ArrayList<>(1);

        // Takes only the first row flagged islastPage Y and stops there; if no row is flagged, the
        // response has no balances.
        for (int i = 0; i < rows.size(); i++) {
            Element element = rows.get(i);
            String islastPage = element.getChildTextTrim("islastPage");
            if (!"Y".equals(islastPage)) {
                continue;
            }
            BalanceInfo balanceInfo = new BalanceInfo();
            String finalBalance = element.getChildTextTrim("finalBalance");
            String finalBalanceDate = element.getChildTextTrim("finalBalanceDate");
            String cryType = element.getChildTextTrim("cryType");
            setBankCurrency(balanceInfo, cryType);
            // The balance date comes from parseDateTime, which yields null when finalBalanceDate
            // cannot be parsed.
            setBalanceDateTime(balanceInfo, parseDateTime(finalBalanceDate));
            setCurrentBalance(balanceInfo, finalBalance);
            setBankAcnt(balanceInfo, request.getAcnt());
            balances.add(balanceInfo);
            break;
        }
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        return true;
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DLMTCQRY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("海外账户查询—归集账单查询", "HistoryBalanceImpl_9", "ebg-aqap-banks-citic-amh");
    }

    /**
     * Parses a yyyyMMdd string into midnight of that day in the system default zone; any failure,
     * including a null input, returns null instead of throwing.
     */
    private LocalDateTime parseDateTime(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        try {
            //将String转换为Date
            Date date = formatter.parse(dateStr);
            Instant instant = date.toInstant();
            //获取时区
            ZoneId zone = ZoneId.systemDefault();
            //通过时区和instant获取LocalDateTime
            LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
            return localDateTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called before each day's query so that paging starts again from record 1 with the last-page
     * flag cleared.
     */
    public void doBizWithPagePre(BankBalanceRequest request) {
        this.setCurrentPage("1");
        this.setLastPage(false);
    }

    /**
     * Returns the start record of the last page, counted from 1: 25 items at 10 per page give 3
     * pages and a start of 21, while 20 items give 2 pages and a start of 11. parse calls it only
     * with totals above 10.
     */
    public static int calculateLastPageStartIndexFromOne(int totalItems, int itemsPerPage) {
        int fullPages = totalItems / itemsPerPage;
        if (totalItems % itemsPerPage > 0) {
            fullPages++;
        }
        int lastPageStartIndex = (fullPages - 1) * itemsPerPage + 1;
        return lastPageStartIndex;
    }

    @Override
    public boolean isSupportPage(BankBalanceRequest request) {
        return true;
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        // 最大查询区间为7天
        long dayOff = ChronoUnit.DAYS.between(request.getStartDate(), request.getEndDate());
        if (dayOff > 6) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("仅支持查询时间间隔7天内的历史余额", "HistoryBalanceImpl_5", "ebg-aqap-banks-citic-amh"));
        }
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        // A copy of the request is narrowed to a single day and moved forward on each pass, so the
        // caller's request object keeps its own dates.
        BankBalanceRequest bankBalanceRequest = new BankBalanceRequest();
        bankBalanceRequest.setAcnt(request.getAcnt());
        bankBalanceRequest.setBankCurrency(request.getBankCurrency());
        bankBalanceRequest.setCurrency(request.getCurrency());
        bankBalanceRequest.setStartDate(startDate);
        bankBalanceRequest.setEndDate(startDate);
        bankBalanceRequest.setHeader(request.getHeader());

        List<BalanceInfo> balances = new ArrayList<>(16);
        // Because this is a do-while, the start day is always queried at least once, even when it
        // falls after the end date.
        do {
            try {
                EBBankBalanceResponse response = doBizPreDay(bankBalanceRequest);
                balances.addAll(response.getBalances());
            } catch (Exception e) {
                BalanceInfo balanceInfo = new BalanceInfo();
                if (e.getCause() != null) {
                    // Takes the cause of the cause where there is one, else the cause.
                    Throwable cause = e.getCause().getCause() != null ? e.getCause().getCause() : e.getCause();
                    balanceInfo.setError(cause.getMessage());
                } else {
                    balanceInfo.setError(e.getMessage());
                }
                balanceInfo.setBankAcnt(request.getAcnt());
                balanceInfo.setBalanceDateTime(startDate.atStartOfDay());
                balances.add(balanceInfo);
                // When the context's process flag equals PROCESS_CONNECTED, the loop stops at the
                // first failed day instead of trying the remaining days.
                if (PROCESS_CONNECTED == EBContext.getContext().getProcessFlag()) {
                    break;
                }
            }
            startDate = startDate.plusDays(1);
            bankBalanceRequest.setStartDate(startDate);
            bankBalanceRequest.setEndDate(startDate);
        } while (ChronoUnit.DAYS.between(startDate, endDate) >= 0);
        return new EBBankBalanceResponse(balances);
    }

    /**
     * Gathers all balances for the day held in the request by calling process page after page
     * until parse sets the last-page flag. Any exception is rethrown through
     * EBExceiptionUtil.serviceException, and doBiz then reads its message from the cause chain.
     */
    public EBBankBalanceResponse doBizPreDay(BankBalanceRequest request) {
        List<BalanceInfo> balances = new ArrayList<>(16);
        this.doBizWithPagePre(request);
        try {
            EBBankBalanceResponse response;
            do {
                response = this.process(request);
                // The jump to the last page returns an empty response, so only pages that carry
                // balances are added.
                if (CollectionUtil.isNotEmpty(response.getBalances())) {
                    balances.addAll(response.getBalances());
                }
            } while (!this.isLastPage());
            return new EBBankBalanceResponse(balances);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}

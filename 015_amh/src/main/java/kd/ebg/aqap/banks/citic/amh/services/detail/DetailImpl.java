/*
 * Builds and parses the paged DLMTCQRY account-detail query for this bank's XML stream interface.
 * pack may first replace the account number through a multi-account mapping. It then writes the
 * date range, the page size and the current start record, choosing msgType AMH942 for a query
 * starting today or AMH940 otherwise. parse checks the status, advances or ends paging, and turns
 * each row into a DetailInfo. The two methods share the page state kept by the base class: parse
 * reads the start record that pack normalized, so pack must run first for each page.
 */
package kd.ebg.aqap.banks.citic.amh.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.services.MappingAcctService;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail,IHisDetail {

    /**
     * Sent as pageNumber, meaning records per page, and used as the step between start records.
     * With 10, successive pages start at records 1, 11 and 21.
     */
    static final int PAGE_SIZE = 10;

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
       // 多账户映射-pro
        MappingAcctService service = MappingAcctService.getInstance();
        String accno = bankDetailRequest.getHeader().getAcnt().getAccNo();
        // 如果是新的多账户映射逻辑，这里需要替换覆盖下
        if(service.isExist(accno)){
            // The ISO currency code is the second key of the mapping, so one account number can
            // map to a different number for each currency.
            String iso = CurrencyUtils.convert2Iso(bankDetailRequest.getBankCurrency(),bankDetailRequest.getHeader().getBankVersionID(),bankDetailRequest.getHeader().getCustomerID());
            accno = service.mapping(accno,iso);
        }
        Element root = JDomUtils.createRoot("stream");
        JDomUtils.addChild(root, "action", "DLMTCQRY");
        JDomUtils.addChild(root, "userName", RequestContextUtils.getBankParameterValue("username"));
        JDomUtils.addChild(root, "accNo", accno);
        JDomUtils.addChild(root, "startDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(root, "endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // pageNumber carries the page size rather than a page index; the position in the result
        // set goes in startRecord.
        JDomUtils.addChild(root, "pageNumber", PAGE_SIZE + "");

        // 待查询的页
        String currentPage = this.getCurrentPage();
        // The stored "current page" is really a one-based record offset. "0" or empty means no
        // page has been fetched yet, so it is reset to "1" and stored back, so that parse later
        // reads the same value.
        if ("0".equals(currentPage) || StringUtils.isEmpty(currentPage)) {
            currentPage = "1";
            this.setCurrentPage(currentPage);
        }
        JDomUtils.addChild(root, "startRecord", currentPage);
        JDomUtils.addChild(root, "cryType", bankDetailRequest.getBankCurrency());
        // A query starting today uses AMH942 and skips the range check below.
        if (bankDetailRequest.getStartDate().isEqual(LocalDate.now())) {
            JDomUtils.addChild(root, "msgType", "AMH942");
        } else {
            // DAYS.between does not count the start day. From the 1st to the 7th gives 6 and is
            // accepted, while the 1st to the 8th gives 7 and is rejected, so at most seven
            // calendar days are allowed.
            long dayOff = ChronoUnit.DAYS.between(bankDetailRequest.getStartDate(), bankDetailRequest.getEndDate());
            if (dayOff > 6) {
                throw EBExceiptionUtil.serviceException(
                        ResManager
                                .loadKDString("仅支持查询时间间隔7天内的明细",
                                        "DetailImpl_100", "ebg-aqap-banks-citic-amh",
                                        new Object[] {}));
            }
            JDomUtils.addChild(root, "msgType", "AMH940");
        }
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        List<DetailInfo> detailList = new ArrayList<>(16);
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        String accno = bankDetailRequest.getHeader().getAcnt().getAccNo();
        String status = root.getChildText("status");
        String statusText = root.getChildText("statusText");
        // "AAAAAAA" is the only success code; any other code either ends paging or throws.
        if (!"AAAAAAA".equalsIgnoreCase(status)) {
            // PBRA001：没有明细，按最后一页处理
            if("PBRA001".equalsIgnoreCase(status)){
                // PBRA001 returns an empty page and stops paging without reading totalNum.
                this.setLastPage(true);
                return new EBBankDetailResponse(detailList);
            }else{
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager
                                        .loadKDString("查询交易明细返回非成功交易码。银行返回:%1$s,%2$s",
                                        "DetailImpl_4", "ebg-aqap-banks-citic-amh",
                                        new Object[] {}), status,
                                statusText));
            }
        }

        // Integer.parseInt throws if totalNum is absent or not numeric.
        int totalRecords = Integer.parseInt(root.getChildText("totalNum"));
        // 当前页
        int intPageTag = Integer.parseInt(this.getCurrentPage());
        // Last page when this page's final record reaches the total. With total 25: start 1 ends
        // at 10 and the next start is 11; start 11 ends at 20 and the next start is 21; start 21
        // ends at 30, which is at least 25, so paging stops.
        if (totalRecords == 0 || (intPageTag + PAGE_SIZE - 1) >= totalRecords) {
            this.setLastPage(true);
        } else {
            // Stores the next start record for the following pack call.
            this.setCurrentPage(intPageTag + PAGE_SIZE);
        }

        Element list = root.getChild("list");
        List rows = list.getChildren("row");

        // A row whose foreignDCFlag is neither "D" nor "C" is skipped entirely and never reaches
        // the returned list.
        for (int i = 0; i < rows.size(); i++) {
            DetailInfo detail = new DetailInfo();
            Element row = (Element) rows.get(i);

            String refNum = row.getChildText("refNum");
            String cryType = row.getChildText("cryType");
            String foreignDCFlag = row.getChildText("foreignDCFlag");
            String tranAmount = ParserUtils.getUnNullElementTextValue(row,"tranAmt",ResManager
                    .loadKDString("交易金额", "DetailImpl_2",
                            "ebg-aqap-banks-citic-amh", new Object[]{}));
            String valueDate = row.getChildText("valueDate");
            String memo = row.getChildText("memo");
            String intorTranSenum = row.getChildText("intorTranSenum");

            detail.setAccNo(accno);
            detail.setOppAccNo("");
            detail.setCurrency(cryType);
            if ("D".equals(foreignDCFlag)) {
                // The amount goes to the debit side or the credit side, and the other side is set
                // to zero.
                detail.setDebitAmount(new BigDecimal(tranAmount));
                detail.setCreditAmount(new BigDecimal("0.00"));
            } else if ("C".equals(foreignDCFlag)) {
                detail.setDebitAmount(new BigDecimal("0.00"));
                detail.setCreditAmount(new BigDecimal(tranAmount));
            }else{
                continue;
            }
             // valueDate is an eight-digit yyyyMMdd value. Appending "000000" makes it parse as
             // midnight of that day, since the row carries no time.
             LocalDateTime transTime = LocalDateTime.parse(valueDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detail.setTransTime(transTime);
            detail.setTransDate(LocalDate.parse(valueDate,DateTimeFormatter.ofPattern("yyyyMMdd")));
            // 银行明细流水号
            detail.setPayBankDetailSeqID(refNum);
            // refNum serves both as the bank detail sequence ID and as the KDRetFlag system field.
            DetailSysFiled.set(detail,"KDRetFlag",refNum);
            detail.setExplanation(memo);

            String finalBalance = row.getChildText("finalBalance");
            // The balance is set only when finalBalance is present; otherwise it stays unset on
            // the detail.
            if(!StringUtils.isEmpty(finalBalance)){
                detail.setBalance(new BigDecimal(finalBalance));
            }
            detail.setBankDetailNo(intorTranSenum);

            // The whole row element is handed to the match rule, so every field in the row,
            // including those not mapped above, ends up in the JSON map.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            detailList.add(detail);
        }

        return new EBBankDetailResponse(detailList);
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        // The same code as the action element written by pack.
        return "DLMTCQRY";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("海外账户查询—归集账单查询",
                "DetailImpl_6", "ebg-aqap-banks-citic-amh",
                new Object[]{});
    }


    @Override
    public boolean isSupportPage() {
        // Returns true, which fits the paging state that pack and parse keep through
        // getCurrentPage, setCurrentPage and setLastPage.
        return true;
    }
}

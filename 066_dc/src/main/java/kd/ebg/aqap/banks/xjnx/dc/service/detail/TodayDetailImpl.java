/*
 * Fetches an account's transaction details for a date range, page by page. pack sends the account,
 * start and end dates and page number as a form body, configFactory targets xjnx_uri plus
 * /YQqryHostDetailAction, and parse converts each row of the XML list into a DetailInfo. Paging
 * state lives in the inherited current-page and last-page fields. parse uses turnPageTotalNum and
 * a fixed page size of 10 to decide whether another page exists, and advances the page number so
 * the next pack call requests it. The DPS942 return code and an empty row list both yield an empty
 * response.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xjnx.dc.XJNXDCMetaDateImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.util.Packer;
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
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    public TodayDetailImpl() {
    }

    public String pack(BankDetailRequest rqst) {
        String currentPage = this.getCurrentPage();
        // A page number of "0" is replaced by "1", so the first request sent is page 1.
        if ("0".equals(currentPage)) {
            this.setCurrentPage("1");
        }

       // Dates go through LocalDateUtil.formatDate, and the values are concatenated without URL
       // encoding.
       return  Packer.getHead()+"accountNo="+rqst.getAcnt().getAccNo()+"&beginDate="+LocalDateUtil.formatDate(rqst.getStartDate())+"&endDate="
                +LocalDateUtil.formatDate(rqst.getEndDate())+"&pageNo="+this.getCurrentPage();
    }

    public EBBankDetailResponse parse(BankDetailRequest rqst, String rspStr) {
        // Starts as the last page; the branch below overrides this only when turnPageTotalNum is
        // present.
        this.setLastPage(true);
        List<DetailInfo> detailList = new ArrayList(16);


        Element ebenk = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        String total = ebenk.getChildTextTrim("turnPageTotalNum");
        // A missing total means no further page is requested.
        if (StringUtils.isEmpty(total)) {
            this.setLastPage(true);
        } else {
            int turnPageTotalNum = Integer.parseInt(total);
            int pagetag = Integer.parseInt(this.getCurrentPage());
            // With 25 rows in total, page 1 gives 10 < 25, so page 2 is next, and page 2 gives 20
            // < 25, so page 3 is next. Page 3 gives 30 >= 25 and stops.
            if (pagetag * turnPageShowNum >= turnPageTotalNum) {
                this.setLastPage(true);
            } else {
                this.setLastPage(false);
                // The page is advanced here, before the retCode check, and this is what makes the
                // next pack call ask for the following page.
                this.setCurrentPage(pagetag + 1);
            }
        }
        String retCode = ebenk.getChildTextTrim("retCode");
        // DPS942 is returned as a normal empty result rather than raised as an error.
        if ("DPS942".equals(retCode)) {
            return new EBBankDetailResponse(detailList);
        }
        // Any other code except 000000 becomes a service exception with the bank's retMessage.
        if (!"000000".equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询异常 :%s","TodayDetailImpl_0","ebg-aqap-banks-xjnx-dc",new Object[0]), ebenk.getChildText("retMessage")));
        }

        Element listElement = ebenk.getChild("list");
        List<Element> list = listElement.getChildren("row");
        // No rows gives an empty response, with paging left as set above.
        if (list.size() == 0) {
            return new EBBankDetailResponse(detailList);
        }



        Iterator<Element> iterator = list.iterator();

        while (iterator.hasNext()) {
            Element row = iterator.next();
            DetailInfo detail = new DetailInfo();


            String currencyType = row.getChildTextTrim("currencyType");
            detail.setCurrency(currencyType);


            String opponencyAccount = row.getChildTextTrim("opponencyAccount");
            detail.setOppAccNo(opponencyAccount);

            String opponencyacctName = row.getChildTextTrim("opponencyacctName");
            detail.setOppAccName(opponencyacctName);


            String transferDate = row.getChildTextTrim("transferDate");
            // The same transferDate text is parsed both as a date and as a date-time, so its
            // format must be accepted by both LocalDateUtil parsers.
            LocalDate transDate = LocalDateUtil.parserDate(transferDate);
            detail.setTransDate(transDate);

            LocalDateTime transTime = LocalDateUtil.parseDateTime(transferDate);
            detail.setTransTime(transTime);

            String tranAmt = row.getChildTextTrim("tranAmt");
            String debitCreditCode = row.getChildTextTrim("debitCreditCode");
            // C fills the credit amount and zeroes the debit, and D does the reverse. Any other
            // code leaves both amounts unset.
            if ("C".equals(debitCreditCode)) {
                detail.setCreditAmount(new BigDecimal(tranAmt));
                detail.setDebitAmount(BigDecimal.ZERO);
            } else if ("D".equals(debitCreditCode)) {
                detail.setCreditAmount(BigDecimal.ZERO);
                detail.setDebitAmount(new BigDecimal(tranAmt));
            }


            String balance = row.getChildTextTrim("balance");
            detail.setBalance(new BigDecimal(balance));


            // The bank's transferFlowNo becomes the detail number of the entry.
            String transferFlowNo = row.getChildTextTrim("transferFlowNo");
            detail.setBankDetailNo(transferFlowNo);

            String remark = row.getChildTextTrim("remark");
            detail.setExplanation(remark);

            // The whole row is also kept as JSON produced by MatchRule, alongside the mapped
            // fields.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            detailList.add(detail);

        }

        return new EBBankDetailResponse(detailList);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "YQqryHostDetailAction";
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * Declares that this service pages; the pageNo sent by pack and the lastPage flag set in parse
     * carry the paging state.
     */
    public boolean isSupportPage() {
        return true;
    }
    /**
     * Rows per page used in the last-page test; it has to equal the bank's actual page size, or
     * pages are skipped or requested again.
     */
    private static final int turnPageShowNum = 10;

    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri=RequestContextUtils.getBankParameterValue(XJNXDCMetaDateImpl.XJNX_URI);
        // Same URI pattern as the balance service, with the detail action name appended to
        // xjnx_uri.
        factory.setUri(uri+"/YQqryHostDetailAction");
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}

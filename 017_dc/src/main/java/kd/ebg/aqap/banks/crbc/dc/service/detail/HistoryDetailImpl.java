/*
 * Builds and parses the paged history-detail exchange. pack sends the account, currency, date
 * range and a 1-based page number derived from the base class's page counter. parse checks the
 * response through CommonUtil, extracts the STRUCT records and lets handLastPage decide whether
 * more pages remain. It then hands the records to CommonDetailParser. The page counter and the
 * last-page flag live in AbstractDetailImpl and are shared between the two: when handLastPage
 * advances the counter, the next pack call turns it into the next CURRENT_PAGE.
 */
package kd.ebg.aqap.banks.crbc.dc.service.detail;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.utils.CommonUtil;
import kd.ebg.aqap.banks.crbc.dc.service.utils.Constants;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 历史明细Impl，支持分页
 */
public class HistoryDetailImpl extends AbstractDetailImpl implements IHisDetail {
    /**
     * 组装请求报文BODY：
     * ACCT_NO 账号
     * CCY 币种
     * BEGIN_DATE 开始日期
     * END_DATE 结束日期
     * ACC_TYPE 账号类型（为空）
     * CURRENT_PAGE 当前页（从1开始）
     *
     * @param request
     * @return
     */
    @Override
    public String pack(BankDetailRequest request) {
        Element body = new Element("BODY");
        JDomUtils.addChild(body, "ACCT_NO", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CCY", request.getBankCurrency());
        // Both ends of the date range are sent in yyyyMMdd form.
        JDomUtils.addChild(body, "BEGIN_DATE", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "END_DATE", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // ACC_TYPE is always sent, with an empty value.
        JDomUtils.addChild(body, "ACC_TYPE", "");
        // The stored counter is treated as zero-based, so a counter of "0" requests page 1.
        int currentPage = Integer.parseInt(getCurrentPage()) + 1;
        JDomUtils.addChild(body, "CURRENT_PAGE", currentPage + "");

        // The body is wrapped with the HISTORY_DETAIL business code to form the full request
        // message.
        String requestStr = CommonUtil.getPackerData(Constants.HISTORY_DETAIL, body);
        return requestStr;
    }

    /**
     * 校验响应成功后解析明细列表，并判断是否最后一页
     *
     * @param bankDetailRequest the detail request
     * @param res               the xml of response
     * @return
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String res) {
        // The flag is set to last page first, so an empty result, an exception or a missing
        // TOTALROWS all stop further paging.
        setLastPage(true);
        Element element = CommonUtil.resSuccessCheck(res);
        Element body = element.getChild("BODY");
        Element array = body.getChild("ARRAY");
        List<Element> list = array.getChildren("STRUCT");
        // An empty page returns an empty response and leaves the page counter untouched.
        if (list.size() == 0) {
            return new EBBankDetailResponse(new ArrayList<>(16));
        }
        // TOTALROWS may be absent; handLastPage then leaves the flag as already set.
        String totalRows = body.getChildText("TOTALROWS");
        handLastPage(totalRows, list);
        return CommonDetailParser.parseDetail(bankDetailRequest, list);
    }

    @Override
    public String getDeveloper() {
        return "ychiu";
    }

    @Override
    public String getBizCode() {
        return Constants.HISTORY_DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史明细","HistoryDetailImpl_0",
                "ebg-aqap-banks-crbc-dc", new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    /**
     * 处理是否是最后一页，每页20条
     *
     * @param totalRows
     */
    public void handLastPage(String totalRows, List<Element> list) {
        // A page of fewer than 20 records must be the final one; for example, 15 rows ends paging
        // without consulting TOTALROWS.
        if (list.size() < 20) {
            this.setLastPage(true);//当列表返回的数据小于20，表示就是最后一页了
            return;
        }
        // With a full page of 20 rows, the total row count decides whether to continue; when
        // called from parse without TOTALROWS, the flag stays true.
        if (StringUtils.isNotEmpty(totalRows)) {
            String currentPage = this.getCurrentPage();
            // end_index is the number of rows covered so far. With a counter of 0 and 45 total
            // rows, 20 < 45 moves the counter to 1. Next, 40 < 45 moves it to 2. Then 60 >= 45
            // marks the last page.
            int end_index = (Integer.parseInt(currentPage) + 1) * 20;
            if (end_index < Integer.parseInt(totalRows)) {
                this.setLastPage(false);
                this.setCurrentPage(Integer.parseInt(currentPage) + 1);
            } else {
                this.setLastPage(true);
            }
        }
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // History requests are sent to this path on the bank front system.
        connectionFactory.setUri("/presystem/access");
    }


}

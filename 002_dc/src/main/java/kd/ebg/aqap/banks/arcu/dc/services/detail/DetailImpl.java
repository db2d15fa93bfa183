/*
 * Fetches transaction details for an account over a date range, at most 20 records per call. pack
 * sends the account, the dates as yyyyMMdd and the current record index; parse moves that index
 * forward by 20, uses the bank's TotalNum to decide whether more pages remain, and converts each
 * returned record into a DetailInfo. pack reads the same inherited page state that parse advances,
 * so the two must be called in turn for each page.
 */
package kd.ebg.aqap.banks.arcu.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element root = ARCU_DC_Packer.getCommonHeader("B2EACTransQry", RequestContextUtils.getRequestContext()
                .getBankRequestSeq(), LocalDateTime.now());
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", bankDetailRequest.getAcnt().getAccNo());
        String startDate = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDate = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "BeginDate", startDate);
        JDomUtils.addChild(body, "EndDate", endDate);
        // CurrentIndex is a record offset, not a page number; parse advances it by the QueryCount
        // of 20.
        JDomUtils.addChild(body, "CurrentIndex", getCurrentPage());
        JDomUtils.addChild(body, "QueryCount", "20");
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqst, String response) {
        // The default is last page; the check on TotalNum below clears it only when the bank
        // reports more records than the next offset.
        setLastPage(true);
        // Example: with an index of 0 and TotalNum 45, nextPage is 20 and 45 > 20 leaves more
        // pages; later calls use 20 and then 40, and at 40 nextPage becomes 60, which 45 does not
        // exceed, so paging stops.
        int nextPage = Integer.parseInt(getCurrentPage()) + 20;
        setCurrentPage(nextPage);
        List<DetailInfo> result = new ArrayList<>(3);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
        // A non-success response is raised as an error rather than returned as an empty result.
        if (null == bankResponse.getResponseCode() || !"000000".equals(bankResponse.getResponseCode()))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败，银行返回码：%s", "DetailImpl_2", "ebg-aqap-banks-arcu-dc", new Object[0]), bankResponse.getResponseCode()));
        Element body = JDomUtils.getChildElement(root, "Body");
        String bankAccNo = JDomUtils.getChildText(body, "AcNo");
        // A reply for a different account, or one with no AcNo, fails the whole page instead of
        // being filtered.
        if (null == bankAccNo || !rqst.getAcnt().getAccNo().equals(bankAccNo))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询的账号不匹配。", "DetailImpl_0", "ebg-aqap-banks-arcu-dc", new Object[0]));
        String totalNum=JDomUtils.getChildText(body, "TotalNum");
        // TotalNum must be present and numeric, otherwise Integer.parseInt throws.
        int total=Integer.parseInt(totalNum);
        if(total>nextPage)
            setLastPage(false);
        Element list = JDomUtils.getChildElement(body, "List");
        // Without a List element the page yields no records, while the last-page flag set above
        // still applies.
        if (null == list)
            return new EBBankDetailResponse(result);
        List<Element> mapList = list.getChildren("Map");
        for (int i = 0; i < mapList.size(); i++) {

            Element map = mapList.get(i);
            String trsDateStr = JDomUtils.getChildText(map, "TrsDate");
            String trsTimeStr = JDomUtils.getChildText(map, "TrsTime");
            String currency = JDomUtils.getChildText(map, "Currency");
            String dcFlag = JDomUtils.getChildText(map, "DCFlag");
            String amountStr = JDomUtils.getChildText(map, "Amount");
            String balance = JDomUtils.getChildText(map, "Balance");
            String remark = JDomUtils.getChildText(map, "Remark");
            String payerAcName = JDomUtils.getChildText(map, "PayerAcName");
            String payerAcNo = JDomUtils.getChildText(map, "PayerAcNo");
            String payerBankName = JDomUtils.getChildText(map, "PayerBankName");
            String payeeAcName = JDomUtils.getChildText(map, "PayeeAcName");
            String payeeBankName = JDomUtils.getChildText(map, "PayeeBankName");
            String payeeAcNo = JDomUtils.getChildText(map, "PayeeAcNo");

            DetailInfo detailInfo = new DetailInfo();
            LocalDate transDate = LocalDate.parse(trsDateStr, DateTimeFormatter.ofPattern("yyyyMMdd"));
            detailInfo.setTransDate(transDate);
            // The eight-digit date and six-digit time are joined into one fourteen-digit string,
            // so a time sent without leading zeros would not match the pattern and parsing would
            // fail.
            LocalDateTime transTime = LocalDateTime.parse(trsDateStr + trsTimeStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detailInfo.setTransTime(transTime);
            detailInfo.setAccName(rqst.getAcnt().getAccName());
            detailInfo.setAccNo(rqst.getAcnt().getAccNo());
            detailInfo.setUseCn(remark);
            detailInfo.setExplanation(remark);
            detailInfo.setCurrency(currency);
            // D 借 C 贷，其他跳过
            if ("D".equalsIgnoreCase(dcFlag)) {
                detailInfo.setOppAccName(payeeAcName);
                detailInfo.setOppAccNo(payeeAcNo);
                detailInfo.setOppBankName(payeeBankName);
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(new BigDecimal(amountStr));
            } else if ("C".equalsIgnoreCase(dcFlag)) {
                detailInfo.setOppAccName(payerAcName);
                detailInfo.setOppAccNo(payerAcNo);
                detailInfo.setOppBankName(payerBankName);
                detailInfo.setCreditAmount(new BigDecimal(amountStr));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                continue;
            }
            // Balance is optional per record; when it is empty the DetailInfo's balance stays
            // unset.
            if (StringUtils.isNotEmpty(balance))
                detailInfo.setBalance(new BigDecimal(balance));
            // The whole Map element is serialized into the JSON kept on the detail, and the
            // receipt number is derived from the account, the raw date string and that JSON.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(map);
            String receiptNo = MatchRule.getInstance().getReceiptNo(detailInfo.getAccNo(), trsDateStr, jsonStr);
            detailInfo.setJsonMap(jsonStr);
            // The bank's HostJnlNo becomes the detail's bank-side number.
            detailInfo.setBankDetailNo(JDomUtils.getChildText(map, "HostJnlNo"));
        detailInfo.setReceiptNo(receiptNo);
        result.add(detailInfo);
        }
        return new EBBankDetailResponse(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EACTransQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_1", "ebg-aqap-banks-arcu-dc", new Object[0]);

    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory cf = ConnectionFactory.getInstanceAutoInit();
        cf.setUri(ARCU_DC_Packer.getURI());
        configFactory(cf);
        return cf;
    }
}

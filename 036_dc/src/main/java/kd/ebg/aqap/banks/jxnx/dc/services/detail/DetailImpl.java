/*
 * Queries an account's transactions for a date range with B2EActTrsQry, reading the results in
 * batches, and maps each returned entry to a DetailInfo. pack builds the request with the cursor
 * from getPageTag and a fixed batch size of 10. parse validates the header, the outer Map's return
 * code and account, then reads the nested List/Map entries. parse also moves the paging state
 * forward: it marks the last page when fewer than 10 entries or none come back, and it advances
 * the cursor by 10 so the next pack asks for the following batch.
 */
package kd.ebg.aqap.banks.jxnx.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jxnx.dc.services.Parser;
import kd.ebg.aqap.banks.jxnx.dc.util.FactoryUtil;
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
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail
{
    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        return FactoryUtil.setFactory(factory, "B2EActTrsQry");
    }

    /**
     * Declares paging support. parse keeps the page state through setLastPage and setCurrentPage.
     */
    public boolean isSupportPage() {
        return true;
    }

    public String pack(BankDetailRequest rqst) {
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(head, "TrsCode","B2EActTrsQry");
        JDomUtils.addChild(head, "ERPTrsTimestamp",DateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        Element body = JDomUtils.addChild(root, "Body");
        Element list = JDomUtils.addChild(body, "List");
        Element map = JDomUtils.addChild(list, "Map");
        JDomUtils.addChild(map, "AcNo", rqst.getAcnt().getAccNo());
        // Both dates are sent as yyyy-MM-dd.
        JDomUtils.addChild(map, "BeginDate", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(map, "EndDate", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        // startPatches carries the cursor. The fixed requestPatches value of 10 must match the
        // page size used in parse.
        JDomUtils.addChild(map, "startPatches", getPageTag());
        JDomUtils.addChild(map, "requestPatches", "10");

        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * Maps the initial cursor "0" to "1" so the first batch starts at 1. Any other value, such as
     * "11" after one full page, passes through unchanged.
     */
    String getPageTag(){
        String pageTag = getCurrentPage();
        if ("0".equals(pageTag)){
            pageTag = "1";
        }
        return pageTag;
    }

    public EBBankDetailResponse parse(BankDetailRequest rqst, String xml) {
        // The capacity of 3 is only a starting size, and the list grows as entries are added.
        List<DetailInfo> detailList = new ArrayList<>(3);
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        BankResponse response = Parser.parseHeader(root);
        if(!"000000".equals(response.getResponseCode())){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细查询失败 :%1$s，%2$s。","DetailImpl_8","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{ response.getResponseCode(),response.getResponseMessage() }));
        }
        Element body = root.getChild("Body");
        Element list = body.getChild("List");
        // Only the first outer Map is read, which matches the single account that pack sends.
        Element map=list.getChild("Map");
        String returnCode = map.getChildTextTrim("ReturnCode");
        String returnMsg = map.getChildTextTrim("ReturnMsg");
        if(!"000000".equals(returnCode)){
            throw EBExceiptionUtil.serviceException(String .format(ResManager.loadKDString("交易明细查询失败 :%1$s，%2$s。","DetailImpl_8","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{ returnCode, returnMsg }));
        }
        String acNo = map.getChildTextTrim("AcNo");
        if (!rqst.getAcnt().getAccNo().equals(acNo))
        {
            throw EBExceiptionUtil.serviceException(String .format(ResManager.loadKDString("交易明细查询失败：银行返回的账号[%1$s]与请求账号[%2$s]不符。","DetailImpl_9","ebg-aqap-banks-jsnx-dc",new Object[0]), new Object[]{ acNo, rqst.getAcnt().getAccNo() }));
        }
        Element list2 = map.getChild("List");
        List map2s = list2.getChildren("Map");
        // A missing or empty entry list ends paging and returns an empty response.
        if((null == map2s) || (map2s.isEmpty())){
            this.setLastPage(true);
            return new EBBankDetailResponse(detailList);
        }
        // This page size must equal the requestPatches value in pack. A full page of exactly 10
        // leads to another request, which may come back empty and end in the branch above.
        int apgeSize = Integer.parseInt("10");
        if((map2s.size() < apgeSize) ) {
            this.setLastPage(true);
        }
        // Advances the cursor by the page size, read through getPageTag so that "0" counts as 1.
        // For example, "1" + 10 gives 11, then 21 on the next page.
        setCurrentPage(Integer.parseInt(getPageTag()) + apgeSize);

        for (int i = 0; i < map2s.size(); i++) {
            Element map2 = (Element) map2s.get(i);
            String transDate = map2.getChildTextTrim("TransDate");
            String transTime = map2.getChildTextTrim("TransTime");
            String currency = map2.getChildTextTrim("Currency");
            String CRFlag = map2.getChildTextTrim("CRFlag");
            String DCFlag = map2.getChildTextTrim("DCFlag");
            String amount = map2.getChildTextTrim("Amount");
            String bal = map2.getChildTextTrim("Balance");
            String remark = map2.getChildTextTrim("Remark");
            String otherAcNo = map2.getChildTextTrim("OtherAcNo");
            String otherName = map2.getChildTextTrim("OtherName");

            DetailInfo detail = new DetailInfo();
            detail.setAccNo(rqst.getAcnt().getAccNo());
            detail.setAccName(rqst.getAcnt().getAccName());
            detail.setBankName(rqst.getAcnt().getBankName());
            detail.setCurrency(currency);
            // "D" fills the debit amount and "C" fills the credit amount, and the other side gets
            // Parser.ZERO. Any other flag aborts the parse.
            if("D".equals(DCFlag)){
                detail.setDebitAmount(new BigDecimal(amount));
                detail.setCreditAmount(Parser.ZERO);
            } else if("C".equals(DCFlag)) {
                detail.setDebitAmount(Parser.ZERO);
                detail.setCreditAmount(new BigDecimal(amount));
            } else {
                throw EBExceiptionUtil.serviceException(String
                        .format(ResManager.loadKDString(
                                "银行返回了未知的借贷标志DCFlag=%s。","DetailImpl_10","ebg-aqap-banks-jsnx-dc",new Object[0]
                        ), new Object[] { DCFlag }));
            }

            detail.setOppAccNo(otherAcNo);
            detail.setOppAccName(otherName);
            detail.setExplanation(remark);
            // The transaction date is required. A blank time falls back to midnight below.
            if (StringUtils.isEmpty(transDate)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString( "交易日期<TransDate>节点为空，无法完成银行交易。","DetailImpl_6","ebg-aqap-banks-jsnx-dc",new Object[0]));
            }
            LocalDateTime transDateTime;
            try
            {
                // Date and time are joined and parsed as yyyy-MM-ddHH.mm.ss, so the date must be
                // dash-separated and the time dot-separated. A blank time is replaced by
                // "00.00.00".
                if (StringUtils.isEmpty(transTime)) {
                    transDateTime = LocalDateTime.parse(transDate + "00.00.00", DateTimeFormatter.ofPattern("yyyy-MM-ddHH.mm.ss"));
                } else {
                    transDateTime = LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyy-MM-ddHH.mm.ss"));
                }
            }
            catch (Exception e)
            {
                // A parse failure from either branch is rethrown as a service exception that keeps
                // the original message and cause.
                throw EBExceiptionUtil.serviceException(String .format(ResManager.loadKDString("交易时间转换异常%s。","DetailImpl_11","ebg-aqap-banks-jsnx-dc",new Object[0]),new Object[]{ e.getMessage() }),e);
            }
            detail.setTransTime(transDateTime);
            // The transaction date comes from the same parsed date-time, so the two fields always
            // agree.
            detail.setTransDate(transDateTime.toLocalDate());

            // The running balance is optional and is left unset when blank.
            if(!StringUtils.isEmpty(bal)){
                detail.setBalance(new BigDecimal(bal));
            }
            // The whole raw entry element is passed to MatchRule, and the structured JSON it
            // returns is stored on the detail.
            String jsonStr= MatchRule.getInstance().getDetailJsonWithStructuredData(map2);
            detail.setJsonMap(jsonStr);
            detailList.add(detail);
        }
        return new EBBankDetailResponse(detailList);
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return  ResManager.loadKDString("查询交易明细","DetailImpl_7","ebg-aqap-banks-jsnx-dc",new Object[0]);
    }
}

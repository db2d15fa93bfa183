/*
 * Fetches an account's transaction details for a date range and turns each returned row into a
 * DetailInfo. pack sends the account and the start and end dates, formatted by PackerHelper, under
 * the queryAccHisDetail code. parse drops the first 56 characters, reads the turnPageTotalNum
 * count and then the rows under RepParam/tranDetail. Each row gets a receipt number from
 * MatchRule, built from the account, the transaction date and the row's structured JSON, with a
 * counter suffix when the same number repeats in one response. These same methods serve both
 * IDetail and IHisDetail.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest request) {
        Map<String, String> map = new HashMap<>(8);
        map.put("accountNo", request.getAcnt().getAccNo());
        map.put("beginDate", PackerHelper.formatDate(request.getStartDate()));
        map.put("endDate", PackerHelper.formatDate(request.getEndDate()));
        return PackerHelper.packXML(map, getBizCode());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        List<DetailInfo> details = new ArrayList(16);
        //截掉前56位后再解析XML
        Element root = JDomUtils.string2Root(responseStr.substring(56), EBContext.getContext().getCharsetName());
        Element opRep = root.getChild("opRep");
        int record_num = -1;
        // A non-numeric turnPageTotalNum throws NumberFormatException from parseInt.
        String record_num1 = opRep.getChildTextTrim("turnPageTotalNum");
        if (!StringUtils.isEmpty(record_num1)) {
            record_num = Integer.parseInt(record_num1);
        }

        // A missing count leaves -1, which like zero means an empty result; a positive count goes on to read
        // rows, and then RepParam and tranDetail must be present.
        if (record_num <= 0) {
            return new EBBankDetailResponse(details);
        }
        Element repBody = opRep.getChild("RepParam");
        Element detail = repBody.getChild("tranDetail");
        // Rows are handled in document order, which also decides which duplicate keeps the plain
        // receipt number.
        List<Element> list = detail.getChildren("row");
        // 同一回单号在本次结果中的出现次数
        Map<String, Integer> countMap = new HashMap<>(16);
        for (Element element : list) {
            DetailInfo detailInfo = new DetailInfo();
            // 币别
            detailInfo.setCurrency(element.getChildText("currencyType"));

            //详细信息
            detailInfo.setExplanation(element.getChildText("rem"));

            // 借贷金额及余额
            String payAmount = element.getChildText("payAmount");
            String recAmount = element.getChildText("recAmount");
            // An empty pay or receive amount counts as 0.00; balance has no such default, so a
            // missing or empty balance makes the BigDecimal constructor throw.
            detailInfo.setDebitAmount(new BigDecimal(StringUtils.isEmpty(payAmount) ? "0.00" : payAmount));
            detailInfo.setCreditAmount(new BigDecimal(StringUtils.isEmpty(recAmount) ? "0.00" : recAmount));
            detailInfo.setBalance(new BigDecimal(element.getChildText("balance")));

            // 交易时间
            detailInfo.setTransDate(PackerHelper.parseDate(element.getChildTextTrim("transferDate")));
            // The trimmed date and time texts are joined with no separator and parsed as one value
            // by PackerHelper.parseDateTime.
            detailInfo.setTransTime(PackerHelper.parseDateTime(element.getChildTextTrim("transferDate") + element.getChildTextTrim("transferTime")));
            detailInfo.setAccName(bankDetailRequest.getAcnt().getAccName());
            detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());

            detailInfo.setOppAccName(element.getChildTextTrim("accountName"));
            detailInfo.setOppAccNo(element.getChildTextTrim("account"));

            //明细匹配依据
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            detailInfo.setJsonMap(jsonStr);
            detailInfo.setBankDetailNo(element.getChildTextTrim("transferFlowNo"));
            String accNo = bankDetailRequest.getHeader().getAcnt().getAccNo();
            // The receipt date comes from the parsed transaction date formatted again, not from
            // the raw transferDate text.
            String transDate = LocalDateUtil.formatDate(detailInfo.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);
            // The first row with a given receipt number keeps it unchanged and records 0. Each
            // later row with the same number gets the incremented count as a four-digit suffix, so
            // three rows yielding R become R, R-0001 and R-0002. The map is local, so numbering
            // restarts on every parse call.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo += "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            details.add(detailInfo);
        }

        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "queryAccHisDetail";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细", "DetailImpl_0", "ebg-aqap-banks-sdcs-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(PackerHelper.addUrl());
    }

}

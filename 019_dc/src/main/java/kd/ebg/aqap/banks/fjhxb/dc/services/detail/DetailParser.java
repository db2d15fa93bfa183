/*
 * Turns a transaction-detail reply into DetailInfo records and is shared by both the history and
 * the same-day detail queries. After the common return code is checked, each Map under
 * Body/List/Map/List becomes one record. Each record holds counterparty fields, date and time, a
 * debit or credit amount, the balance, an explanation, an optional payer sequence ID taken from
 * the postscript, structured JSON and a receipt number. Receipt numbers are tracked across the
 * whole reply in countMap, so repeats get distinct suffixes.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailParser {

    public static List<DetailInfo> parseDetail(BankDetailRequest bankDetailRequest, String rspStr) {
         List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);
        BankAcnt acnt = bankDetailRequest.getAcnt();
        Element ebenk = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = FJHXB_Parser.parserCommonInfo(ebenk);
        Element body = ebenk.getChild("Body");
        // The code is checked before the nested List is read, so an error reply throws with its
        // message and code instead of failing on a missing Body.
        if (!FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(rsp.getResponseCode())) {
            throw  EBExceiptionUtil.serviceException(rsp.getResponseMessage() + "，" + rsp.getResponseCode());
        }

        // Rows sit two levels deep, at Body/List/Map/List/Map. An empty inner List gives an empty
        // result.
        List<Element> list = body.getChild("List").getChild("Map").getChild("List").getChildren("Map");
        if (list == null || list.size() == 0) {
            return detailList;
        }

        Map<String,Integer> countMap = Maps.newHashMapWithExpectedSize(16);//回单号重复时追加序号区分
        for (Element row : list) {
            DetailInfo detail = new DetailInfo();

            String currencyCode = row.getChildTextTrim("CurrencyCode");
            detail.setCurrency(currencyCode);// 交易币种

            String payeeAcNo = row.getChildTextTrim("PartnerAcct");// 外系统(对方)账号
            String payeeAcName = row.getChildTextTrim("PartnerAcName");// 外系统(对方)名称
            String payeeBankName = row.getChildTextTrim("PartnerBankName");// 外系统(对方)行名行号

            detail.setOppAccNo(payeeAcNo);
            detail.setOppAccName(payeeAcName);
            detail.setOppBankName(payeeBankName);

            detail.setAccName(acnt.getAccName());
            detail.setAccNo(acnt.getAccNo());
            String transferDate = row.getChildTextTrim("TransDate"); //交易日期

            detail.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMdd")));

            String JnlNo = row.getChildTextTrim("JnlNo");//银行日志
            String DtlSeqNum = row.getChildTextTrim("DtlSeqNum");//流水号
            // The bank detail number is JnlNo followed directly by DtlSeqNum, with no separator.
            detail.setBankDetailNo(JnlNo+DtlSeqNum); //银行明细号

            String transferTime = row.getChildTextTrim("TransTime"); //交易时间

            // A TransTime longer than six characters is parsed as a full "yyyy-MM-dd HH:mm:ss"
            // stamp. Otherwise a short time such as "093015" is appended to the yyyyMMdd TransDate
            // and parsed as yyyyMMddHHmmss.
            if (StringUtils.isNotEmpty(transferTime) && transferTime.length()>6) {
                detail.setTransTime(LocalDateTime.parse(transferTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            } else {
                detail.setTransTime(LocalDateTime.parse(transferDate+transferTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
            String payAmount = row.getChildTextTrim("Amount");//交易金额
            String recAmount = row.getChildTextTrim("Amount");//交易金额
            BigDecimal payAmountD = new BigDecimal(payAmount);
            BigDecimal recAmountD = new BigDecimal(recAmount);

            String CDFlag = row.getChildTextTrim("DCFlag"); //D为付款，C为收款
            // DCFlag is matched case-insensitively. D fills the debit side and C the credit side,
            // with the other side set to zero; any other flag throws.
            if (CDFlag.equalsIgnoreCase("D")) {
                detail.setDebitAmount(payAmountD);
                detail.setCreditAmount(new BigDecimal(0));
            } else if (CDFlag.equalsIgnoreCase("C")) {
                detail.setDebitAmount(new BigDecimal(0));
                detail.setCreditAmount(recAmountD);
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("意外的借贷标识：%s。","DetailParser_0","ebg-aqap-banks-fjhxb-dc", new Object[0]),CDFlag));
            }

            String AcctBal = row.getChildTextTrim("Balance"); // 余额
            BigDecimal balance = new BigDecimal(AcctBal);
            detail.setBalance(balance);

            String AttachInfo = row.getChildTextTrim("AttachInfo");// 附言
            String Remark = row.getChildTextTrim("Remark");// 备注

            // A space separates the parts only when AttachInfo is non-empty. For example, "abc"
            // and "xyz" give "abc xyz", while an empty AttachInfo leaves just the remark.
            detail.setExplanation(AttachInfo + (StringUtils.isEmpty(AttachInfo) ? "" : " ") + Remark);

            // The payer sequence ID is the postscript text before the first KD_FLAG; for example,
            // "123KD@rest" gives "123".
            if(!StringUtils.isEmpty(AttachInfo) && AttachInfo.contains(FJHXB_Util.KD_FLAG)){
                detail.setPayBankDetailSeqID(AttachInfo.substring(0, AttachInfo.indexOf(FJHXB_Util.KD_FLAG)));// 附言中包含标识时，取标识前的值作为付款银行交易流水号
            }

            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);

            detail.setJsonMap(jsonStr);

            // MatchRule builds the receipt number from the account number, the transaction date in
            // yyyyMMdd form and the row's JSON.
            String rNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), detail.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE), jsonStr);
            // The first occurrence keeps the bare number and records 0, and later repeats get a
            // four-digit counter. So three equal numbers R become R, R-0001 and R-0002.
            if(countMap.containsKey(rNo)) {
                int count = countMap.get(rNo) + 1;
                countMap.put(rNo, count);
                rNo = rNo + "-" + String.format("%04d",count);
            } else {
                countMap.put(rNo, 0);
            }
            detail.setReceiptNo(rNo);
            detailList.add(detail);
        }
        return detailList;
    }

}

/*
 * Turns a bank detail response into DetailInfo records, with parseHisDetail reusing
 * parseTodayDetail because both queries share one response format. The head must carry code
 * 000000, otherwise a service exception with the code and message is thrown. Each Record under
 * body/TransList yields one DetailInfo: the amount is placed by CDFlag, and balance, counterparty,
 * memo and date-time are copied. A payment sequence ID is taken from a tagged brief, and a receipt
 * number is derived through MatchRule and kept unique within the page. A missing or empty
 * TransList returns an empty list.
 */
package kd.ebg.aqap.banks.cbhb.dc.services.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cbhb.dc.services.Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailParser
{


    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailParser.class);

    public List<DetailInfo> parseHisDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException
    {
        return parseTodayDetail(rqst, rspStr);
    }

    public List<DetailInfo> parseTodayDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException
    {
        List<DetailInfo> detailList = new ArrayList<>(16);

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parseHeader(root);
        // The literal goes first, so a null response code compares as not equal and is treated as
        // a failure instead of throwing NullPointerException.
        if (!"000000".equalsIgnoreCase(response.getResponseCode()))
        {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailParser_5", "ebg-aqap-banks-cbhb-dc", new Object[0])
                    , StringUtils.catWithSpace(response.getResponseCode(), response.getResponseMessage())));
        }
        Element body = root.getChild("body");
        Element transList = body.getChild("TransList");
        if (null == transList)
        {
            return detailList;
        }
        List<Element> records = transList.getChildren("Record");
        if (null == records || records.size() < 1)
        {
            return detailList;
        }
        // Maps each base receipt number seen on this page to how many repeats followed it; being
        // local, it cannot detect repeats across pages.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int i = 0; i < records.size(); i++)
        {
            // Each record is parsed on its own: a service exception for a bad record fails the
            // page, while any other exception is logged and that record skipped, so the returned
            // list can be shorter than the records sent.
            try
            {
                Element record = records.get(i);
                String oppAcctNo = record.getChildTextTrim("OppAcctNo");//对方账号
                String oppName = record.getChildTextTrim("OppName");//对方名称
                String transDate = record.getChildTextTrim("TranDate");//交易日期
                String amount = record.getChildTextTrim("TranAmt");//交易金额
                String currency = record.getChildTextTrim("TranCcy");//交易币种
                String cdFlag = record.getChildTextTrim("CDFlag");//借贷标志
                String remark = record.getChildTextTrim("Memo");//备注
                String vouNo = record.getChildTextTrim("VouNo");//凭证号
                String balance = record.getChildTextTrim("AcctBal");//余额
                String serSeqNo = record.getChildTextTrim("SerSeqNo");//交易流水号
                String tranBrief = record.getChildTextTrim("TranBrief");//交易摘要
                String memoCode = record.getChildTextTrim("MemoCode");
                String oppBankName = record.getChildTextTrim("OppBankName");//对方银行名称
                String tranTime = record.getChildTextTrim("TranTime");//交易时间
                // An empty amount fails the whole page, while a non-numeric one makes new
                // BigDecimal throw NumberFormatException, which the generic catch logs before
                // skipping that record only.
                if (StringUtils.isEmpty(amount))
                {
                    throw EBExceiptionUtil.serviceException
                            (String.format(ResManager.loadKDString("银行返回的交易金额为空,Amount=%s",
                                    "DetailParser_6", "ebg-aqap-banks-cbhb-dc", new Object[0]), amount));

                }
                DetailInfo detail = new DetailInfo();
                //币种
                detail.setCurrency(currency);
                // CDFlag C puts the amount on the credit side and D on the debit side, with zero
                // on the other; any other flag fails the page.
                if ("C".equalsIgnoreCase(cdFlag))
                {
                    //贷
                    detail.setDebitAmount(Parser.ZERO);//借方金额
                    detail.setCreditAmount(new BigDecimal(amount));//贷方金额
                } else if ("D".equalsIgnoreCase(cdFlag))
                {//借
                    detail.setDebitAmount(new BigDecimal(amount));
                    detail.setCreditAmount(Parser.ZERO);
                } else
                {

                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("银行返回了未知的借贷标志DCFlag=%s。", "DetailParser_7", "ebg-aqap-banks-cbhb-dc", new Object[0]), cdFlag));
                }
                //余额
                if (!StringUtils.isEmpty(balance))
                {
                    // An empty balance leaves the balance unset; a non-numeric one throws
                    // NumberFormatException and the record is skipped through the generic catch.
                    detail.setBalance(new BigDecimal(balance));
                }
                // The ID is extracted only when the brief contains _KD_ and MemoCode is not 2014;
                // BizNoUtil.getId reads the ID and BizNoUtil.getMsg strips it from the brief.
                if (!StringUtils.isEmpty(tranBrief) && tranBrief.contains("_KD_") && !"2014".equalsIgnoreCase(memoCode))
                {
                    //这是我们打印的系统流水号
                	String payBankDetailSeqID = BizNoUtil.getId(tranBrief);
                	detail.setPayBankDetailSeqID(payBankDetailSeqID);
                    tranBrief = BizNoUtil.getMsg(tranBrief);
                }
                detail.setOppBankName(oppBankName);
                detail.setOppAccNo(oppAcctNo);
                detail.setOppAccName(oppName);
                // The explanation comes from Memo, not from TranBrief.
                detail.setExplanation(remark);
                //判断交易日期
                if (StringUtils.isEmpty(transDate))
                {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败：银行返回的交易日期<TransDate>为空，请咨询银行处理。", "DetailParser_3", "ebg-aqap-banks-cbhb-dc", new Object[0]));
                }
                // When TranTime is absent, " 00:00:00" is appended, so the combined text still
                // fits the yyyy-MM-dd HH:mm:ss pattern used below.
                String time = transDate;
                if (StringUtils.isNotEmpty(tranTime)) {
                	time = time + " " + tranTime;
                } else {
                	time = time + " 00:00:00";
                }
                //交易日期
                try
                {
                    // The date alone goes to transDate; the combined text must match yyyy-MM-dd
                    // HH:mm:ss or the page fails.
                    detail.setTransDate(LocalDateUtil.parserDate(transDate, "yyyy-MM-dd"));
                    detail.setTransTime(LocalDateUtil.parseDateTime(time, "yyyy-MM-dd HH:mm:ss"));
                } catch (Exception e)
                {//交易日期转换错误，抛出异常
                    // The error tip shows the combined date-time text, not TranDate alone.
                    throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailTransDateParseErrorTips(time));
                }
                // This JSON is built from the whole record and is used both as the detail's
                // jsonMap and as input to the receipt number, so it must be computed first.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
                detail.setJsonMap(jsonStr);

                detail.setBankDetailNo(serSeqNo);

                String accNo = rqst.getHeader().getAcnt().getAccNo();
                // The receipt number depends on the request header's account number, the parsed
                // transaction date reformatted, and the record JSON.
                String transDateStr = LocalDateUtil.formatDate(detail.getTransDate());
                String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDateStr, jsonStr);
                // Example: three records with the same base number R become R, R-0001 and R-0002,
                // since the first occurrence stores 0 and keeps no suffix.
                if (countMap.containsKey(receiptNo))
                {
                    int count = (countMap.get(receiptNo)) + 1;
                    countMap.put(receiptNo, count);
                    receiptNo = receiptNo + "-" + String.format("%04d", count);
                } else
                {
                    countMap.put(receiptNo, 0);
                }
                detail.setReceiptNo(receiptNo);
                detailList.add(detail);
            } catch (EBServiceException e)
            {
                // Service exceptions are rethrown here so the generic catch below cannot swallow
                // them, which means they fail the whole page.
                throw e;
            } catch (Exception e)
            {
                logger.error("明细解析异常", e);
            }
        }
        return detailList;
    }
}

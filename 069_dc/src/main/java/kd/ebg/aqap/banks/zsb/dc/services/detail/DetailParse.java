/*
 * Turns a bank detail-query XML response into DetailInfo records, and the history and today
 * queries both use it. parseDetail checks the response code and reads the record and field counts.
 * It then gets the pipe-separated tokens from a response file (file_flag 1) or from the inline
 * serial_record text (file_flag 0). Each record is cut from the flat token array by position, kept
 * only if it matches the requested account, and mapped to account, counterparty, time, amounts and
 * a receipt number kept unique within the call by a counter map. A bad code, file_flag, time or
 * debit/credit flag ends the whole parse with a service exception.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailParse {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailParse.class);
    /**
     * Single shared instance; the class holds no per-call state, since all parsing happens in the
     * static parseDetail.
     */
    private static final DetailParse instance = new DetailParse();

    public static DetailParse getInstance() {
        return instance;
    }

    /**
     * History and today responses share one layout, so both entry points delegate to the same
     * parser.
     */
    public List<DetailInfo> parseHisDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        return parseDetail(rqst, rspStr);
    }

    public List<DetailInfo> parseTodayDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        return parseDetail(rqst, rspStr);
    }

    private static List<DetailInfo> parseDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse rsp = ZSB_DC_Parser.parseResponeCode(root);
        // Only the code "0_0000", compared ignoring case, counts as success; anything else throws
        // with the bank's code and message.
        if (!"0_0000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细失败，原因:%1$s, %2$s",
                    "DetailParse_6","ebg-aqap-banks-zsb-dc",new Object[0]),rsp.getResponseCode(),rsp.getResponseMessage()));
        }
        Element head = root.getChild("head");
        String file_flag = head.getChildTextTrim("file_flag");
        logger.info("交易明细返回 file_flag: " + file_flag);
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");

        // A zero record count returns the empty list before file_flag is examined, so no file is
        // fetched in that case.
        if ("0".equalsIgnoreCase(record_num)) {
            return detailList;
        }
        String[] splits = new String[0];
        // Flag "1" means the records sit in a named file; ResponseFileUtils waits the configured
        // time, downloads it and splits it on "|".
        if ("1".equalsIgnoreCase(file_flag)) {
            String file_name = body.getChildTextTrim("file_name");
            splits = ResponseFileUtils.getDetailRspRecords(file_name);
        } else {
            // Any file_flag other than "0" or "1", including a missing one, is rejected here.
            if (!"0".equalsIgnoreCase(file_flag)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败，原因：银行返回的file_flag字段不正确，导致银企云无法获取明细记录。",
                        "DetailParse_1","ebg-aqap-banks-zsb-dc",new Object[0]));
            }
            String serial_record = body.getChildTextTrim("serial_record");
            splits = StringUtils.split(serial_record, "|");
        }

        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);
        Map<String, Integer> countMap = new HashMap<>(16);
        // The loop starts at 1, so the first fieldNum tokens are skipped and record i occupies
        // splits[fieldNum*i] onward. For example, with fieldNum 37, record 1 starts at index 37
        // and its balance is at index 62. The array needs at least fieldNum*(recordNum+1) tokens,
        // and fieldNum must exceed 36 because offset 36 is read.
        for (int i = 1; i <= recordNum; ++i) {
            String serial_no = splits[fieldNum * i + 0];
            String acno = splits[fieldNum * i + 1];
            String cur_code = splits[fieldNum * i + 2];
            String tr_acdt = splits[fieldNum * i + 3];
            String tr_time = splits[fieldNum * i + 4];
            String acname = splits[fieldNum * i + 7];
            String oppAcntNumber = splits[fieldNum * i + 8];
            String oppName = splits[fieldNum * i + 10];
            String oppBank = splits[fieldNum * i + 11];
            String crdr_flag = splits[fieldNum * i + 23];
            String amt = splits[fieldNum * i + 24];
            String balance = splits[fieldNum * i + 25];
            String summary = splits[fieldNum * i + 34];
            String postscript = splits[fieldNum * i + 35];
            String tr_timestamp = splits[fieldNum * i + 36];

            // Records for other accounts are logged and skipped; the account numbers are compared
            // ignoring case.
            if (!rqst.getAcnt().getAccNo().equalsIgnoreCase(acno)) {
                logger.info("===请求账号[" + rqst.getAcnt().getAccNo() + "]" + "和银行返回账号[" + acno + "]不一致，被过滤的明细===");
                continue;
            }
            DetailInfo detail = new DetailInfo();
            detail.setAccNo(acno);
            detail.setAccName(acname);
            detail.setOppAccNo(oppAcntNumber);
            detail.setOppAccName(oppName);
            detail.setBankName(oppBank);

            // The text before the first "KD@" becomes the KDRetFlag system field and the rest
            // becomes the explanation. For example, "ABC123KD@rent" gives KDRetFlag "ABC123" and
            // explanation "rent".
            if (!StringUtils.isEmpty(postscript) && postscript.contains("KD@")) {
                String bankDetailSeqId = postscript.substring(0, postscript.indexOf("KD@"));
                DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                postscript = postscript.substring(bankDetailSeqId.length() + "KD@".length());
                detail.setExplanation(postscript);
            }


            detail.setCurrency(cur_code);
            try{
                if(StringUtils.isEmpty(tr_acdt)){//交易日期为空时，则取tr_timestamp
                    if (StringUtils.isEmpty(tr_timestamp)) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败，原因：银行返回的交易时间为空。",
                            "DetailParse_2","ebg-aqap-banks-zsb-dc", new Object[0]));
                    }
                    // The fallback timestamp must be exactly fourteen digits in yyyyMMddHHmmss
                    // form.
                    detail.setTransTime(LocalDateTime.parse(tr_timestamp, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }else{
                    // Date and time are concatenated, so tr_acdt must be yyyyMMdd and tr_time six
                    // digits HHmmss.
                    detail.setTransTime(LocalDateTime
                            .parse(tr_acdt + tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
            }catch(Exception e) {
                // Any parse failure, including the empty-timestamp exception just above, is
                // rewrapped with the underlying message.
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("明细查询失败,原因：交易时间格式化异常.%s", "DetailParse_7",
                                "ebg-aqap-banks-zsb-dc", new Object[0]), e.getMessage()),
                        e);
            }
            // When tr_acdt is empty the date is taken from the first eight digits of tr_timestamp,
            // as for the transaction time.
            detail.setTransDate(LocalDate.parse(StringUtils.isEmpty(tr_acdt) ? tr_timestamp.substring(0, 8) : tr_acdt,
                    DateTimeFormatter.BASIC_ISO_DATE));
            // An empty balance leaves the balance unset rather than zero.
            if (!StringUtils.isEmpty(balance)) {
                detail.setBalance(new BigDecimal(balance));
            }
            // The trimmed flag picks the side: "D" puts the amount in debit with zero credit, "C"
            // does the reverse, and any other value throws.
            if ("D".equalsIgnoreCase(crdr_flag.trim())) {
                detail.setDebitAmount(new BigDecimal(amt));
                detail.setCreditAmount(new BigDecimal("0"));
            } else if ("C".equalsIgnoreCase(crdr_flag.trim())) {
                detail.setDebitAmount(new BigDecimal("0"));
                detail.setCreditAmount(new BigDecimal(amt));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志crdr_flag为%s，期待返回C或者D。",
                        "DetailParse_8","ebg-aqap-banks-zsb-dc",new Object[0]),crdr_flag));
            }
            // This runs after the postscript step, so the summary field is the explanation that
            // remains on the record.
            detail.setExplanation(summary);
            StringBuilder sb = new StringBuilder();
            // Builds the receiptNo system field as account-tr_acdt-serial_no; when tr_acdt is
            // empty the middle part is empty.
            sb.append(rqst.getAcnt().getAccNo()).append("-").append(tr_acdt).append("-").append(serial_no);
            DetailSysFiled.set(detail, "receiptNo", sb.toString());

            // 用于流水号
            JSONObject jsonObject = new JSONObject();
            // serialNo and serial_no carry the same value; this JSON is also stored on the detail
            // below.
            jsonObject.put("serialNo", serial_no);
            jsonObject.put("tr_acdt", tr_acdt);
            jsonObject.put("serial_no", serial_no);
            // MatchRule derives the receipt number from the account, the bank date and this JSON.
            String receiptNo =
                    MatchRule.getInstance().getReceiptNo(rqst.getAcnt().getAccNo(), tr_acdt, jsonObject.toJSONString());
            // The first occurrence of a receipt number is stored with count 0 and left unchanged.
            // Later repeats get a four-digit suffix: the second becomes "-0001", the third
            // "-0002", and so on.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setJsonMap(jsonObject.toJSONString());
            detail.setReceiptNo(receiptNo);
            // The bank serial number is kept separately as the bank detail number.
            detail.setBankDetailNo(serial_no);
            detailList.add(detail);
        }
        return detailList;
    }

    private static List<DetailInfo> parseDetailTest(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        String file_name = "40379001040036148-20181009-117901033-01030405.pdf";
        ResponseFileUtils.getDetailRspRecords(file_name);
        return null;
    }
}

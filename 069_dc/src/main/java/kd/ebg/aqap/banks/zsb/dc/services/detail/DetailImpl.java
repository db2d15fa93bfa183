/*
 * Builds paged transaction-detail queries for one bank channel and turns the bank's XML replies
 * into DetailInfo records. pack writes a request carrying the account, currency, date range and a
 * page marker of the form "pageno|totalfilename", which is kept in the base class's current-page
 * state. parse first moves that marker to the next page and sets the last-page flag, then checks
 * the response code. It reads the records from a named file when file_flag is 1 or from an inline
 * pipe-delimited string when it is 0, and maps fixed field offsets into details. Because the
 * paging state is shared, pack and parse must alternate once per page.
 */
package kd.ebg.aqap.banks.zsb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Packer;
import kd.ebg.aqap.banks.zsb.dc.services.ZSB_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {
    /**
     * Text in a postscript before this marker becomes the KDRetFlag value, and text after it
     * becomes the postscript shown in the explanation.
     */
    public static final String EXPLANATION_PREFIX = "KD@";
    /**
     * Rows in a full page; isLastPage treats a shorter page as the end.
     */
    public static final int PAGE_SIZE = 10;
    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest rqst) {

        // The header carries the business code returned by getBizCode and a fresh sequence for
        // each request.
        Element root = ZSB_DC_Packer.buildHead(getBizCode(), Sequence.genSequence());
        Element body = JDomUtils.addChild(root, "body");

        JDomUtils.addChild(body, "acno", rqst.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", rqst.getBankCurrency());

        // The date range is validated before any paging fields are added, so an over-long range
        // fails without building a message.
        if (checkDate(rqst.getStartDate(), rqst.getEndDate())) {
            JDomUtils.addChild(body, "start_date", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            JDomUtils.addChild(body, "end_date", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

            // strings[0] is the page number. strings[1] is the total file name returned by the
            // previous response, and it is read only from page 2 on, because the first-page marker
            // "1|" carries no name.
            String[] strings = StringUtils.split(this.getZSBCurrentPage(), "|");
            String pageNum = strings[0];
            JDomUtils.addChild(body, "pageno", pageNum);

            // The totalfilename element is always sent and stays empty on page 1.
            Element totalfilename = JDomUtils.addChild(body, "totalfilename");
            if (Integer.parseInt(pageNum) > 1) {
                String totalfilenameString = strings[1];
                totalfilename.setText(totalfilenameString);
            }

            JDomUtils.addChild(body, "isbal", "1");

            String encoding = RequestContextUtils.getCharset();
            String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
            return ZSB_DC_Packer.buildCommonMsg(xmlStr);

        } else {
            // Reached when checkDate counts more than three months between the dates.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("间隔不能超过三个月。",
                    "DetailImpl_0", "ebg-aqap-banks-zsb-dc", new Object[0]));
        }
    }

    /**
     * 检查间隔是否不超过三个月（按月份计算）
     */
    private boolean checkDate(LocalDate sDate, LocalDate eDate) {
        // Counts whole calendar months and ignores days. 2024-01-01 to 2024-04-30 gives 3 and
        // passes, while 2024-01-31 to 2024-05-01 gives 4 and fails. Across a year, 2023-11-15 to
        // 2024-02-28 gives (1 - 10) + 12 = 3. An end date before the start gives a negative count,
        // which passes.
        Calendar sCalendar = Calendar.getInstance();
        Calendar eCalendar = Calendar.getInstance();
        sCalendar.setTime(LocalDateToDate(sDate));
        eCalendar.setTime(LocalDateToDate(eDate));
        int result = eCalendar.get(Calendar.MONTH) - sCalendar.get(Calendar.MONTH);
        int month = (eCalendar.get(Calendar.YEAR) - sCalendar.get(Calendar.YEAR)) * 12;
        if (result + month <= 3) {
            return true;
        }
        return false;
    }

    /**
     * Converts to midnight in the JVM default zone, the same zone the Calendar instances in
     * checkDate use, so the same calendar day and month are read back.
     */
    public static Date LocalDateToDate(LocalDate localDate) {
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqst, String rspStr) {
        List<DetailInfo> detailList = new ArrayList<>(16);

        // Paging state is advanced before the response code is checked, and dealPage parses rspStr
        // on its own.
        dealPage(rspStr);

        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(rspStr, encoding);

        BankResponse rsp = ZSB_DC_Parser.parseResponeCode(root);

        // Any code other than 0_0000 aborts the page with the bank's code and message.
        if (!"0_0000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细失败，原因:%1$s, %2$s",
                    "DetailImpl_12", "ebg-aqap-banks-zsb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // head
        Element head = root.getChild("head");
        String file_flag = head.getChildTextTrim("file_flag");

        logger.info("交易明细返回file_flag:为" + file_flag);
        // body
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // A page with zero records returns an empty list before file_flag is examined; the paging
        // state has already been updated.
        if ("0".equalsIgnoreCase(record_num)) {
            return new EBBankDetailResponse(detailList);// 无记录
        }

        String[] splits;

        if ("1".equalsIgnoreCase(file_flag)) {
            String file_name = body.getChildTextTrim("file_name");
            splits = ResponseFileUtils.getDetailRspRecords(file_name);
        } else if ("0".equalsIgnoreCase(file_flag)) {
            String serial_record = body.getChildTextTrim("serial_record");
            splits = StringUtils.split(serial_record, "|");
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败。原因：银行返回的file_flag字段不正确，导致银企云无法获取明细记录。",
                    "DetailImpl_2", "ebg-aqap-banks-zsb-dc", new Object[0]));
        }

        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);

        Map<String, Integer> countMap = new HashMap<>(16);

        // Record i starts at token fieldNum * i, so the first fieldNum tokens are never read. With
        // fieldNum 25, record 1 uses tokens 25 to 47 and record 2 uses tokens 50 to 72.
        for (int i = 1; i <= recordNum; i++) {

            String serial_no = splits[fieldNum * i + 0];
            String crdr_flag = splits[fieldNum * i + 2];
            String acno = splits[fieldNum * i + 3];
            String acname = splits[fieldNum * i + 4];
            String oppAcntNumber = splits[fieldNum * i + 7];
            String oppName = splits[fieldNum * i + 8];
            String oppBank = splits[fieldNum * i + 10];
            String cur_code = splits[fieldNum * i + 11];
            String amt = splits[fieldNum * i + 12];
            String tr_acdt = splits[fieldNum * i + 13];
            String tr_time = splits[fieldNum * i + 14];
            String sumcode = splits[fieldNum * i + 16];
            String purpose = splits[fieldNum * i + 18];
            String postscript = splits[fieldNum * i + 19];
            String remark = splits[fieldNum * i + 20];
            String balance = splits[fieldNum * i + 22];

            // Rows for any account other than the requested one are logged and skipped, so the
            // result can be shorter than record_num.
            if(!rqst.getAcnt().getAccNo().equals(acno)) {
                logger.info("===请求账号["+rqst.getAcnt().getAccNo()+"]和银行返回账号["+acno+"]不一致，被过滤的明细===");
                continue;
            }

            DetailInfo detail = new DetailInfo();
            detail.setAccNo(acno);
            detail.setAccName(acname);
            detail.setOppAccNo(oppAcntNumber);
            detail.setOppAccName(oppName);
            detail.setOppBankName(oppBank);

            // For "ABC123KD@pay", KDRetFlag becomes "ABC123" and the postscript becomes "pay". For
            // "ABCKD@trans_uppay", trans_up is also flagged TRUE and the postscript becomes "pay".
            if (!StringUtils.isEmpty(postscript) && postscript.contains(EXPLANATION_PREFIX)) {
                String postscriptInfo = postscript;
                String bankDetailSeqId = postscript.substring(0, postscript.indexOf(EXPLANATION_PREFIX));
                DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                if (postscriptInfo.indexOf("trans_up") != -1) {
                    postscript = postscript.replace("trans_up", "");
                    DetailSysFiled.set(detail, "trans_up", "TRUE");
                }

                postscript = postscript.substring(bankDetailSeqId.length() + EXPLANATION_PREFIX.length());
                detail.setExplanation(postscript);
            }
            // A summary code equal to the configured SERVICE_CHARGE value drops any KDRetFlag set
            // just above.
            if (PropertiesConstants.getValue("SERVICE_CHARGE").equalsIgnoreCase(sumcode)) {
                DetailSysFiled.delete(detail, "KDRetFlag");
            }
            detail.setCurrency(cur_code);
            try {
                // An empty date or time is thrown inside the try, so it reaches the caller
                // rewrapped with the formatting message.
                if (StringUtils.isEmpty(tr_acdt) || StringUtils.isEmpty(tr_time)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败，原因：银行返回的交易时间为空。",
                            "DetailImpl_3", "ebg-aqap-banks-zsb-dc", new Object[0]));
                }
                // tr_acdt is yyyyMMdd and tr_time is HHmmss; "20240105" plus "093015" gives
                // 2024-01-05T09:30:15.
                detail.setTransDate(LocalDate.parse(tr_acdt, DateTimeFormatter.ofPattern("yyyyMMdd")));
                detail.setTransTime(LocalDateTime.parse(tr_acdt + tr_time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败,原因：交易时间格式化异常.%s",
                        "DetailImpl_13", "ebg-aqap-banks-zsb-dc", new Object[0]), e.getMessage()), e);
            }
            if (!StringUtils.isEmpty(balance)) {
                detail.setBalance(new BigDecimal(balance));
            }

            // Flag 1 fills the debit amount and flag 2 the credit amount, with the other side set
            // to zero. Any other flag fails the whole page.
            if ("1".equalsIgnoreCase(crdr_flag)) {

                detail.setDebitAmount(new BigDecimal(amt));
                detail.setCreditAmount(new BigDecimal("0"));
            } else if ("2".equalsIgnoreCase(crdr_flag)) {

                detail.setDebitAmount(new BigDecimal("0"));
                detail.setCreditAmount(new BigDecimal(amt));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志crdr_flag为%s，期待返回1或者2。",
                        "DetailImpl_14", "ebg-aqap-banks-zsb-dc", new Object[0]), crdr_flag));
            }

            // The postscript used here is the one after the KD@ prefix and any trans_up text were
            // removed.
            String explanation = String.format(ResManager.loadKDString("摘要:%1$s用途:%2$s|附言:%3$s|备注:%4$s。",
                    "DetailImpl_15", "ebg-aqap-banks-zsb-dc", new Object[0]), sumcode, purpose, postscript, remark);
            detail.setExplanation(explanation);

            // The same JSON text feeds the receipt-number rule and is stored on the detail as its
            // jsonMap.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serialNo", serial_no);
            jsonObject.put("tr_acdt", tr_acdt);
            jsonObject.put("serial_no", serial_no);
            jsonObject.put("summary", sumcode); // 摘要
            jsonObject.put("purpose", purpose); // 用途
            jsonObject.put("postscript", postscript); // 附言
            jsonObject.put("remark", remark); // 备注

            String accNo = rqst.getAcnt().getAccNo();
            String transDate = tr_acdt;
            String jsonStr = jsonObject.toJSONString();
            // The receipt number is derived from the requested account, the accounting date and
            // the JSON fields above.
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);

            // 同一回单号重复出现时追加序号
            if (countMap.containsKey(receiptNo)) {
                // The first occurrence stores count 0 and keeps the plain number; the second
                // becomes "R-0001" and the third "R-0002". countMap lives for one parse call, so
                // numbering restarts on each page.
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setJsonMap(jsonStr);
            detail.setReceiptNo(receiptNo);
            detail.setBankDetailNo(serial_no);
            detailList.add(detail);

        }
        return new EBBankDetailResponse(detailList);
    }

    /**
     * 当前页标记 pageno|totalfilename，页码为0时取"1|"
     */
    public String getZSBCurrentPage() {
        // A base-class page of "0" is treated as the first page, which has no file name yet.
        String pageTag = this.getCurrentPage();
        if ("0".equalsIgnoreCase(pageTag)) {
            pageTag = "1|";
        }
        return pageTag;
    }

    /**
     * 设置下一页标记和是否最后一页
     *
     * @param rspStr
     */
    private void dealPage(String rspStr) {

        // The marker read here is the one pack used for the request this response answers.
        String pageTag = this.getZSBCurrentPage();
        // 进入下一页前设置CurrentPage
        this.setCurrentPage(getNextPageTag(rspStr, pageTag));
        // 判断当前页是否为最后一页
        this.setLastPage(isLastPage(rspStr, pageTag));
    }

    /**
     * 返回下一页码和totalfilename
     *
     * @param rspStr   明细返回参数
     * @param pageTag 明细请求时携带参数
     */
    public String getNextPageTag(String rspStr, String pageTag) {
        // With pageTag "1|" and a totalfilename of "T" in the response, the result is "2|T". An
        // empty totalfilename gives "2|".
        String[] strings = StringUtils.split(pageTag, "|");
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = root.getChild("body");
        String totalfilename = body.getChildTextTrim("totalfilename");
        String pageNum = String.valueOf(Integer.parseInt(strings[0]) + 1);
        return pageNum.concat("|").concat(totalfilename);
    }

    /**
     * 判断是否为最后一页 一页10行
     *
     * @param rspStr
     * @param pageTag
     * @return
     */
    private boolean isLastPage(String rspStr, String pageTag) {
        // A page with fewer than PAGE_SIZE rows always ends paging. For example, page 1 with 7
        // rows returns true.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        // total_record_num must be present and numeric here, because it is parsed even when
        // record_num alone settles the answer.
        String total_record_num = body.getChildTextTrim("total_record_num");
        Integer intRecord_num = Integer.parseInt(record_num);
        Integer intTotal_record_num = Integer.parseInt(total_record_num);

        String[] strings = StringUtils.split(pageTag, "|");
        String pageNum = strings[0];
        Integer intPageTag = Integer.parseInt(pageNum);

        if (intRecord_num < PAGE_SIZE) {
            return true;
        } else {
            // A full page that brings the pages read up to the total also ends paging. On page 2,
            // 2 * 10 = 20 equals a total of 20.
            if (intPageTag * PAGE_SIZE == intTotal_record_num) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getDeveloper() {
        // Plain identifier string returned to the framework.
        return "sk";
    }


    @Override
    public String getBizCode() {
        // This code is written into the request head by pack.
        return "200112";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_11", "ebg-aqap-banks-zsb-dc", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The raw text read by the base class is passed through the bank's receive parser before
        // parse sees it.
        return ZSB_DC_Parser.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public boolean isSupportPage() {
        // Tells the framework to keep calling pack and parse while the last-page flag set in
        // dealPage is false.
        return true;
    }
}

/*
 * Turns the bank's reply to a detail query into DetailInfo records. The head is checked for
 * success first, and the body's record and field counts decide whether anything is parsed. The
 * rows come either from a response file named in the body or from the inline serial_record text.
 * TCommon.parseMFS splits them into a grid, and parseRecord maps each row by fixed column
 * positions. Each record also gets a JSON summary and a receipt number from MatchRule.
 */
package kd.ebg.aqap.banks.sjb.cms.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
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

public class DetailParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailParser.class);

    public static List<DetailInfo> parseTodayDetail(BankDetailRequest req, String rspStr) throws EBServiceException {
        List<DetailInfo> details = new ArrayList<DetailInfo>(1);
        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(rspStr, encoding);
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");
        BankResponse response = TCommon.parseBankResponse(head);
        // 响应码非成功时抛出异常
        if (!"0_0000".equalsIgnoreCase(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户明细失败，原因：%1$s，%2$s。", "DetailParser_1", "ebg-aqap-banks-sjb-cms", new Object[0]), response.getResponseCode(), response.getResponseMessage()));
        }
        //总记录数
        String record_num = body.getChildTextTrim("record_num");
        //总字段数
        String field_num = body.getChildTextTrim("field_num");
        // -1 marks a count missing from the reply. Text that is present but not numeric makes
        // Integer.parseInt throw NumberFormatException.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        // A missing, zero or negative record count returns the empty list without reading any row
        // content.
        if (recordNum <= 0) {
            logger.error("###本次交易明细查询返回结果为空，无交易明细。");
            return details;
        }
        //获取文件还是获取报文
        //1—文件，其他—报文
        String file_flag = head.getChildTextTrim("file_flag");
        String content = "";
        //返回文件
        if ("1".equalsIgnoreCase(file_flag)) {
            logger.info("##本次交易明细查询返回'文件'");
            String file_name = body.getChildTextTrim("file_name");
            // 通过文件名获取响应文件的内容
            content = new RespFileUtils().getRspFileData(file_name);
        } else {
            //返回报文
            logger.info("###本次交易明细查询返回'报文'");
            content = body.getChildTextTrim("serial_record");
        }
        //解析明细详细信息
        String[][] rs = TCommon.parseMFS(content, recordNum, fieldNum);
        for (int k = 0; k < rs.length; k++) {
            DetailInfo detailInfo = parseRecord(rs[k]);
            details.add(detailInfo);
        }
        logger.info("===解析<交易明细>报文结束===");
        return details;
    }

    /**
     * Maps one split row to a DetailInfo. The row needs at least 45 columns, because the highest
     * index read is 44; a shorter row throws ArrayIndexOutOfBoundsException.
     */
    private static DetailInfo parseRecord(String[] fields) throws EBServiceException {
        String acno = fields[1];
        String tr_currency = fields[2];
        String tr_acdt = fields[3];
        String tr_time = fields[4];
        String tranDate = "";
        //银行交易流水号
        String host_serial_no = fields[5];
        //户名
        String acname = fields[7];
        //对方账号
        String opp_acno = fields[8];
        //对方账户名称
        String opp_acname = fields[10];
        //对方账户开户银行
        String oppBank = fields[11];
        //借贷标志
        String crdr_flag = fields[23];
        //金额
        String amt = fields[24];
        //余额
        String balance = fields[25];
        //凭证批号
        String cert_batchno = fields[29];
        //凭证号
        String cert_no = fields[30];
        //摘要
        String summary = fields[34];
        //用途
        String postscript = fields[35];
        //支出金额
        String payamt = fields[43];
        //存入金额
        String rcvamt = fields[44];

        DetailInfo detailInfo = new DetailInfo();
        detailInfo.setAccNo(acno);
        detailInfo.setAccName(acname);
        detailInfo.setOppAccNo(opp_acno);
        detailInfo.setOppAccName(opp_acname);
        detailInfo.setBankName(oppBank);
        detailInfo.setCurrency(tr_currency);

        // 设置交易日期
        try {
            if (!StringUtils.isEmpty(tr_acdt)) {
                if (!StringUtils.isEmpty(tr_time)) {
                    // An 8-digit date followed by a 6-digit time gives the 14 digits that the
                    // yyyyMMddHHmmss pattern below expects.
                    tranDate = tr_acdt + tr_time;
                } else {
                    tranDate = tr_acdt;
                }
                detailInfo.setTransDate(LocalDate.parse(tr_acdt, DateTimeFormatter.ofPattern("yyyyMMdd")));
                // With no time, tranDate is only eight digits and this parse fails. The trade date
                // set on the line above is kept; only the time stays unset.
                detailInfo.setTransTime(LocalDateTime.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
        } catch (Exception e) {
            logger.error("###[查询交易明细]获取交易日期报错:" + tranDate, e);
        }

        // 借贷标志 D 借  C 贷
        if ("D".equalsIgnoreCase(crdr_flag)) {
            // Debits take their amount from the pay-amount column and credits from the
            // receive-amount column, not from the general amount column. A flag other than D or C
            // leaves both amounts unset.
            detailInfo.setDebitAmount(new BigDecimal(payamt));
            detailInfo.setCreditAmount(new BigDecimal("0.00"));
        }
        if ("C".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal("0.00"));
            detailInfo.setCreditAmount(new BigDecimal(rcvamt));
        }

        // Explanation表示摘要字段
        if (!StringUtils.isEmpty(summary)) {
            detailInfo.setExplanation(summary);
        } else {
            detailInfo.setExplanation(postscript);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tr_acdt", tr_acdt);
        jsonObject.put("host_serial_no", host_serial_no);
        // Keeps the text before the first underscore: ABC_01 gives ABC, and a value without an
        // underscore is kept whole.
        jsonObject.put("serialNo", host_serial_no.split("_")[0]);
        jsonObject.put("crdr_flag", crdr_flag);
        //统一：0借1贷
        jsonObject.put("nCDFG", "D".equalsIgnoreCase(crdr_flag) ? "0" : "1");
        jsonObject.put("amt", amt);

        // The receipt number is derived from the account, the trade date as yyyyMMdd and the same
        // JSON text that is stored in the record's JSON map.
        String receiptNo = MatchRule.getInstance().getReceiptNo(acno, detailInfo.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE), jsonObject.toJSONString());
        detailInfo.setReceiptNo(receiptNo);
        detailInfo.setJsonMap(jsonObject.toJSONString());
        detailInfo.setBankDetailNo(host_serial_no);
        // Balance is optional. A non-numeric value makes new BigDecimal throw
        // NumberFormatException.
        if (StringUtils.isNotEmpty(balance)) {
            detailInfo.setBalance(new BigDecimal(balance));
        }
        return detailInfo;
    }
}

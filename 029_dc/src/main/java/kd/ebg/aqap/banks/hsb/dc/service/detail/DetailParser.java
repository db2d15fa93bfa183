/*
 * Turns the bank's reply to a detail query into a list of DetailInfo records. The status code is
 * checked first. The rows then come either inline in the body or from a file fetched through
 * DetailFileDownLoad, depending on the head's file_flag, and in both cases they arrive as one
 * pipe-separated token stream. Each record is cut out of that stream by position, filtered to the
 * requested account, mapped onto DetailInfo and given a receipt number from MatchRule, with a
 * per-call counter that adds a suffix to repeated receipt numbers. A bad status, file_flag, date,
 * amount or debit/credit flag aborts the whole parse.
 */
package kd.ebg.aqap.banks.hsb.dc.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.banks.hsb.dc.service.proxy.DetailFileDownLoad;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.framework.match.DetailFieldUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailFieldConf;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailParser.class);

    /**
     * 解析返回的xml字符串
     *
     * @param request 传入的在银行的所有参数信息
     * @param rspStr  返回字符串
     * @return 明细列表
     */
    public static List<DetailInfo> parseTodayDetail(BankDetailRequest request, String rspStr) throws EBServiceException {
        // Today's detail is parsed with the same layout as the general case, so this method
        // delegates without change.
        return parseNormalDetail(request, rspStr);
    }

    private static List<DetailInfo> parseNormalDetail(BankDetailRequest request,
                                                      String rspStr) throws EBServiceException {
        List<DetailInfo> detailList = new ArrayList<>(16);
        //初始化本次请求的关键要素
        String encoding = RequestContextUtils.getCharset();
        // Text before the first <ap> tag is dropped; a reply without that tag makes substring
        // throw StringIndexOutOfBoundsException.
        rspStr = rspStr.substring(rspStr.indexOf("<ap>"));
        Element root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse rsp = HSB_DC_Parser.parseResponeCode(root);
        if (!"0_0000".equalsIgnoreCase(rsp.getResponseCode()))//成功码为0_0000
        {
            // Any code other than 0_0000, compared ignoring case, stops parsing and reports the
            // bank's code and message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细失败，原因:%1$s,%2$s", "DetailParser_6", "ebg-aqap-banks-hsb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element head = root.getChild("head");
        // file_flag is read from the head, not the body: 1 sends the parse to a file download
        // named by file_name, and 0 sends it to the inline serial_record text.
        String file_flag = head.getChildTextTrim("file_flag");
        //返回明细信息
        logger.info("交易明细返回file_flag:为" + file_flag);
        Element body = root.getChild("body");
        //交易笔数
        String record_num = body.getChildTextTrim("record_num");
        //返回明细的列数表示一条交易记录的字段个数
        String field_num = body.getChildTextTrim("field_num");
        // A record count of exactly "0" returns the empty list before file_flag is validated or
        // any file is fetched; any other value is parsed as an int later, so a blank count throws
        // NumberFormatException.
        if ("0".equalsIgnoreCase(record_num)) return detailList;
        String[] splits = new String[0];
        if ("1".equalsIgnoreCase(file_flag)) {
            String file_name = body.getChildTextTrim("file_name");
            DetailFileDownLoad fileDownLoad = new DetailFileDownLoad();
            // The downloaded content is split on the pipe character exactly like inline rows, so
            // both sources feed the same positional loop.
            String detailContent = fileDownLoad.doBiz(file_name);
            splits = StringUtils.split(detailContent, "|");
        } else if ("0".equalsIgnoreCase(file_flag)) {
            String serial_record = body.getChildTextTrim("serial_record");
            splits = StringUtils.split(serial_record, "|");
        } else {
            // Any other value, including a missing file_flag, is rejected.
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("明细查询失败。原因：银行返回的file_flag字段不正确，导致银企云无法获取明细记录。", "DetailParser_1", "ebg-aqap-banks-hsb-dc", new Object[0]));
        }
        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);
        logger.info("进行明细文件截取");
        //非结构化数据
        String msg = "";
        // The field layout configured for code 200110 under the current bank version drives
        // non-structured extraction; if none is found, the JSON holds only the fixed keys added
        // below.
        DetailFieldConf detailField = DetailFieldUtil.getInstance().getDetailField
                (EBContext.getContext().getBankVersionID(), "200110");
        // Counts repeats of each receipt number within this single reply only.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        //解析数据
        for (int i = 1; i <= recordNum; i++) {
            StringBuilder buffer = new StringBuilder();
            for (int j = 0; j < fieldNum; j++) {
                buffer.append(splits[fieldNum * i + j].trim());
                buffer.append("|");//分隔符拼接
            }
            // msg holds the record's trimmed fields, each followed by a pipe, and is the form
            // handed to MatchRule; the named fields below are taken untrimmed.
            msg = buffer.toString();
            logger.info("第{}条交易明细的内容：{}", new Object[]{i, msg});
            //账号
            String acno = splits[fieldNum * i + 1];
            //币种编码
            String cur_code = splits[fieldNum * i + 2];
            //交易日期
            String tr_acdt = splits[fieldNum * i + 3];
            //交易时间
            String tr_time = splits[fieldNum * i + 4];
            //系统流水号
            String host_serial_no = splits[fieldNum * i + 5];
            //账户名称
            String acname = splits[fieldNum * i + 7];
            //对方账号
            String oppAcntNumber = splits[fieldNum * i + 8];
            //对方户名
            String oppName = splits[fieldNum * i + 10];
            //对方开户机构名称
            String oppBank = splits[fieldNum * i + 11];

            //借贷方向 D：借方,C：贷方
            String crdr_flag = splits[fieldNum * i + 23];
            //发生额
            String amt = splits[fieldNum * i + 24];
            //余额
            String balance = splits[fieldNum * i + 25];

            //摘要
            String summary = splits[fieldNum * i + 34];
            String postscript = splits[fieldNum * i + 35];
            String tr_timestamp = splits[fieldNum * i + 36];

            // Rows for another account, compared ignoring case, are logged and skipped before
            // countMap is touched, so they never use up a receipt-number suffix.
            if (!request.getAcnt().getAccNo().equalsIgnoreCase(acno)) {
                logger.info("===请求账号[" + request.getAcnt().getAccNo() + "]和银行返回账号[" + acno + "]不一致，被过滤的明细===");
                continue;
            }
            //初始化明细对象
            DetailInfo detail = new DetailInfo();
            //账号
            detail.setAccNo(acno);
            //账户名称
            detail.setAccName(acname);
            //对方账号
            detail.setOppAccNo(oppAcntNumber);
            //对方账户名称
            detail.setOppAccName(oppName);

            //对方开户银行
            detail.setBankName(oppBank);
            //币种代码
            detail.setCurrency(cur_code);
            //银行流水号
            if (!StringUtils.isEmpty(host_serial_no)) {
                // The bank serial number is stored as bizRefNo only when it is non-empty, but it
                // is also set as the bank detail number further down regardless.
                DetailSysFiled.set(detail, "bizRefNo", host_serial_no);
            }
            //设置交易时间、日期
            try {
                if (StringUtils.isEmpty(tr_acdt)) {
                    // The exception thrown here is caught by the catch below and rewrapped, so the
                    // caller sees the time-format message with this text appended.
                    EBServiceException ex = EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("银行返回的交易日期为空。", "DetailParser_2", "ebg-aqap-banks-hsb-dc", new Object[0]));
                    logger.error("", ex);
                    throw ex;
                }
                // tr_acdt is yyyyMMdd, and appending 000000 makes the transaction time midnight of
                // that day.
                detail.setTransTime(LocalDateTime.parse(tr_acdt + "000000",
                        DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

                detail.setTransDate(LocalDateUtil.parserDate(tr_acdt, "yyyyMMdd"));
            } catch (Exception e) {
                throw EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("明细查询失败,原因：交易时间格式化异常.%s", "DetailParser_7", "ebg-aqap-banks-hsb-dc", new Object[0]), e.getMessage()), e);
            }
            //设置余额
            if (!StringUtils.isEmpty(balance)) {
                // The balance stays unset when blank; a non-numeric value throws
                // NumberFormatException out of the whole parse.
                detail.setBalance(new BigDecimal(balance));
            }
            //处理金额
            if ("D".equalsIgnoreCase(crdr_flag.trim())) {
                detail.setDebitAmount(new BigDecimal(amt));
                detail.setCreditAmount(new BigDecimal("0.00"));
            } else if ("C".equalsIgnoreCase(crdr_flag.trim())) {
                detail.setDebitAmount(new BigDecimal("0.00"));
                detail.setCreditAmount(new BigDecimal(amt));
            } else {
                // Any other flag aborts the whole parse, not just this record.
                throw EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志crdr_flag为%s,期待返回C或者D", "DetailParser_8", "ebg-aqap-banks-hsb-dc", new Object[0]), crdr_flag));
            }
            //摘要
            detail.setExplanation(summary);
            //获取非结构化数据
            JSONObject jsonObject = new JSONObject();
            String json = null;
            // Extraction runs only when a field layout was found; a null or empty result leaves
            // the JSON object empty.
            if (detailField != null)
                json = MatchRule.getInstance().getDetailJsonWithNonStructuredData(detailField.getDetailFields(), msg, detailField.getSplit());
            if (StringUtils.isNotEmpty(json)) {
                jsonObject = JSON.parseObject(json);
            }
            // These fixed keys are written after the extracted data, so they replace any extracted
            // values with the same names; the resulting string goes onto the detail and also feeds
            // receipt-number generation.
            jsonObject.put("tr_acdt", tr_acdt);
            jsonObject.put("host_serial_no", host_serial_no);
            jsonObject.put("crdr_flag", crdr_flag);
            jsonObject.put("amt", amt);
            jsonObject.put("accNo", acno);
            jsonObject.put("oppAcntNumber", oppAcntNumber);
            detail.setJsonMap(jsonObject.toJSONString());
            //返回回单号
            String receiptNo = MatchRule.getInstance().getReceiptNo(request.getAcnt().getAccNo(),
                    tr_acdt, jsonObject.toJSONString());
            // A repeated receipt number gets a four-digit suffix: the first occurrence keeps the
            // plain value and stores 0, the second becomes X-0001 and the third X-0002.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo);
                countMap.put(receiptNo, ++count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);
            detail.setBankDetailNo(host_serial_no);
            detailList.add(detail);
        }

        // Only records for the requested account are returned, in the order the bank sent them.
        return detailList;
    }
}

/*
 * Turns a bank's XML reply to a transaction-detail query into a list of DetailInfo records.
 * parseTodayDetail reads the return code from the head. On success it takes the record cells from
 * one of two places: the body's serial_record text, or a file fetched by its name. Both paths end
 * in parseCircleRecords, which splits a pipe-delimited string into one flat cell array and reads
 * each record at fixed offsets. Any other return code becomes a service exception that carries the
 * bank's code and messages.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.Parser;
import kd.ebg.aqap.banks.bjrcb.cmp.utils.FileUtil;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Document;
import org.jdom2.Element;

public class DetailParser {

    /**
     * Only "0000" counts as success. Inline data is used when file_flag is "0" or file_name is
     * empty, and the file path is used otherwise.
     */
    public List<DetailInfo> parseTodayDetail(BankDetailRequest bankDetailRequest, String receiveMsg) throws EBServiceException {

        Document rspXml = Parser.parseReceiveMsg2Doc(receiveMsg);
        Element head = rspXml.getRootElement().getChild("head");

        String file_flag = head.getChildText("file_flag");
        String ret_code = head.getChildText("ret_code");
        if (ret_code.equals("0000")) {
            Element body = rspXml.getRootElement().getChild("body");
            String recordNum = body.getChildTextTrim("record_num");
            // A record_num of "0" returns an empty list before field_num, file_name or
            // serial_record are read, so an empty reply needs none of them.
            if ("0".equalsIgnoreCase(recordNum)) {
                return new ArrayList<>(1);
            }
            List<DetailInfo> detailInfos;
            String file_name = body.getChildText("file_name");
            if ("0".equalsIgnoreCase(file_flag) || StringUtils.isEmpty(file_name)) {
                detailInfos = getDetailDataByXML(bankDetailRequest, body);
            } else {
                detailInfos = getDetailDataByFile(bankDetailRequest, body);
            }
            return detailInfos;
        }
        // On the failure path the message is filled with ret_code, ret_info and ext_info, in that
        // order.
        String ret_msg = head.getChildText("ret_info");
        String ret_extMsg = head.getChildText("ext_info");
        String resMsg = String.format(ResManager.loadKDString("本次交易明细查询异常，异常返回码：%1$s，异常信息：%2$s，附加信息：%3$s。",
                "DetailParser_3", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), ret_code, ret_msg, ret_extMsg);
        throw EBExceiptionUtil.serviceException(resMsg);

    }

    /**
     * Any exception other than EBServiceException is wrapped into one, so callers only ever see
     * EBServiceException. One thrown while parsing is rethrown unchanged.
     */
    private List<DetailInfo> getDetailDataByFile(BankDetailRequest bankDetailRequest, Element body) throws EBServiceException {
        String file_name = body.getChildText("file_name");
        try {
            String detailsFileContent = FileUtil.getDetailFile(file_name);
            return parseCircleRecords(bankDetailRequest, body, detailsFileContent);
        } catch (Exception e) {
            if (e instanceof EBServiceException) {
                throw e;
            }
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private List<DetailInfo> getDetailDataByXML(BankDetailRequest bankDetailRequest, Element body) throws EBServiceException {
        return parseCircleRecords(bankDetailRequest, body, body.getChildText("serial_record"));
    }

    /**
     * Record i (counting from 1) starts at cell i * field_num, so cells 0 to field_num-1 are
     * skipped. For example, with field_num 40 and record_num 2, record 1 uses cells 40 to 79 (date
     * at 43, balance at 65) and record 2 uses cells 80 to 119. The highest offset read is 35. If
     * the array is too short for the last record, this throws ArrayIndexOutOfBoundsException.
     */
    private List<DetailInfo> parseCircleRecords(BankDetailRequest bankDetailRequest, Element body, String circleRecords) throws EBServiceException {
        int record_num = Integer.parseInt(body.getChildText("record_num"));
        int fields_num = Integer.parseInt(body.getChildText("field_num"));
        List<DetailInfo> detailInfoList = new ArrayList<>(16);
        BankAcnt reqBankAcnt = bankDetailRequest.getAcnt();
        // -1 keeps trailing empty cells, so the last row's empty cells are still there.
        String[] records_array = circleRecords.split("\\|", -1);

        for (int i = 1; i <= record_num; i++) { // 第1个字段从1开始

            DetailInfo detailInfo = new DetailInfo();

            int startIndex = i * fields_num;
            // Account identity comes from the request's account, not from the reply cells.
            detailInfo.setAccName(reqBankAcnt.getAccName());
            detailInfo.setAccNo(reqBankAcnt.getAccNo());
            detailInfo.setBankName(reqBankAcnt.getBankName());
            detailInfo.setBankVersionID(reqBankAcnt.getBankVersionId());
            detailInfo.setBankLoginID(reqBankAcnt.getBankLoginId());

            String tr_acdt = records_array[startIndex + 3]; // 交易日期
            String host_serial_no = records_array[startIndex + 5]; // 银行流水号

            detailInfo.setOppAccNo(records_array[startIndex + 8]); // 对方账号
            detailInfo.setOppAccName(records_array[startIndex + 10]); // 对方户名
            detailInfo.setOppBankName(records_array[startIndex + 11]); // 对方行名
            detailInfo.setCurrency(records_array[startIndex + 2]); // 币种

            // An 8-digit date cell and a 6-digit time cell are joined into one 14-character
            // string. A time cell with fewer digits makes the parse throw DateTimeParseException.
            String transDateStr = records_array[startIndex + 3] + records_array[startIndex + 4]; // yyyyMMddHHmmss
            LocalDateTime transDatetime = LocalDateTime.parse(transDateStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detailInfo.setTransTime(transDatetime);
            detailInfo.setTransDate(transDatetime.toLocalDate());

            String amount = records_array[startIndex + 25]; // 余额
            // An empty balance is replaced by "0.00" so the BigDecimal constructor does not throw.
            if (StringUtils.isEmpty(amount)) {
                amount = "0.00";
            }
            detailInfo.setBalance(new BigDecimal(amount));
            // 交易摘要：SUMMARY   交易附言：POSTSCRIPT
            String summary = records_array[startIndex + 34];
            String postscript = records_array[startIndex + 35];
            // The summary is preferred. The postscript is used only when the summary is empty.
            if (!StringUtils.isEmpty(summary)) {
                detailInfo.setExplanation(summary);
            } else {
                detailInfo.setExplanation(postscript);
            }
            String amt = records_array[startIndex + 24]; // 发生额
            String CRDR_FLAG = records_array[startIndex + 23]; // 借贷标志
            // 'c': 贷, ‘ d' :借
            if ("c".equalsIgnoreCase(CRDR_FLAG)) {
                detailInfo.setCreditAmount(new BigDecimal(amt));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(new BigDecimal(amt));
            }

            // The raw cell values are kept as JSON text under the keys shown, next to the host
            // serial number, which is also set as the bank detail number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tr_acdt", tr_acdt);
            jsonObject.put("host_serial_no", host_serial_no);
            jsonObject.put("crdr_flag", CRDR_FLAG);
            jsonObject.put("amt", amt);
            jsonObject.put("SUMMARY", summary);
            jsonObject.put("POSTSCRIPT", postscript);
            detailInfo.setJsonMap(jsonObject.toJSONString());
            detailInfo.setBankDetailNo(host_serial_no); // 银行流水号
            detailInfoList.add(detailInfo);
        }
        return detailInfoList;
    }
}

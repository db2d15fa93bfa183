/*
 * Builds and parses the bank's 200110 account-detail query. pack puts account number, currency and
 * a yyyyMMdd date range into the common XML body from Packer and wraps it with
 * Common.createCommonMsg. recv unwraps the raw reply with Common.parseRecvMsg before parse
 * receives it. parse checks the head's response code and takes the pipe-separated record text
 * either from a downloaded file or from the serial_record element. It splits that text with
 * parseRecord into field-name maps and turns each map into a DetailInfo with debit and credit
 * amounts, optional balance, a JSON key string and a receipt number made unique within one reply.
 */
package kd.ebg.aqap.banks.srb.cmp.services.detail;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Common;
import kd.ebg.aqap.banks.srb.cmp.services.utils.FileUtil;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Packer;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        BankAcnt acnt = bankDetailRequest.getAcnt();
        // The bank request sequence is taken from the current request context, so pack must run
        // inside a context that has one set.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        String tr_code = "200110";
        Element ap = Packer.createCommonHead(tr_code, req_no, "0");
        Element body = ap.getChild("body");
        //账号，查询账号。
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        //币种
        JDomUtils.addChild(body, "cur_code", bankDetailRequest.getBankCurrency());
        //起始日期
        JDomUtils.addChild(body, "start_date", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        //终止日期
        JDomUtils.addChild(body, "end_date", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return Common.createCommonMsg(xmlMsg);
    }

    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String msg) {
        FileUtil fileUtil = new FileUtil();
        List<DetailInfo> details = new ArrayList<>(1);
        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(msg, encoding);
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");
        BankResponse response = Common.parseBankResponse(head);
        // Only "0_0000" counts as success; any other code, including a missing one, aborts the
        // whole query with the bank's code and message.
        if (!"0_0000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户明细失败，原因：%1$s，%2$s。", "DetailImpl_4", "ebg-aqap-banks-srb-cmp", new Object[0]), response.getResponseCode(), response.getResponseMessage()));
        }
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // An empty or "0" record count returns an empty list before field_num is parsed, so a
        // missing field_num is tolerated only in this case; otherwise non-numeric text in either
        // count throws NumberFormatException.
        if (StringUtils.isEmpty(record_num) || "0".equals(record_num)) {
            log.error("本次交易明细查询返回结果为空，无交易明细。");
            return new EBBankDetailResponse(details);
        }
        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);
        //1-文件 方式返回交易明细内容
        String file_flag = head.getChildTextTrim("file_flag");
        String content = "";
        // Only "1" selects the file path; any other value, including an absent flag, reads the
        // records inline from serial_record.
        if ("1".equals(file_flag)) {
            log.info("本次交易明细查询返回'文件'");
            //下载文件
            String file_name = body.getChildTextTrim("file_name");
            try {
                content = fileUtil.downloadFile(file_name);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[查询交易明细]获取文件失败。", "DetailImpl_1", "ebg-aqap-banks-srb-cmp", new Object[0]), e);
            }
        } else {
            log.info("本次交易明细查询返回'报文'");
            content = body.getChildTextTrim("serial_record");
        }
        log.info("本次交易明细查询返回明细内容：" + content);
        List<Map<String, String>> detailList = parseRecord(content, recordNum, fieldNum);
        BankAcnt acnt = bankDetailRequest.getAcnt();
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (int k = 0; k < detailList.size(); k++) {
            Map<String, String> recordMap = detailList.get(k);
            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setAccName(acnt.getAccName());
            detailInfo.setBankName(acnt.getBankName());
            detailInfo.setOppAccNo(recordMap.get("opp_acno"));
            detailInfo.setOppAccName(recordMap.get("opp_acname"));
            detailInfo.setOppBankName(recordMap.get("opp_bankname"));
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
            // Date and time are concatenated and must form exactly fourteen digits (yyyyMMdd
            // followed by HHmmss), or the parse throws and no detail from this reply is returned.
            String transTime = recordMap.get("tr_acdt") + recordMap.get("tr_time");
            LocalDateTime tdt = LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detailInfo.setTransTime(tdt);
            detailInfo.setTransDate(tdt.toLocalDate());
            //D - 借C -贷
            String cdFlag = recordMap.get("crdr_flag");
            // The amount goes to exactly one side and the other side is set to zero; a flag other
            // than D or C aborts the whole parse rather than skipping the row.
            if ("D".equals(cdFlag)) {
                detailInfo.setDebitAmount(new BigDecimal(recordMap.get("amt")));
                detailInfo.setCreditAmount(new BigDecimal("0"));
            } else if ("C".equals(cdFlag)) {
                detailInfo.setDebitAmount(new BigDecimal("0"));
                detailInfo.setCreditAmount(new BigDecimal(recordMap.get("amt")));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志crdr_flag为%s。", "DetailImpl_5", "ebg-aqap-banks-srb-cmp", new Object[0]), cdFlag));
            }
            detailInfo.setExplanation(recordMap.get("remark"));
            //查询明细中返回的余额，其实就是该笔交易结束后的余额。
            if (!StringUtils.isEmpty(recordMap.get("balance"))) {
                detailInfo.setBalance(new BigDecimal(recordMap.get("balance")));
            }
            String host_serial_no = recordMap.get("host_serial_no");
            // These five fields form the JSON stored on the detail and also the input from which
            // MatchRule derives the receipt number, so changing them changes every receipt number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tr_acdt", recordMap.get("tr_acdt"));
            jsonObject.put("crdr_flag", cdFlag);
            jsonObject.put("amt", recordMap.get("amt"));
            jsonObject.put("host_serial_no", host_serial_no);
            //对方账号
            jsonObject.put("opp_acno", recordMap.get("opp_acno"));
            detailInfo.setJsonMap(jsonObject.toString());
            detailInfo.setBankDetailNo(host_serial_no);
            String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), recordMap.get("tr_acdt"), jsonObject.toJSONString());
            // Duplicate receipt numbers within one reply get a counter suffix while the first
            // keeps the plain value: a key R seen three times yields R, R-0001, R-0002. The
            // counter lives only for this call, so duplicates across separate queries are not
            // suffixed.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo += ("-" + String.format("%04d", count));
            } else {
                countMap.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            details.add(detailInfo);
        }
        log.info("===解析<交易明细>报文结束===");
        return new EBBankDetailResponse(details);
    }

    /**
     * The split tokens are read as a header row of fieldNum field names followed by recordNum rows
     * of fieldNum values. Row i occupies tokens (i+1)*fieldNum up to (i+2)*fieldNum-1; with
     * fieldNum 3 and recordNum 2, tokens 0-2 are names, 3-5 are row 0 and 6-8 are row 1. Fewer
     * than (recordNum+1)*fieldNum tokens make the array access throw.
     */
    public List<Map<String, String>> parseRecord(String serial_record, int recordNum, int fieldNum) {
        String[] allrecord = StringUtils.split(serial_record, "|");
        String[] fieldNames = new String[fieldNum];
        System.arraycopy(allrecord, 0, fieldNames, 0, fieldNum);
        List<Map<String, String>> detaiList = new ArrayList<>(3);
        for (int i = 0; i < recordNum; i++) {
            Map<String, String> recordMap = new HashMap<>(3);
            for (int j = 0; j < fieldNum; j++) {
                recordMap.put(fieldNames[j], allrecord[(i + 1) * fieldNum + j]);
            }
            detaiList.add(recordMap);
        }
        return detaiList;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Must match the tr_code written in pack.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户明细(200110交易)", "DetailImpl_3", "ebg-aqap-banks-srb-cmp", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The framework's raw read is passed through Common.parseRecvMsg so that parse gets the
        // XML message it expects.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}

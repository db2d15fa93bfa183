/*
 * Queries account transaction details for a date range with trade code 200110. pack builds an XML
 * request holding the account, the currency and the start and end dates, and recv unwraps the
 * bank's reply before parse reads it. parse checks the head's result code, then takes
 * pipe-separated records from one of two places: inline from serial_record, or from a file fetched
 * through DownLoadFrontProxy when the head's file_flag is 1. parseMFS cuts that text into a
 * records-by-fields grid using the counts the bank reports. parseRecord then maps each row by
 * fixed position into a DetailInfo.
 */
package kd.ebg.aqap.banks.ksrcb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ksrcb.dc.utils.DownLoadFrontProxy;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TCommon;
import kd.ebg.aqap.banks.ksrcb.dc.utils.TPacker;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 查询账户明细
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {

        BankAcnt acnt = request.getAcnt();

        // The request sequence from the current request context goes into the common head that
        // TPacker builds, together with the trade code.
        String bankRequestSeq = RequestContextUtils.getRequestContext().getBankRequestSeq();
        String tr_code = "200110";
        Element ap = TPacker.createCommonHead(tr_code, bankRequestSeq);
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());//账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());//币种
        // Both dates are written as eight digits with no separators, using the yyyyMMdd pattern.
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        // The XML is serialized without a declaration in the request charset, then
        // TCommon.createCommonMsg wraps it; recv's TCommon.parseRecvMsg is the matching unwrap on
        // the reply.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse response = new EBBankDetailResponse();
        List<DetailInfo> details = new ArrayList<>(1);
        Element ap = JDomUtils.string2Root(responseStr, EBContext.getContext().getCharsetName());
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");

        BankResponse bankResponse = TCommon.parseBankResponse(head);
        // Only 0_0000 counts as success. Any other code, including a missing one, stops parsing
        // with a service exception carrying the bank's code and message.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户明细失败,原因:%1$s,%2$s",
                    "DetailImpl_3", "ebg-aqap-banks-ksrcb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        }
        String record_num = body.getChildTextTrim("record_num");//本次流水总笔数
        String field_num = body.getChildTextTrim("field_num");//每笔流水字段数量

        // -1 marks an absent count. A value that is present but not numeric makes Integer.parseInt
        // throw NumberFormatException.
        int recordNum = -1;//本次流水总笔数
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }

        int fieldNum = -1;//每笔流水字段数量
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }


        // A missing, zero or negative record count returns an empty detail list without reading
        // file_flag or any record text.
        if (recordNum <= 0) {
            log.info("本次查询交易明细查询返回结果为空");
            response.setDetails(details);
            return response;
        }

        // file_flag is read from the head, not the body. Only the exact string 1 selects the file
        // path; any other value, or no value, reads serial_record inline.
        String file_flag = head.getChildTextTrim("file_flag");
        String content = "";
        if ("1".equals(file_flag)) {//如果是文件，去下载
            log.info("本次交易明细查询返回'文件'");
            String file_name = body.getChildTextTrim("file_name");
            try {
                // The downloaded content is handled in the same pipe-separated layout as
                // serial_record, since both feed parseMFS.
                content = new DownLoadFrontProxy().doBiz(file_name);
            } catch (Exception e) {
                log.error("从金蝶代理程序获取交易明细文件发生异常", e);
                // A failed download is not treated as an empty result: the cause is logged and
                // rethrown wrapped in a service exception.
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("[查询交易明细]获取文件失败。",
                                "DetailImpl_1", "ebg-aqap-banks-ksrcb-dc", new Object[0]), e);
            }
        } else {
            log.info("本次交易明细查询返回'报文'");
            //返回报文：各字段之间用|分割
            content = body.getChildTextTrim("serial_record");
        }
        // parseMFS slices by the reported counts rather than by line breaks, so content must hold
        // at least recordNum times fieldNum fields.
        String[][] rows = parseMFS(content, recordNum, fieldNum);
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            DetailInfo detailInfo = parseRecord(row);
            details.add(detailInfo);
        }

        log.info("---解析<交易明细>结束---");
        response.setDetails(details);//账户明细
        return response;
    }

    /**
     * Fields are read by fixed position, so each row needs at least 45 entries, because index 44
     * (the transfer-in amount) is the highest one read. Positions in between that are not listed
     * here are ignored.
     */
    private DetailInfo parseRecord(String[] fields) {
        String serial_no = fields[0];//交易流水号
        String acno = fields[1];//本方账号
        String tr_currency = fields[2];//货币代码
        String tr_acdt = fields[3];//记账日期
        String tr_time = fields[4];//交易时间
        String acname = fields[7];//本方户名
        String opp_acno = fields[8];//对方账号
        String opp_acname = fields[10];//对方户名
        String oppbank = fields[11];//对方行号
        String crdr_flag = fields[23];//借贷标志（C—贷；D—借）
        String amt = fields[24];//发生额
        String balance = fields[25];//余额
        String cert_batchno = fields[29];//凭证批号
        String cert_no = fields[30];//凭证号
        String summary = fields[34];//摘要
        String postscript = fields[35];//附言
        String payamt = fields[43];//转出金额
        String rcvamt = fields[44];//转入金额

        DetailInfo detailInfo = new DetailInfo();

        detailInfo.setAccNo(acno);
        detailInfo.setAccName(acname);
        detailInfo.setOppAccNo(opp_acno);
        detailInfo.setOppAccName(opp_acname);
        detailInfo.setBankName(oppbank);
        detailInfo.setCurrency(tr_currency);
        // The accounting date and the trade time are joined into one 14-character yyyyMMddHHmmss
        // string; with an empty time, 000000 is appended, giving midnight. A parse failure is only
        // logged, so the record is still returned with transDate and transTime unset.
        try { //transDate transTime 拼接时间
            if (!StringUtils.isEmpty(tr_acdt)) {
                if (!StringUtils.isEmpty(tr_time)) {
                    String tran_date = tr_acdt + tr_time;
                    detailInfo.setTransDate(LocalDate.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    detailInfo.setTransTime(LocalDateTime.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                } else {
                    String tran_date = tr_acdt + "000000";
                    detailInfo.setTransDate(LocalDate.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    detailInfo.setTransTime(LocalDateTime.parse(tran_date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                }
            }
        } catch (Exception e) {
            log.error("交易日期格式转换异常", e);
        }
        // The debit-credit flag picks which amount field is used, ignoring case. D takes the
        // transfer-out amount as debit and zero as credit; C takes zero as debit and the
        // transfer-in amount as credit. With any other flag, neither amount is set.
        if ("D".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal(payamt));
            detailInfo.setCreditAmount(new BigDecimal("0.00"));
        }
        if ("C".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal("0.00"));
            detailInfo.setCreditAmount(new BigDecimal(rcvamt));
        }

        // A summary containing KD@ is split around that marker, matching the batch seq id + KD@ +
        // explanation purpose that BatchPayImpl writes. When there is more than one part, the
        // first becomes PayBankDetailSeqID and the second the explanation. An empty summary falls
        // back to the postscript.
        if (!StringUtils.isEmpty(summary)) {
            if (summary.indexOf("KD@") != -1) {
                String[] strArr = StringUtils.split(summary, "KD@");
                if (strArr.length > 1) {
                    summary = strArr[1];
                    detailInfo.setPayBankDetailSeqID(strArr[0]);
                }
            }
            detailInfo.setExplanation(summary);
        } else {
            detailInfo.setExplanation(postscript);
        }

        // PURPOSE holds the summary after any KD@ prefix was removed, not the raw field.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("TR_ACDT", tr_acdt);
        jsonObject.put("SERIAL_NO", serial_no);
        jsonObject.put("PURPOSE", summary);
        jsonObject.put("POSTSCRIPT", postscript);
        detailInfo.setJsonMap(jsonObject.toJSONString());

        detailInfo.setBankDetailNo(serial_no);
        // The balance goes through new BigDecimal, so an empty or non-numeric balance field throws
        // NumberFormatException and ends the whole parse.
        detailInfo.setBalance(new BigDecimal(balance));

        return detailInfo;
    }

    /**
     * （mainframeString）解析字符串
     *
     * @param content   以|分隔的全部字段
     * @param recordNum 记录数
     * @param fieldNum  每条记录的字段数
     * @return 按记录、字段拆分后的二维数组
     */
    private String[][] parseMFS(String content, int recordNum, int fieldNum) {
        // Worked example: recordNum 2, fieldNum 3 and content a|b|c|d|e|f give records[1][0] =
        // allRecord[1*3+0] = d. Fields beyond recordNum times fieldNum are ignored, and too few
        // make the index lookup throw.
        String[] allRecord = StringUtils.split(content, "|");
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {

            for (int j = 0; j < fieldNum; j++) {
                records[i][j] = allRecord[i * fieldNum + j];
            }
        }

        return records;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This is the same trade code that pack writes into the head.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询明细信息", "DetailImpl_2",
                "ebg-aqap-banks-ksrcb-dc", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The parent reads the raw reply, and TCommon.parseRecvMsg unwraps it, so parse receives
        // the XML that string2Root expects.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }
}

/*
 * Turns a detail-query reply into DetailInfo records. parseTodayDetail checks the head status and
 * reads the record and field counts from the body. It takes the record text either inline from
 * serial_record or by downloading the named file through FileProxy, then splits it with
 * GLBParser.parseMFS into rows of fields. Each row goes to parseRecord, which maps fixed positions
 * onto DetailInfo, builds a JSON map and derives a receipt number. A counter map created per call
 * is shared by all rows, so equal receipt numbers within one reply get numeric suffixes.
 */
package kd.ebg.aqap.banks.njb.dc.services.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.njb.dc.services.proxy.FileProxy;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.DetailFieldUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailFieldConf;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailParser {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailParser.class);
    /**
     * Single shared instance; it keeps no per-call state, since the counter map lives only inside
     * one parseTodayDetail call.
     */
    private static final DetailParser instance = new DetailParser();

    public static DetailParser getInstance() {
        return instance;
    }

    /**
     * 报文格式
     * 0 记录序号
     * 1 账号
     * 2 交易币种
     * 3 会计日期
     * 4 交易时间
     * 5 交易流水号
     * 6 钞汇标志
     * 7 客户名称
     * 8 对方账号
     * 9 对方行号
     * 10 对方户名
     * 11 对方银行名称
     * 12 交易地点
     * 13 交易渠道
     * 14 交易网点
     * 15 业务种类
     * 16 经办柜员
     * 17 授权柜员
     * 18 付款方式
     * 19 贷方利率
     * 20 起息日期
     * 21 到期日期
     * 22 贷方期限
     * 23 借贷标志
     * 24 交易金额
     * 25 账户余额
     * 26 固定费用
     * 27 固定费用回单号
     * 28 手续费
     * 29 手续费回单号
     * 30 电子邮电费
     * 31 电子邮电费回单号
     * 32 冻结金额
     * 33 解冻金额
     * 34 摘要
     * 35 客户摘要
     * 36 保留1
     * 37 保留2
     * 38 外部凭证种类
     * 39 外部凭证号
     * 40 借方记账金额
     * 41 贷方记账金额
     * 42 凭证(支票)种类
     * 43 凭证(支票)号码
     * 44 基本账户标志
     * 45 核心企业客户号
     * 46 交易码
     * 47 子流水号
     * 48 核心账号
     * 49 结算工号
     * 50 操作流水号
     * 51 保留3
     * 52 保留4
     * 53 保留5
     * 54 保留6
     * 55 保留7
     * 56 保留8
     * 57 保留9
     * 58 保留10
     *
     * @param fields
     * @return
     */

    private DetailInfo parseRecord(String[] fields, Map<String, Integer> countMap, DetailFieldConf detailField) throws EBServiceException {
        // Rows are indexed directly up to position 41, so each row needs at least 42 entries or an
        // ArrayIndexOutOfBoundsException follows.
        DetailInfo detailInfo = new DetailInfo();
        // cur_code 交易币种
        String cur_code = fields[2];
        detailInfo.setCurrency(cur_code);
        // oppacno 对方账号
        String oppacno = fields[8];
        detailInfo.setOppAccNo(oppacno);
        // oppacname 对方户名
        String oppacname = fields[10];
        detailInfo.setOppAccName(oppacname);
        // opbkname 对方银行名称：对方账户开户行
        String accountOpenNode = fields[11];
        detailInfo.setOppBankName(accountOpenNode);
        // acno 账号
        String acno = fields[1];
        detailInfo.setAccNo(acno);
        // acname 账户名称（账号对应的卡户名称）
        String acname = fields[7];
        detailInfo.setAccName(acname);
        // tr_date 会计日期
        // tr_time 交易时间
        String transDateStr = fields[3] + fields[4];
        // The accounting date and transaction time are joined with no separator before
        // DateUtil.String2Date parses them; the one result feeds both the date and the time
        // fields.
        Date transDatetime = DateUtil.String2Date(transDateStr);
        detailInfo.setTransDate(kd.ebg.aqap.banks.njb.dc.utils.DateUtil.dateTolocalDate(transDatetime));
        detailInfo.setTransTime(kd.ebg.aqap.banks.njb.dc.utils.DateUtil.dateTolocalDateTime(transDatetime));
        // 借方记账金额、贷方记账金额
        String payAmount = fields[40];
        String recAmount = fields[41];
        // DC_flag 交易类型：借贷标志
        String CDFlag = fields[23];
        String purpose = fields[34];
        // Only when the config flag is on and the summary contains "_KD_" is an id extracted by
        // BizNoUtil.getId; it becomes both the KD flag and the paying-bank detail sequence id.
        if (BankBusinessConfig.isAddKDFlag() && purpose.contains("_KD_")) {
            String id = BizNoUtil.getId(purpose);
            detailInfo.setKdFlag(id);
            detailInfo.setPayBankDetailSeqID(id);
        }
        // Both amounts are parsed before the flag is examined, so both fields must hold numbers
        // even when only one is used; empty text throws NumberFormatException.
        BigDecimal payAmountD = new BigDecimal(payAmount);
        BigDecimal recAmountD = new BigDecimal(recAmount);
        // D表示借，代表付款，金额放在 DebitAmount；C表示贷，代表收款，金额放在 CreditAmount
        //重复的问题：
        //交易流水号是唯一键，如出现多条交易流水号相同，而交易金额是不同的，也应该生成多个记录，为防止平台将重复的记录识别为同一笔，比如同一天同一个账户收到多笔相同金额的记录，
        //比如也要生成多条唯一的记录，可以操作别的唯一字段在交易流水号后面
        if (CDFlag.equalsIgnoreCase("D")) {
            detailInfo.setDebitAmount(payAmountD);
            detailInfo.setCreditAmount(new BigDecimal(0));
        } else if (CDFlag.equalsIgnoreCase("C")) {
            detailInfo.setDebitAmount(new BigDecimal(0));
            detailInfo.setCreditAmount(recAmountD);
        } else {
            detailInfo.setDebitAmount(payAmountD);
            detailInfo.setCreditAmount(recAmountD);
        }

        // bal_aft_txn 账户余额
        String AcctBal = fields[25];
        BigDecimal balance = new BigDecimal(AcctBal);
        detailInfo.setBalance(balance);
        String summary = fields[34];
        String postscript = fields[35];
        detailInfo.setExplanation(summary);

        JSONObject jsonObject = new JSONObject();
        String json = null;
        // Without a field template, json stays null and the map starts empty. With one, every
        // field is appended and followed by the separator, a trailing one included, and MatchRule
        // builds template JSON from that string.
        if (detailField != null) {// 若设置了明细字段基础资料的结构化和半结构化模板规则
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < fields.length; j++) {
                sb.append(fields[j]).append(detailField.getSplit());
            }
            // 交易摘要，半结构化数据
            json = MatchRule.getInstance().getDetailJsonWithNonStructuredData(detailField.getDetailFields(), sb.toString(), detailField.getSplit());
        }

        // json不为空时使用结构化模板数据
        if (StringUtils.isNotEmpty(json)) {
            jsonObject = JSON.parseObject(json);
        }

        // These fixed keys are put after the template JSON is loaded, so they overwrite template
        // entries with the same names.
        jsonObject.put("tr_acdt", fields[3]); // 交易日期
        jsonObject.put("host_serial_no", fields[5]); // 主机流水号
        // The serial number is cut at its first hyphen, so "A1-2" gives "A1"; a value with no
        // hyphen is kept whole.
        jsonObject.put("host_serial_no2", !fields[5].contains("-")?fields[5]:fields[5].split("-")[0]); // 主机流水号
        jsonObject.put("crdr_flag", CDFlag); // C/D
        // "C" in any letter case maps to "1"; every other flag, "D" included, maps to "0".
        jsonObject.put("crdr_flag2", "C".equalsIgnoreCase(CDFlag)?"1":"0"); // 1/0
        jsonObject.put("amt", fields[24]); // amt 交易金额


        detailInfo.setJsonMap(jsonObject.toJSONString());
        // 交易流水号 bank_trx_id：=fields[5]
        detailInfo.setBankDetailNo(fields[5]);
        // 回单号：接口指定的唯一肯定有，但是别忘了处理同一天银行流水号重复的问题
        // 以fields[5]+detailDate+fields[24]+fields[23]
        // 生成回单号(同账号同日同交易金额+借贷后再追加序号，此序号会受排期日期、交易日期、明细查询SQL-result不同程度影响，尽量用此回单号来匹配，平台最终以此做匹配，所以此回单号不可重复)
        String receiptNo = MatchRule.getInstance().getReceiptNo(acno, detailInfo.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE), jsonObject.toJSONString());
        // Worked case: the first row with a given number stores 0 and keeps the number unchanged;
        // the second gets count 1 and becomes number-0001, the third number-0002. Suffixes restart
        // with each reply because the map is created per call.
        if (countMap.containsKey(receiptNo)) {
            int count = countMap.get(receiptNo) + 1;
            countMap.put(receiptNo, count);
            receiptNo = receiptNo + "-" + String.format("%04d", count);
        } else {
            countMap.put(receiptNo, 0);
        }
        detailInfo.setReceiptNo(receiptNo);
        return detailInfo;
    }

    public List<DetailInfo> parseTodayDetail(BankDetailRequest bankDetailRequest, String responseStr) throws EBServiceException {
        log.info("获取报文的时间：" + System.currentTimeMillis());
        List<DetailInfo> details = new ArrayList<DetailInfo>(16);
        bankDetailRequest.getAcnt();
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(TCommon.parseRecvMsg(responseStr), encoding);
        Element head = ebenk.getChild("head");
        // Trimmed ret_code "0000" and succ_flag "0" are both required; otherwise the error carries
        // ret_code and ext_info.
        if (!("0000".equals(head.getChildTextTrim("ret_code")) && "0".equals(head.getChildTextTrim("succ_flag")))) {
            String errorMsg = String.format(ResManager.loadKDString("明细查询失败,未能正常返回,返回码：%1$s,返回附加信息:%2$s", "DetailParser_7", "ebg-aqap-banks-njb-dc"), head.getChildTextTrim("ret_code"), head.getChildText("ext_info"));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = ebenk.getChild("body");
        String record_num = body.getChildTextTrim("record_num");// 记录条数
        String field_num = body.getChildTextTrim("field_num");// 字段数

        // Missing or empty counts stay -1, while non-numeric text throws NumberFormatException
        // from Integer.parseInt.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }

        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }

        String content = null;
        // A zero, negative or absent record count ends the parse with an empty list before any
        // content is fetched.
        if (recordNum <= 0) {
            log.error("###本次交易明细查询返回结果为空，无交易明细。");
            return details;
        } else {
            if ("0".equals(head.getChildTextTrim("file_flag"))) {//返回的是报文，从serial_record里面拿到信息
                log.info("返回的是报文，从serial_record里面拿到信息");
                String serial_record = body.getChildTextTrim("serial_record");
                content = serial_record;
            } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
                log.info("返回的是文件");
                String file_name = body.getChildTextTrim("file_name");
                FileProxy fileProxy = new FileProxy();
                content = fileProxy.download(file_name);
            }
        }
        // The record and field counts from the body are passed to GLBParser.parseMFS together with
        // the content, whichever route supplied it.
        String[][] records = GLBParser.parseMFS(content, recordNum, fieldNum);
        // 存放回单号使用的回单号map
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        // 回单号规则字段
        DetailFieldConf detailField = DetailFieldUtil.getInstance().getDetailField(EBContext.getContext().getBankVersionID(), "200110");
        for (int k = 0; k < records.length; k++) {
            String[] fields = records[k];
            DetailInfo item = parseRecord(fields, countMap, detailField);
            details.add(item);
        }
        log.info("===解析<交易明细>报文结束===");
        return details;
    }

}

/*
 * Queries account transactions (code 200110) for one account and date range, and turns the reply
 * into DetailInfo records. pack fills the body and frames it with Packer. parse rejects any head
 * code other than "0" and returns an empty list when record_num is empty or "0". Otherwise it
 * takes the "|"-separated text either from a downloaded file (head file_flag 1) or inline from
 * serial_record, skips a header row of field_num fields, and reads each record at fixed offsets.
 * recv passes the raw reply through BOD_CMPUtils.parseRecvMsg before parse sees it.
 */
package kd.ebg.aqap.banks.bod.cmp.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.service.QueryPayProxyDownload;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 账户交易明细查询（200110）。明细以“|”分隔，同批量结果查询一样，首行（field_num 个字段）为表头。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        // req_no is the context's bank request sequence, and tr_code is getBizCode().
        Element root = Packer.createHead(getBizCode(), RequestContextUtils.getRequestContext().getBankRequestSeq());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        // Dates go as yyyyMMdd, e.g. 2026-12-01 becomes 20261201.
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlMessage);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = Parser.parserHead(root);
        // Any code other than "0" throws with the bank's code and message, so a failed reply
        // yields no details.
        if (!"0".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(response.getResponseCode(), response.getResponseMessage()));
        }
        List<DetailInfo> details = new ArrayList<>(16);
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        // This check comes before field_num and the data are read, so those may be missing when
        // there are no records.
        if (StringUtils.isEmpty(record_num) || "0".equals(record_num)) {
            log.info("本次交易明细查询返回结果为空");
            return new EBBankDetailResponse(details);
        }
        String data;
        // file_flag is read from the reply head, not the body.
        if ("1".equals(root.getChild("head").getChildTextTrim("file_flag"))) {
            data = new QueryPayProxyDownload().doBiz(body.getChildTextTrim("file_name"));
        } else {
            data = body.getChildTextTrim("serial_record");
        }
        // parseInt throws on non-numeric counts.
        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(body.getChildTextTrim("field_num"));
        // The array must hold at least fieldNum * recordNum + 36 entries. Every record reads up to
        // offset o + 35, so fieldNum must be at least 36 or records overlap.
        String[] splits = StringUtils.split(data, "|");
        // Record i, counted from 1, starts at fieldNum * i: offsets 0 to fieldNum - 1 are the header row.
        for (int i = 1; i <= recordNum; i++) {
            // Worked example with fieldNum 40 and recordNum 2: the header is 0 to 39, record 1
            // starts at 40, and record 2 starts at 80 and reads up to index 115.
            DetailInfo detailInfo = parseRecord(splits, fieldNum * i);
            // Unrecognised records come back null and are dropped, so the list can be shorter than
            // record_num.
            if (detailInfo != null) {
                details.add(detailInfo);
            }
        }
        return new EBBankDetailResponse(details);
    }

    /**
     * One record from offset o; a record with a debit/credit flag other than D or C is left out.
     */
    private DetailInfo parseRecord(String[] f, int o) {
        // Offsets relative to the record start; the fields not read here are skipped.
        String serial_no = f[o];           //交易流水号
        String tr_acdt = f[o + 3];         //记账日期
        String tr_time = f[o + 4];         //交易时间
        String crdr_flag = f[o + 23];      //借贷标志（C—贷；D—借）
        String amt = f[o + 24];            //发生额
        String balance = f[o + 25];        //余额
        String purpose = f[o + 34];        //摘要
        String postscript = f[o + 35];     //附言

        DetailInfo detailInfo = new DetailInfo();
        // The flag is compared ignoring case, so d and c are accepted. The other side is set to
        // 0.00 rather than left null.
        if ("D".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal(amt));
            detailInfo.setCreditAmount(new BigDecimal("0.00"));
        } else if ("C".equalsIgnoreCase(crdr_flag)) {
            detailInfo.setDebitAmount(new BigDecimal("0.00"));
            detailInfo.setCreditAmount(new BigDecimal(amt));
        } else {
            log.error("未能识别的借贷标志：" + crdr_flag + "，流水号：" + serial_no);
            // A record whose flag is neither D nor C is logged with its serial number and left
            // out.
            return null;
        }
        detailInfo.setAccNo(f[o + 1]);
        detailInfo.setCurrency(f[o + 2]);
        detailInfo.setAccName(f[o + 7]);
        detailInfo.setOppAccNo(f[o + 8]);
        detailInfo.setOppAccName(f[o + 10]);
        // An empty time becomes midnight, e.g. 20261203 with no time gives 20261203000000. Any
        // other length makes the parse throw.
        String time = tr_acdt + (StringUtils.isEmpty(tr_time) ? "000000" : tr_time);
        LocalDateTime transTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        detailInfo.setTransDate(LocalDate.from(transTime));
        detailInfo.setTransTime(transTime);
        // An empty balance leaves the balance unset rather than zero.
        if (!StringUtils.isEmpty(balance)) {
            detailInfo.setBalance(new BigDecimal(balance));
        }
        // A payment sent with the KD flag wrote "detailSeqIDKD@explanation" into the purpose.
        String explanation = purpose;
        // Example: "123456KD@rent" gives payBankDetailSeqID "123456" and explanation "rent". Only
        // the first "KD@" splits the purpose.
        if (!StringUtils.isEmpty(purpose) && purpose.contains("KD@")) {
            detailInfo.setPayBankDetailSeqID(purpose.substring(0, purpose.indexOf("KD@")));
            explanation = purpose.substring(purpose.indexOf("KD@") + 3);
        }
        // When the purpose is empty, or holds nothing after "KD@", the postscript is used instead.
        detailInfo.setExplanation(StringUtils.isEmpty(explanation) ? postscript : explanation);
        detailInfo.setBankDetailNo(serial_no);

        // The raw purpose and postscript are kept beside the date and serial number, so the split
        // above can be traced.
        JSONObject json = new JSONObject();
        json.put("tr_acdt", tr_acdt);
        json.put("serial_no", serial_no);
        json.put("purpose", purpose);
        json.put("postscript", postscript);
        detailInfo.setJsonMap(json.toJSONString());
        return detailInfo;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Also sent as tr_code in the head built by pack.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户交易明细查询", "DetailImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }

    @Override
    public String recv(InputStream inputStream) {
        // The inherited receive result is post-processed before parse gets it.
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The same header is set on the connection as in SinglePayImpl.
        connectionFactory.addHeader("Content-Type", "application/x-www-form-urlencoded");
    }
}

/*
 * Fetches account transactions for a date range and turns them into DetailInfo records. pack sends
 * a ZTSA63Q03 request with the account, the start and end dates as yyyyMMdd, and rows 1 through
 * 99999, leaving the optional filters blank. parse checks the return code and returns an empty
 * list when TOTALROWNUM is 0. Otherwise it maps each ROW to a record holding a debit or credit
 * amount, counterparty, memo, date, optional balance, the row's JSON form and a receipt number
 * made unique within the response. configFactory sets the gateway path and XML header before the
 * shared setup.
 */
package kd.ebg.aqap.banks.ghb.dc.services.detail;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Packer;
import kd.ebg.aqap.banks.ghb.dc.services.utils.GHB_DC_Parser;
import kd.ebg.aqap.banks.ghb.dc.services.utils.JDomUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest rqst) {

        BankAcnt bankAcnt = rqst.getAcnt();
        String transCode = "ZTSA63Q03";
        String encoding = RequestContextUtils.getCharset();
        LocalDate startDate = rqst.getStartDate();
        LocalDate endDate = rqst.getEndDate();

        // The sequence number here comes from GHB_DC_Packer.getSeqNo, not from
        // Sequence.gen18Sequence as in the balance request.
        Element root = GHB_DC_Packer.createHead(GHB_DC_Packer.getSeqNo(), transCode);
        JDomUtils.addChild(root, "ACCTNO", bankAcnt.getAccNo());
        // Filter tags for counterparty, direction, amount bounds and ordering are still sent, each
        // with an empty value.
        JDomUtils.addChild(root, "TOACCTNO", "");
        JDomUtils.addChild(root, "TOACCTNAME", "");
        JDomUtils.addChild(root, "RCVPAYFLAG", "");
        JDomUtils.addChild(root, "MINTRNAMT", "");
        JDomUtils.addChild(root, "MAXTRNAMT", "");
        JDomUtils.addChild(root, "BGNDT", LocalDateUtil.formatDate(startDate, "yyyyMMdd"));
        JDomUtils.addChild(root, "ENDDT", LocalDateUtil.formatDate(endDate, "yyyyMMdd"));
        // One request asks for up to 99999 rows starting at row 1; parse reads only the rows that
        // come back and asks for no further pages.
        JDomUtils.addChild(root, "BGNROWNO", "1");
        JDomUtils.addChild(root, "RQROWNUM", "99999");
        JDomUtils.addChild(root, "ORDERTYPE", "");


        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest rqst, String rspStr) {


        // This same list is returned, still empty, when TOTALROWNUM is 0.
        List<DetailInfo> detailList = new ArrayList<>(1);
        BankAcnt bankAcnt = rqst.getAcnt();

        Element root = GHB_DC_Parser.parseString2Root(rspStr);

        BankResponse response = GHB_DC_Parser.parseResponse(root);


        ParserUtils.checkRspCode(bankAcnt, ResManager.loadKDString("账户交易明细查询", "DetailImpl_0", "ebg-aqap-banks-ghb-dc"), response, "000000");

        // TOTALROWNUM must parse as an int, or Integer.parseInt throws NumberFormatException.
        // RSROWNUM is passed to the check, but its value is not used.
        String totalRowNumStr = ParserUtils.checkUnNullableElement(root, "TOTALROWNUM");

        ParserUtils.checkUnNullableElement(root, "RSROWNUM");
        int totalRowNum = Integer.parseInt(totalRowNumStr);



        if(totalRowNum == 0){
            return new EBBankDetailResponse(detailList);
        }

        List<Element> list = root.getChildren("ROW");


        // Counts repeats of each receipt number within this response only; it starts empty on
        // every parse call.
        Map<String, Integer>  countMap = Maps.newHashMapWithExpectedSize(16);

        for (int i = 0; i < list.size(); i++) {
            DetailInfo detailInfo = new DetailInfo();
            Element row = list.get(i);

            String currency = ParserUtils.checkUnNullableElement(row, "CCY");
            String dc = ParserUtils.checkUnNullableElement(row, "DRCRFLAG");
            String amountStr = ParserUtils.checkUnNullableElement(row, "TRNAMT");
            // Unlike the tags read through checkUnNullableElement, ACCTBAL is read directly and
            // may be null.
            String balanceStr = row.getChildText("ACCTBAL");//余额可能不返回

            //对方账户可能不输出
            boolean isExistOppoAcctNo = JDomUtil.checkDomExist(row,"OPPOACCTNO");
            String oppAccNo = "";
            String oppAccName = "";

            // Counterparty account and name stay empty strings when OPPOACCTNO is absent;
            // OPPOACCTNAME is read only when that tag exists.
            if (isExistOppoAcctNo) {
                oppAccNo = ParserUtils.getUnNullElementTextValue(row, "OPPOACCTNO", "");
                oppAccName = ParserUtils.getUnNullElementTextValue(row, "OPPOACCTNAME", "");
            }

            String explanation = ParserUtils.checkUnNullableElement(row, "MEMO");
            String transDateStr = ParserUtils.checkUnNullableElement(row, "TRNDT");
            String hostSeqno = ParserUtils.checkUnNullableElement(row, "HOSTSEQNO");//主机流水号

            BigDecimal amount = null;
            // An empty amount is rejected with its own message before it reaches the BigDecimal
            // constructor.
            if (StringUtils.isEmpty(amountStr)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("广东华兴银行报文格式错误，交易金额为空。", "DetailImpl_1", "ebg-aqap-banks-ghb-dc"));
            }
            amount = new BigDecimal(amountStr.trim());
            detailInfo.setCurrency(currency);
            // DRCRFLAG D puts the amount in debit and 0.00 in credit, and C does the reverse. Any
            // other flag aborts the whole parse, not only that row.
            if (dc.equals("D"))// 借
            {
                detailInfo.setDebitAmount(amount);
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
            } else if (dc.equals("C"))// 贷
            {
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
                detailInfo.setCreditAmount(amount);
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行借贷标识返回有误", "DetailImpl_12", "ebg-aqap-banks-ghb-dc"));
            }
            detailInfo.setOppAccNo(oppAccNo);
            detailInfo.setOppAccName(oppAccName);
            detailInfo.setExplanation(explanation);

            // TRNDT holds only a date. The transaction time set below is therefore midnight of
            // that day in the JVM's default zone, so a yyyyMMdd value becomes that day at 00:00.
            detailInfo.setTransDate(LocalDateUtil.parserDate(transDateStr.trim(), "yyyyMMdd"));

            // A ParseException from the Date-based parser is wrapped in a service exception that
            // carries its message.
            try {
                Date transDateTime = DateTimeUtils.parseDate(transDateStr.trim(), "yyyyMMdd");
                detailInfo.setTransTime(transDateTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            } catch (ParseException e) {
                throw EBExceiptionUtil.serviceException(new StringBuilder(ResManager.loadKDString("格式化交易时间出现异常:", "DetailImpl_2", "ebg-aqap-banks-ghb-dc")).append(e.getMessage()).toString(), e);
            }
            if (!StringUtils.isEmpty(balanceStr)) {
                detailInfo.setBalance(new BigDecimal(balanceStr.trim()));
            }
            // The row's JSON form is stored on the record and also passed to MatchRule, together
            // with the account number and TRNDT, to derive the receipt number.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detailInfo.setJsonMap(jsonStr);
            detailInfo.setBankDetailNo(hostSeqno);
            String receiptNo = MatchRule.getInstance().getReceiptNo(rqst.getAcnt().getAccNo(), transDateStr, jsonStr);
            // The first occurrence keeps the plain receipt number and stores a count of 0. Later
            // duplicates get a four-digit suffix, so three rows sharing R become R, R-0001 and
            // R-0002.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                //如果收据号中存在重复流水则根据流水重复序号递增
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                //如果收据号首次出现则初始计数
                countMap.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            detailList.add(detailInfo);
        }

        return new EBBankDetailResponse(detailList);
    }


    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "ZTSA63Q03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明明细，包括历史明细和当日明细。", "DetailImpl_3", "ebg-aqap-banks-ghb-dc");
    }

    /**
     * The gateway path and XML content type are set before the superclass configuration runs; the
     * path matches the read-only URI setting in the metadata.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/ghbankgayway4ent/rest/gayway"  ;

        factory.setUri(uri);
        factory.setHttpHeader("content-type", "application/xml; charset=UTF-8");
        super.configFactory(factory);
    }

}

/*
 * Pages through an account's transaction details for a date range and maps each returned entry to
 * a DetailInfo. pack writes the current record offset as BeginNo and asks for 100 records. parse
 * first asks DetailPage whether the reply is the last page and, if it is not, moves the offset
 * forward by 100 for the next pack. The inherited current-page and last-page state is shared by
 * the two methods, so each pack must be followed by its parse. Within one reply, receipt numbers
 * built from each entry's JSON are made unique by numbering repeats.
 */
package kd.ebg.aqap.banks.nhb.dc.services.detail;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.utils.Packer;
import kd.ebg.aqap.banks.nhb.dc.utils.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 明细
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Page size used to advance the offset in parse. pack sends the literal "100" and DetailPage
     * compares against "100", so all three must stay equal or records are skipped or repeated.
     */
    private static final String RECORDNUM= "100";

    @Override
    public String pack(BankDetailRequest rqst) {
        Element elmRoot = JDomUtils.createRoot("Message");
        // 报文头
        JDomUtils.addChild(elmRoot, Packer.createHead("B2EActTrsQry"));

        // 获取分页
        String pageTag = getCurrentPage();
        // The first call carries the template's first page tag "0" (or none); BeginNo is a 1-based
        // record offset, not a page number.
        if (StringUtils.isEmpty(pageTag) || "0".equals(pageTag)) {
            pageTag = "1";
            // Storing "1" back makes parse add the page size to 1, rather than to "0" or to an
            // empty value that Integer.parseInt would reject.
            setCurrentPage("1");
        }

        // 报文体
        Element bodyE = JDomUtils.addChild(elmRoot, "Body");
        //账号
        JDomUtils.addChild(bodyE, "AcNo", rqst.getAcnt().getAccNo());
        //起始日期
        JDomUtils.addChild(bodyE, "BeginDate", rqst.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        //截止日期
        JDomUtils.addChild(bodyE, "EndDate", rqst.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        //账户子序号
        JDomUtils.addChild(bodyE, "AcSub", "");
        //查询起始位置
        JDomUtils.addChild(bodyE, "BeginNo", pageTag);
        //查询记录数
        JDomUtils.addChild(bodyE, "RecordNum", "100");

        return JDomUtils.root2StringNoIndentLineNoSeparator(elmRoot, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        // 分页处理
        setLastPage(true);

        DetailPage detailPage = new DetailPage();
        // Paging is settled from the raw reply before its head return code is checked.
        if (detailPage.isLastPage(rspStr)) {
            // 是最后一页，不需要处理分页信息
            setLastPage(true);
        } else {
            int intPageTag = Integer.parseInt(getCurrentPage());
            int intPageSize = Integer.parseInt(RECORDNUM);
            // Example: offset 1 with a full page of 100 entries gives next offset 101, then 201; a
            // page of fewer than 100 entries marks the end.
            setCurrentPage(String.valueOf(intPageTag + intPageSize));
            setLastPage(false);
        }


        List<DetailInfo> detailList = new ArrayList<>(16);
        EBBankDetailResponse ebBankDetailResponse = new EBBankDetailResponse();

        Element elmRoot = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        //报文头
        Element elmHead = elmRoot.getChild("Head");
        String iBSReturnCode = elmHead.getChildTextTrim("IBSReturnCode");
        String iBSReturnMsg = elmHead.getChildTextTrim("IBSReturnMsg");

        // A head code other than 000000 fails the whole query, with code and message in the error
        // text.
        if (!"000000".equals(iBSReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 :%s。", "DetailImpl_4", "ebg-aqap-banks-nhb-dc", new Object[0]), StringUtils.catWithSpace(iBSReturnCode, iBSReturnMsg)));
        }
        //报文体
        Element elmBody = elmRoot.getChild("Body");
        //查询结果信息
        Element elmList = elmBody.getChild("List");
        // No List, or an empty List, is a normal empty result and not an error.
        if (null == elmList) {
            ebBankDetailResponse.setDetails(detailList);
            return ebBankDetailResponse;
        }

        List elmMaps = elmList.getChildren();

        if (null == elmMaps || elmMaps.size() < 1) {
            ebBankDetailResponse.setDetails(detailList);
            return ebBankDetailResponse;
        }

        BankAcnt acnt = bankDetailRequest.getAcnt();
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        // 明细：
        for (int i = 0; i < elmMaps.size(); i++) {
            Element elmMap = (Element) elmMaps.get(i);
            // 对方账号
            String fromAcNo = elmMap.getChildTextTrim("FromAcNo");
            // 交易日期
            String transDate = elmMap.getChildTextTrim("TransactionDate");
            // 记账日期
            elmMap.getChildTextTrim("AccountDate");
            // 交易金额 (-为借方,正为贷方)
            String amount = elmMap.getChildTextTrim("Amount");
            // 账户余额
            String balance = elmMap.getChildTextTrim("Balance");
            // 交易场景
            elmMap.getChildTextTrim("Remark");
            // 交易描述
            String describe = elmMap.getChildTextTrim("Describe");
            // 转入账户户名
            String inAcName = elmMap.getChildTextTrim("InAcName");
            // 转入开户行名称
            String inBankName = elmMap.getChildTextTrim("InBankName");
            // 银行唯一流水号
            String SerialNo = elmMap.getChildTextTrim("SerialNo");

            // Amount is required; an empty one aborts the whole page, not just this entry.
            if (StringUtils.isEmpty(amount)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的交易金额为空，Amount=%s。", "DetailImpl_5", "ebg-aqap-banks-nhb-dc", new Object[0]), amount));
            }


            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setAccName(acnt.getAccName());
            detailInfo.setBankName(acnt.getBankName());
            detailInfo.setOppAccNo(fromAcNo);
            detailInfo.setOppAccName(inAcName);
            detailInfo.setOppBankName(inBankName);

            // A leading minus marks a debit. "-12.50" becomes debit 12.50 with credit zero, while
            // "30.00" becomes credit 30.00 with debit zero. replace removes every minus sign in
            // the value.
            if (amount.startsWith("-")) {
                detailInfo.setDebitAmount(new BigDecimal(amount.replace("-", "")));
                detailInfo.setCreditAmount(Parser.ZERO);
            } else {
                detailInfo.setDebitAmount(Parser.ZERO);
                detailInfo.setCreditAmount(new BigDecimal(amount));
            }

            // Balance is optional and is left unset when empty.
            if (!StringUtils.isEmpty(balance)) {
                detailInfo.setBalance(new BigDecimal(balance));
            }
            detailInfo.setExplanation(describe);

            // The date is mandatory and must be eight digits in yyyyMMdd form, or the parse below
            // throws DateTimeParseException.
            if (StringUtils.isEmpty(transDate)) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("明细查询失败：银行未提供交易日期<TransDate>。请联系银行处理。",
                                "DetailImpl_2",
                                "ebg-aqap-banks-nhb-dc",
                                new Object[0]
                        )
                );
            }
            // Appending six zeros gives a yyyyMMddHHmmss string, so the transaction time is always
            // midnight of the transaction date.
            LocalDateTime time = LocalDateTime.parse(transDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            LocalDate date = LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyyMMdd"));
            detailInfo.setTransTime(time);
            detailInfo.setTransDate(date);
            detailInfo.setReceiptNo(bankDetailRequest.getSerialNo());

            // The whole Map element is turned into JSON. The same JSON feeds the receipt number
            // below, so entries with identical content get the same base number.
            String map = MatchRule.getInstance().getDetailJsonWithStructuredData(elmMap);
            detailInfo.setJsonMap(map);

            // The bank's own serial number is kept apart from the generated receipt number.
            detailInfo.setBankDetailNo(SerialNo);

            // 基于JSON生成流水号
            String currentReceiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), transDate, map);
            //统计重复数量
            if (countMap.containsKey(currentReceiptNo)) {
                // The first occurrence keeps the bare number and stores 0; the second gets the
                // suffix -0001 and the third -0002. countMap is local to this call, so numbering
                // restarts on each page.
                int count = countMap.get(currentReceiptNo) + 1;
                // 更新计数值
                countMap.put(currentReceiptNo, count);
                // 返回带序号的唯一回单号
                currentReceiptNo = currentReceiptNo + "-" + String.format("%04d", count);
            } else {
                // 第一次出现，计数从 0 开始
                countMap.put(currentReceiptNo, 0);
            }

            // This replaces the receipt number set from the request's serial number earlier in the
            // loop.
            detailInfo.setReceiptNo(currentReceiptNo);

            detailList.add(detailInfo);
        }

        ebBankDetailResponse.setDetails(detailList);
        return ebBankDetailResponse;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("普通账户交易明细查询。当日明细和历史明细采用同一个接口。", "DetailImpl_3", "ebg-aqap-banks-nhb-dc", new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        // Declares paged querying, which is carried out through the offset and last-page flag set
        // in pack and parse.
        return true;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Endpoint derived from the business code, as in the balance query.
        factory.setUri(Packer.getUrl(getBizCode()));
    }
}

/*
 * Sends the STTQ0108 account detail query and turns the bank's XML reply into DetailInfo records
 * for one account. The framework calls pack, which hands off to packDetail: it fills the common
 * header from TCommon with fixed paging fields, the account, the currency and the date range.
 * configFactory points the connection at the unsigned HTTP URL. parse passes the reply to
 * parseDetail, which checks the Pub return code before mapping each TRAN_HIST_DETAIL element. The
 * class holds no instance state; only the static logger is shared.
 */
package kd.ebg.aqap.banks.cdb.dc.services.detail;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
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
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * The class implements both IDetail and IHisDetail, so the same pack and parse serve both
 * interfaces.
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    static EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        return packDetail(request);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // The account number comes from the request, not the reply, so every record carries the
        // requested account.
        List<DetailInfo> detailInfos = parseDetail(request.getAcnt().getAccNo(), responseStr);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public String getDeveloper() {
        return "jdoe";
    }

    @Override
    public String getBizCode() {
        return "STTQ0108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "TodayDetailImpl_0",
                "ebg-aqap-banks-cdb-dc",
                new Object[0]);
    }

    private String packDetail(BankDetailRequest rqst) {

        BankAcnt acnt = rqst.getAcnt();

        // Must match getBizCode, which returns the same transaction code.
        String trCode = "STTQ0108";
        Element Packet = TCommon.createCommonHead(trCode);
        Element Data = Packet.getChild("Data");
        // 分页信息
        Element Pag = JDomUtils.addChild(Data, "Pag");
        // The paging fields are the same on every call (TotalNum -1, all counters 0), so the
        // request does not change with the size of the result.
        JDomUtils.addChild(Pag, "PgupOrPgdn", "1");
        JDomUtils.addChild(Pag, "TotalNum", "-1");
        JDomUtils.addChild(Pag, "CurrentNum", "0");
        JDomUtils.addChild(Pag, "PageStart", "0");
        JDomUtils.addChild(Pag, "PageEnd", "0");
        JDomUtils.addChild(Pag, "IS_TOTAL_PAGES", "0");

        // 请求部分
        Element Req = JDomUtils.addChild(Data, "Req");
        LocalDate startDate = rqst.getStartDate();

        LocalDate endDate = rqst.getEndDate();
        // BASIC_ISO_DATE writes the date as eight digits, yyyyMMdd, with no separators.
        String beginDateStr = startDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        String endDateStr = endDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        String accNo = acnt.getAccNo();

        JDomUtils.addChild(Req, "BASE_ACCT_NO", accNo);
        // The account type sent to the bank is looked up from BankBusinessConfig by account number
        // rather than taken from the request.
        JDomUtils.addChild(Req, "ACCT_TYPE", BankBusinessConfig.getAcnoType(accNo));
        JDomUtils.addChild(Req, "CCY", rqst.getBankCurrency());
        JDomUtils.addChild(Req, "START_DATE", beginDateStr);
        JDomUtils.addChild(Req, "END_DATE", endDateStr);
        JDomUtils.addChild(Req, "REF_NO", "");
        String encoding = RequestContextUtils.getCharset();
        // Serialized in the request charset; parseDetail reads the reply with the same charset.
        String xmlMsg = JDomUtils.root2String(Packet, encoding);
        return xmlMsg;
    }

    /**
     * 解析明细
     */
    private static List<DetailInfo> parseDetail(String reqAccNo, String rspStr) {

        // Also the return value when the reply has code 000305 or no detail rows.
        List<DetailInfo> details = new ArrayList<>(16);

        String encoding = RequestContextUtils.getCharset();
        Element Packet = JDomUtils.string2Root(rspStr, encoding);
        Element Data = Packet.getChild("Data");


        Element Pub = Data.getChild("Pub");
        BankResponse response = TCommon.parseBankResponse(Pub);
        // Code 000305 returns an empty list without error. Any other code except 000000 throws a
        // service exception carrying the bank's code and message.
        if ("000305".equals(response.getResponseCode())) {
            return details;
        } else if (!"000000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("交易失败，原因：%1$s，%2$s。", "TodayDetailImpl_3",
                    "ebg-aqap-banks-cdb-dc",
                    new Object[0]), response.getResponseCode(), response.getResponseMessage()));
        }

        Element Res = Data.getChild("Res");
        List list = Res.getChildren("TRAN_HIST_DETAIL");
        // An empty reply is logged as an error but still returns normally, so the caller gets no
        // records rather than a failure.
        if (null == list || list.size() == 0) {
            logger.error("交易失败，原因：TRAN_HIST_DETAIL节点为空");
            return details;
        }
        for (int i = 0; i < list.size(); i++) {
            Element opResult = (Element) list.get(i);
            // 币种
            String accountCur = JDomUtils.getChildTextNotNull(opResult, "CCY");
            // 金额
            String amountStr = JDomUtils.getChildTextNotNull(opResult, "TRAN_AMT");

            // D : debit，借 C : credit，贷
            String dOcFlag = JDomUtils.getChildTextNotNull(opResult, "CR_DR_MAINT_IND");
            // 余额
            String balanceStr = JDomUtils.getChildTextNotNull(opResult, "ACTUAL_BAL_AMT");
            // 对方账号
            String otherAcct = JDomUtils.getChildTextNotNull(opResult, "OTH_BASE_ACCT_NO");
            String otherAcctName = JDomUtils.getChildTextNotNull(opResult, "OTH_ACCT_NAME");
            // 交易摘要
            String NARRATIVE = JDomUtils.getChildTextNotNull(opResult, "NARRATIVE");
            // 交易日期
            String TRAN_DATE = JDomUtils.getChildTextNotNull(opResult, "TRAN_DATE");
            // 交易时间
            String TRAN_TIME = JDomUtils.getChildTextNotNull(opResult, "TRAN_TIME");
            // 对方开户行
            String otherSideBank = JDomUtils.getChildTextNullAsBlank(opResult, "OTH_BRANCH");
            // 参考号
            String REFERENCE = JDomUtils.getChildTextNotNull(opResult, "REFERENCE");


            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(reqAccNo);
            detailInfo.setCurrency(accountCur);
            detailInfo.setOppAccNo(otherAcct);
            detailInfo.setOppAccName(otherAcctName);
            detailInfo.setOppBankName(otherSideBank);
            // The date and time texts are joined and parsed as 14 digits. For example, a TRAN_TIME
            // of "093015" gives 09:30:15. A time with colons or a different length makes parse
            // throw, and the whole list is lost.
            detailInfo.setTransTime(LocalDateTime.parse(TRAN_DATE + TRAN_TIME,
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

            // The amount keeps the bank's scale. Empty or non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException.
            BigDecimal amount = new BigDecimal(amountStr);
            // The flag is compared case-insensitively. The opposite side is set to 0.00. Any flag
            // other than D or C throws, which aborts the whole reply, not just this row.
            if ("D".equalsIgnoreCase(dOcFlag)) {
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
                detailInfo.setDebitAmount(amount);
            } else if ("C".equalsIgnoreCase(dOcFlag)) {
                detailInfo.setCreditAmount(amount);
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("出现了未能识别的借贷标志:%s。", "TodayDetailImpl_4",
                        "ebg-aqap-banks-cdb-dc",
                                new Object[0]), dOcFlag));
            }
            detailInfo.setBalance(new BigDecimal(balanceStr));
            detailInfo.setExplanation(NARRATIVE);
            // The whole TRAN_HIST_DETAIL element is kept as JSON through MatchRule, so fields that
            // are not mapped here are still stored.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(opResult);
            detailInfo.setJsonMap(jsonStr);
            // The bank's REFERENCE becomes the detail number.
            detailInfo.setBankDetailNo(REFERENCE);

            details.add(detailInfo);
        }
        logger.info("---解析<交易明细>报文结束");
        return details;
    }

    @Override
    public void closeOutputStreamQuietly(OutputStream outputStream) {

    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Uses the same unsigned URL and headers as the two payment classes.
        factory.setUri(TCommon.getHttpUrl("unsign"));
        factory.setHttpHeader("Content-Type", "text/plain");
        factory.setHttpHeader("Accept-Charset", "utf-8");
    }
}

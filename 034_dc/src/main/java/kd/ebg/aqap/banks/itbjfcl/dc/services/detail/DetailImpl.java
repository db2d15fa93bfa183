/*
 * Queries a finance company for account transaction lines, current-day and history alike, through
 * the same code. pack builds an operation-type 3 request with Helper.pack, holding one account
 * number and a start and end date. parse reads the QueryRen element from Helper.getSuccessQueryRen
 * and turns each RenContent child into a DetailInfo. The account and currency come from the
 * request and not from the reply. A bad date or an unknown direction on any line aborts the whole
 * parse.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.banks.itbjfcl.dc.services.util.Helper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 交易明细查询（当日及历史）
 *
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Same servlet path as the balance queries.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/FrontEnd/FrontEndServlet");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // Operation types 4 to 7 are the balance queries; 3 is the detail query, for internal and
        // external accounts alike.
        return Helper.pack("3", queryContent -> {
            // One account per request, as in the history balance query.
            JDomUtils.addChild(queryContent, "AccountNo", bankDetailRequest.getAcnt().getAccNo());
            // Both dates use the same yyyy-MM-dd pattern that parse expects for ExcutDate.
            JDomUtils.addChild(queryContent, "QueryDateStart", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            JDomUtils.addChild(queryContent, "QueryDateEnd", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        });
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseText) {
        Element queryRen = Helper.getSuccessQueryRen(responseText);
        List<Element> elements = queryRen.getChildren("RenContent");
        // The 16 is only the initial capacity; the list grows with however many RenContent
        // elements arrive, and zero elements give an empty response.
        List<DetailInfo> details = new ArrayList<>(16);
        for (Element renContent : elements) {
            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());
            // Every line gets the request's currency, since no currency field of the reply is
            // read.
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
            String excutDate = JDomUtils.getChildText(renContent, "ExcutDate");
            try {
                // A missing ExcutDate (null text) or a malformed one both land in this catch and
                // are reported with the raw value.
                detailInfo.setTransDate(LocalDate.parse(excutDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailTransDateParseErrorTips(excutDate));
            }
            // Thousands separators are removed, as in the balance replies.
            BigDecimal amount = new BigDecimal(JDomUtils.getChildText(renContent, "Amount").replaceAll(",", ""));
            // TransDirection "1" is money paid out (debit) and "2" money received (credit).
            String direction = JDomUtils.getChildText(renContent, "TransDirection");
            // Both amounts are always set, with the unused side as zero. For example, Amount
            // "1,500.00" with direction "1" gives a debit of 1500.00 and a credit of 0.
            if ("1".equals(direction)) {
                detailInfo.setDebitAmount(amount);
                detailInfo.setCreditAmount(BigDecimal.ZERO);
            } else if ("2".equals(direction)) {
                detailInfo.setDebitAmount(BigDecimal.ZERO);
                detailInfo.setCreditAmount(amount);
            } else {
                // Any other direction, including a missing one, stops the parse, so no lines are
                // returned at all.
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getDetailCDFlagErrorTips(direction));
            }
            String balance = JDomUtils.getChildText(renContent, "Balance");
            // Balance is optional on a line; when it is absent or empty, the line's balance stays
            // unset.
            if (StringUtils.isNotEmpty(balance)) {
                detailInfo.setBalance(new BigDecimal(balance.replaceAll(",", "")));
            }
            detailInfo.setOppAccNo(JDomUtils.getChildText(renContent, "OppAccountNo"));
            detailInfo.setOppAccName(JDomUtils.getChildText(renContent, "OppAccountName"));
            detailInfo.setOppBankName(JDomUtils.getChildText(renContent, "OppBankName"));
            detailInfo.setExplanation(JDomUtils.getChildText(renContent, "Abstract"));
            // TransNo is the number the payment was sent with (empty for lines not paid from here);
            // BanktransNo is the finance company's own number of the line.
            detailInfo.setBankDetailNo(JDomUtils.getChildText(renContent, "BanktransNo"));
            // The raw fields, which the detail unique rule (ExcutDate, TransNo, BanktransNo) reads.
            detailInfo.setJsonMap(MatchRule.getInstance().getDetailJsonWithStructuredData(renContent));
            details.add(detailInfo);
        }
        // All lines go back in reply order in one response; this class does no paging.
        return new EBBankDetailResponse(details);
    }

}

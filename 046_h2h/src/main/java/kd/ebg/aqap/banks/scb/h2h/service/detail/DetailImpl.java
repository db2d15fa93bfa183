/*
 * Builds the statement request for one account, currency and date range. Each list element of the
 * front proxy's reply becomes one DetailInfo, in reply order. After the head's response code is
 * checked, every list is read for amount, date-time, counterparty and direction. The balance is
 * set only when present. An unknown debit/credit flag stops the whole parse with that flag in the
 * message, so no partial list is returned.
 */
package kd.ebg.aqap.banks.scb.h2h.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scb.h2h.Constants;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Packer;
import kd.ebg.aqap.banks.scb.h2h.service.SCBH2H_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Statement lines of one account between two dates through the front proxy (bizType DETAIL), one per
 * rspPara list, CREDIT or DEBIT.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest request) {
        Element simulator = new Element("simulator");
        JDomUtils.addChild(simulator, SCBH2H_Packer.createHead(Constants.DETAIL));
        Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
        JDomUtils.addChild(reqPara, "acntNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(reqPara, "currency", request.getBankCurrency());
        // Both dates go out through SCBH2H_Packer.formatDate, which gives an eight-digit,
        // year-first form in the test.
        JDomUtils.addChild(reqPara, "startDate", SCBH2H_Packer.formatDate(request.getStartDate()));
        JDomUtils.addChild(reqPara, "endDate", SCBH2H_Packer.formatDate(request.getEndDate()));
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse rsp = SCBH2H_Parser.parseHeader(root);
        if (!Constants.BIZ_SUCCESS.equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(root, "body"), "rspPara");
        List<DetailInfo> details = new ArrayList<>();
        // A reply with no list elements gives an empty response, not an error.
        for (Element list : rspPara.getChildren("list")) {
            String dcFlag = JDomUtils.getChildTextTrim(list, "dcFlag");
            // txAmt is read as a plain decimal with its own scale, so 20.5 stays 20.5.
            BigDecimal amount = new BigDecimal(JDomUtils.getChildTextTrim(list, "txAmt"));
            String txDate = JDomUtils.getChildTextTrim(list, "txDate");
            // The account number is the one requested, while the currency is taken from each line.
            DetailInfo.Builder builder = DetailInfo.builder()
                    .setAccNo(request.getAcnt().getAccNo())
                    .setCurrency(JDomUtils.getChildTextTrim(list, "currency"))
                    .setOppAccNo(JDomUtils.getChildTextTrim(list, "oppAcntNo"))
                    .setOppAccName(JDomUtils.getChildTextTrim(list, "oppAcntName"))
                    .setOppBankName(JDomUtils.getChildTextTrim(list, "oppBankName"))
                    .setExplanation(JDomUtils.getChildTextTrim(list, "explanation"))
                    .setBankDetailNo(JDomUtils.getChildTextTrim(list, "serialNo"))
                    .setTransDate(LocalDate.parse(txDate, SCBH2H_Packer.DATE_FORMATTER))
                    .setTransTime(LocalDateTime.parse(txDate + JDomUtils.getChildTextTrim(list, "txTime"), SCBH2H_Packer.DATE_TIME_FORMATTER))
                    .setJsonMap(MatchRule.getInstance().getDetailJsonWithStructuredData(list));
            String balance = JDomUtils.getChildTextTrim(list, "balance");
            // A missing or empty balance leaves the detail's balance unset; the test's credit line
            // reads back null.
            if (balance != null && !balance.isEmpty()) {
                builder.setBalance(new BigDecimal(balance));
            }
            // The flag is compared ignoring case. The other side is set to zero, so each detail
            // carries both amounts.
            if (Constants.CREDIT.equalsIgnoreCase(dcFlag)) {
                builder.setCreditAmount(amount).setDebitAmount(BigDecimal.ZERO);
            } else if (Constants.DEBIT.equalsIgnoreCase(dcFlag)) {
                builder.setDebitAmount(amount).setCreditAmount(BigDecimal.ZERO);
            } else {
                // Any other flag raises with the flag in the message, including a missing one,
                // since equalsIgnoreCase(null) is false.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回了未知的借贷标志：%s。",
                        "DetailImpl_0", "ebg-aqap-banks-scb-h2h"), dcFlag));
            }
            details.add(builder.build());
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return Constants.DETAIL;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_1", "ebg-aqap-banks-scb-h2h");
    }
}

/*
 * Builds the bank's transaction-detail query for one account, date range and currency, and turns
 * the XML reply into DetailInfo records. pack writes a Message root with a shared head and a Body
 * holding the account number, start date, end date and currency. parse runs the shared success
 * check, then maps each Map element under Body/List to one DetailInfo. getBizCode supplies the
 * code for both the request head and the URI that configFactory sets, so the two always match.
 */
package kd.ebg.aqap.banks.scbb.dc.services.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.utils.CommonUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    @Override
    public String pack(BankDetailRequest request) {

        Element root = new Element("Message");
        // The head serial is a fresh value from Sequence.gen18Sequence on every call, and both
        // dates are sent in yyyy-MM-dd form.
        JDomUtils.addChild(root, CommonUtil.buildHead(getBizCode(), Sequence.gen18Sequence()));
        Element Body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(Body, "AcNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(Body, "BeginDate", LocalDateUtil.formatDate(request.getStartDate(), "yyyy-MM-dd"));
        JDomUtils.addChild(Body, "EndDate", LocalDateUtil.formatDate(request.getEndDate(), "yyyy-MM-dd"));
        JDomUtils.addChild(Body, "Currency", request.getBankCurrency());
        // The request is serialized in the request context's charset with no indentation or line
        // separators, and parse reads the reply in the same charset.
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String respData) {
        // The raw reply goes through the shared success check before any rows are read from it.
        CommonUtil.resSuccessCheck(respData);
        List<DetailInfo> detailList = new ArrayList<>(16);
        BankAcnt acnt = request.getAcnt();
        Element root = JDomUtils.string2Root(respData, RequestContextUtils.getCharset());
        Element Body = root.getChild("Body");
        Element List = Body.getChild("List");
        // A reply with no List node raises a service exception, while a List with no Map children
        // is a normal empty result.
        if (List == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回List节点为空。", "HistoryBalanceImpl_0", "ebg-aqap-banks-scbb-dc", new Object[0]));
        }
        List<Element> elements = List.getChildren("Map");
        if (elements.size() == 0) {
            // When there are no rows, the method returns an empty list, never null.
            return new EBBankDetailResponse(detailList);
        }
        for (Element element : elements) {
            DetailInfo detail = new DetailInfo();
            String Currency = element.getChildTextTrim("Currency");
            String PartnerAcct = element.getChildTextTrim("PartnerAcct");
            String PartnerAcName = element.getChildTextTrim("PartnerAcName");
            String PayeeBankName = element.getChildTextTrim("PayeeBankName");
            // If a row has no Currency value, the currency the request asked for is used instead.
            detail.setCurrency(StringUtils.isEmpty(Currency) ? request.getBankCurrency() : Currency);
            detail.setOppAccNo(PartnerAcct);
            detail.setOppAccName(PartnerAcName);
            detail.setOppBankName(PayeeBankName);
            // The own-account name and number come from the request's account, not from the reply
            // row.
            detail.setAccName(acnt.getAccName());
            detail.setAccNo(acnt.getAccNo());
            String TransDate = element.getChildTextTrim("TransDate");
            String TransTime = element.getChildTextTrim("TransTime");
            detail.setTransDate(LocalDateUtil.parserDate(TransDate, "yyyy-MM-dd"));
            // TransTime is joined to TransDate with one space, so a yyyy-MM-dd date and an
            // HH:mm:ss time together fit the yyyy-MM-dd HH:mm:ss pattern.
            detail.setTransTime(LocalDateUtil.parseDateTime(TransDate + " " + TransTime, "yyyy-MM-dd HH:mm:ss"));
            String TransAmt = element.getChildTextTrim("Amount");
            // Amount and Balance are both converted with str2BigDecimalForBalance using the same
            // true flag.
            BigDecimal payAmount = BigDecimalHelper.str2BigDecimalForBalance(TransAmt, true);
            String CDFlag = element.getChildTextTrim("Type");

            // The Type check ignores case: D fills the debit amount and C fills the credit amount,
            // each with zero on the other side. Any other Type value leaves both amounts unset.
            if (CDFlag.equalsIgnoreCase("D")) {
                detail.setDebitAmount(payAmount);
                detail.setCreditAmount(BigDecimal.ZERO);
            } else if (CDFlag.equalsIgnoreCase("C")) {
                detail.setDebitAmount(BigDecimal.ZERO);
                detail.setCreditAmount(payAmount);
            }
            String EndBal = element.getChildTextTrim("Balance");
            detail.setBalance(BigDecimalHelper.str2BigDecimalForBalance(EndBal, true));

            // Remark is read with getChildText, so unlike the other fields it is not trimmed.
            String Remark = element.getChildText("Remark");
            detail.setExplanation(Remark);

            // The whole row element is also passed to MatchRule, and the JSON string it returns is
            // stored on the detail.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            detail.setJsonMap(jsonStr);
            detailList.add(detail);
        }
        return new EBBankDetailResponse(detailList);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsDetailQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史/当日交易明细查询", "DetailImpl_1", "ebg-aqap-banks-scbb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI joins the biz code, the password bank parameter as userPassword, and SIGDATA=1.
        // The parent configuration is applied only after this URI is set.
        String uri = "/web_eibs/" + getBizCode() + ".do?" + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("password") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);

    }
}

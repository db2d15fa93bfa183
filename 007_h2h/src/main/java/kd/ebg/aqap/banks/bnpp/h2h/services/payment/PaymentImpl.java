/*
 * Builds the bank's BATCH_PAY request for a single payment and turns the bank's immediate reply
 * into payment states. pack checks one PaymentInfo field by field and throws a service exception
 * at the first rule it breaks. It then writes a simulator root that holds a head from TH2HPacker
 * and a body/reqPara/list tree. parse reads the header through TH2HParser and then the first list
 * entry. Here a reply can at most mark the payment SUBMITED, and SUCCESS comes only from the
 * paired QueryPaymentImpl. Both directions convert XML using the charset of the current request
 * context.
 */
package kd.ebg.aqap.banks.bnpp.h2h.services.payment;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bnpp.h2h.util.TH2HPacker;
import kd.ebg.aqap.banks.bnpp.h2h.util.TH2HParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    /**
     * One payment per request. pack rejects more than one entry, so this value and that check must
     * change together.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * Query implementation paired with this payment. Its parse is the only place a transaction
     * status becomes SUCCESS.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The check only rejects lists longer than one. The get(0) below needs at least one entry.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("仅支持单笔付款。", "PaymentImpl_0", "ebg-aqap-banks-bnpp-h2h"));
        }
        Element simulator = new Element("simulator");
        Element head = TH2HPacker.createHead("BATCH_PAY");
        JDomUtils.addChild(simulator, head);

        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        // reqCount is fixed at "1" because only one entry can get past the check above.
        // batchSequence comes from that same entry.
        JDomUtils.addChild(reqPara, "reqCount", "1");
        JDomUtils.addChild(reqPara, "batchSequence", paymentInfo.getBankBatchSeqId());
        // Runs once for the single payment. Every check inside throws before root2String, so a
        // rejected payment produces no message at all.
        for (int i = 0; i < paymentInfos.size(); i++) {
            Element list = JDomUtils.addChild(reqPara, "list");
            JDomUtils.addChild(list, "acntNo", paymentInfos.get(i).getAccNo());
            JDomUtils.addChild(list, "acntName", paymentInfos.get(i).getAccName());
            JDomUtils.addChild(list, "acntType", "");
            JDomUtils.addChild(list, "acntBankName", paymentInfos.get(i).getBankName());
            JDomUtils.addChild(list, "acntBankCountry", paymentInfos.get(i).getAccCountry());
            JDomUtils.addChild(list, "acntProvince", paymentInfos.get(i).getAccProvince());
            JDomUtils.addChild(list, "acntCity", paymentInfos.get(i).getAccCity());
            JDomUtils.addChild(list, "acntBankBranchNo", paymentInfos.get(i).getAreaCode());
            JDomUtils.addChild(list, "acntBankCnapsNo", "");
            JDomUtils.addChild(list, "currency", paymentInfos.get(i).getCurrency());

            // One Date feeds both startDate and startTime, so the two fields come from the same
            // instant and cannot straddle midnight.
            Date now = new Date();
            JDomUtils.addChild(list, "startDate", DateTimeUtils.format(now, "yyyyMMdd"));
            JDomUtils.addChild(list, "startTime", DateTimeUtils.format(now, "HHmmss"));
            JDomUtils.addChild(list, "serialNo", paymentInfos.get(i).getBankDetailSeqId());//明细流水号
            JDomUtils.addChild(list, "txAmt", BigDecimalHelper.plain2(paymentInfos.get(i).getAmount()));
            // The routing flags are sent as the literal strings "true" or "false", and payType as
            // "individual" or "company".
            JDomUtils.addChild(list, "urgentFlag", paymentInfos.get(i).is2Urgent() ? "true" : "false");
            JDomUtils.addChild(list, "sameBankFlag", paymentInfos.get(i).is2SameBank() ? "true" : "false");
            JDomUtils.addChild(list, "sameCityFlag", paymentInfos.get(i).is2SameCity() ? "true" : "false");
            JDomUtils.addChild(list, "payType", paymentInfos.get(i).is2Individual() ? "individual" : "company");
            JDomUtils.addChild(list, "email", paymentInfos.get(i).getEmails());
            // The payee account number is checked for forbidden characters before it is written.
            // An empty or null number passes this check.
            if (isContainsStrangeStr(paymentInfos.get(i).getIncomeAccNo())) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("收款人账号，不能含有非法字符： ~ ! @ # $ % ^ & * _ { } \" ` = [ ] 。", "PaymentImpl_1", "ebg-aqap-banks-bnpp-h2h"));
            }
            JDomUtils.addChild(list, "oppAcntNo", paymentInfos.get(i).getIncomeAccNo());
            String oppAcntName = paymentInfos.get(i).getIncomeAccName();
            // The payee account name, payee bank name and explanation must all pass isENStr. An
            // empty string fails, because the pattern needs at least one character.
            if(!isENStr(oppAcntName)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款方账户名称【%1$s】必须为英文。", "PaymentImpl_2", "ebg-aqap-banks-bnpp-h2h"), oppAcntName));
            }
            JDomUtils.addChild(list, "oppAcntName", oppAcntName);
            JDomUtils.addChild(list, "oppAcntNameEN", "");
            String oppBankName = paymentInfos.get(i).getIncomeBankName();
            if(!isENStr(oppBankName)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("收款银行名称【%1$s】必须为英文。", "PaymentImpl_4", "ebg-aqap-banks-bnpp-h2h"), oppBankName));
            }
            JDomUtils.addChild(list, "oppBankName", oppBankName);
            JDomUtils.addChild(list, "oppAcntProvince", paymentInfos.get(i).getIncomeProvince());
            JDomUtils.addChild(list, "oppAcntCity", paymentInfos.get(i).getIncomeCity());
            JDomUtils.addChild(list, "oppBankCnapsNo", paymentInfos.get(i).getIncomeCnaps());
            // The payee SWIFT code is required and goes into oppBankBranchNo. The payer's
            // acntBankBranchNo above carries the area code instead.
            String swiftcode=paymentInfos.get(i).getIncomeSwiftCode();
            if(StringUtils.isEmpty(swiftcode)){
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("收款银行SWIFT Code不可为空。", "PaymentImpl_6", "ebg-aqap-banks-bnpp-h2h"));
            }
            JDomUtils.addChild(list, "oppBankBranchNo",swiftcode );
            JDomUtils.addChild(list, "useCode", "");
            JDomUtils.addChild(list, "payUseCode", paymentInfos.get(i).getUseCode());
            // One payee country value fills both payeeCountry and oppAcntCountry, and an empty
            // value stops packing.
            String oppAcntCountry = paymentInfos.get(i).getIncomeCountry();
            if (StringUtils.isEmpty(oppAcntCountry)) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("收款方国家不能为空。", "PaymentImpl_7", "ebg-aqap-banks-bnpp-h2h"));
            }
            JDomUtils.addChild(list, "payeeCountry", oppAcntCountry);
            JDomUtils.addChild(list, "oppAcntCountry", oppAcntCountry);
            String explanation = paymentInfos.get(i).getExplanation();
            // Emptiness is checked first, so an empty explanation gets its own message instead of
            // the English-only one.
            if(StringUtils.isEmpty(paymentInfos.get(i).getExplanation())){
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("摘要不能为空。", "PaymentImpl_8", "ebg-aqap-banks-bnpp-h2h"));
            }
            if(!isENStr(explanation)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("摘要 %1$s 必须为英文。", "PaymentImpl_9", "ebg-aqap-banks-bnpp-h2h"), explanation));
            }
            JDomUtils.addChild(list, "explanation", explanation);
        }
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    /**
     * Returns true when the whole text is ASCII letters, digits, spaces, parentheses, underscores
     * or hyphens. For example, "ACME Ltd (HK)" matches, while "Café" or "A.B" does not. The
     * pattern is compiled again on each call.
     */
    private static boolean isENStr(String text) {
        String regex = "^[A-Za-z0-9-_( )]+$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(text).matches();
    }

    /**
     * Scans one character at a time and returns true at the first one found in a fixed punctuation
     * set, which also includes ';'. Null or empty content returns false.
     */
    private static boolean isContainsStrangeStr(String content) {
        if (StringUtils.isEmpty(content)){
            return false;
        }
        for(int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if(ch == '~' || ch == '!' || ch == '@' || ch == '#' || ch == '$' || ch == '%' || ch == '^'
                    || ch == '&' || ch == '*' || ch == '_' || ch == '{' || ch == '}' || ch == '\"' || ch == '`' || ch == '='
                    || ch == '[' || ch == ']' || ch == ';'){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the synchronous reply to a state on every PaymentInfo in the request. It then returns a
     * response wrapping that same updated list.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse rsp = TH2HParser.parseHeader(root);
        // A BIZ_FAIL header is the only result here that marks the payment FAIL. Any other code
        // except BIZ_SUCCESS, including a null code, leaves it UNKNOWN.
        if ("BIZ_FAIL".equals(rsp.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentImpl_10", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "PaymentImpl_11", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        List<Element> lists = rspPara.getChildren("list");
        // A success header with no list entry still gives UNKNOWN, not FAIL.
        if (lists == null || lists.size() < 1) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("返回报文列表为空。", "PaymentImpl_12", "ebg-aqap-banks-bnpp-h2h"),rsp.getResponseCode(), rsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }

        // Only the first list entry is read, which matches the single payment sent. The entry's
        // status code and message are stored with the state.
        Element list = lists.get(0);
        String txStatus = JDomUtils.getChildTextTrim(list, "txStatus");
        Element status = JDomUtils.getChildElement(list, "status");
        String returnCode = JDomUtils.getChildTextTrim(status, "code");
        String returnMsg = JDomUtils.getChildTextTrim(status, "msg");
        // BCC_PAY_SUBMT_SUCCESS gives SUBMITED. Every other or missing txStatus gives UNKNOWN, and
        // SUCCESS is never set in this method.
        if ("BCC_PAY_SUBMT_SUCCESS".equals(txStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_13", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_14", "ebg-aqap-banks-bnpp-h2h"), returnCode, returnMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔支付金额超出人民币限制。", "PaymentImpl_15", "ebg-aqap-banks-bnpp-h2h");
    }

    /**
     * Handles only payments whose sub-business type is exactly "pay". A null type does not match.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equals(paymentInfo.getSubBizType());
    }
}

/*
 * Fetches transaction details for one account over a date range. pack uses the same steps as the
 * balance query: token from LoginAccessManager, header from Packer with this class's business
 * code, and a Body with account, account type and begin and end dates. It then signs, encrypts and
 * prefixes the bank certificate parameter. parse decrypts and verifies the reply, rejects any
 * result code other than 000000, and turns every row under the body's rowset into a DetailInfo.
 */
package kd.ebg.aqap.banks.srcb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srcb.dc.services.Packer;
import kd.ebg.aqap.banks.srcb.dc.services.Parser;
import kd.ebg.aqap.banks.srcb.dc.services.login.LoginAccess;
import kd.ebg.aqap.banks.srcb.dc.services.login.LoginAccessManager;
import kd.ebg.aqap.banks.srcb.dc.services.utils.DecryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.EncryUtil;
import kd.ebg.aqap.banks.srcb.dc.services.utils.SmUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        BankAcnt acnt = bankDetailRequest.getAcnt();

        LoginAccess loginAccess = LoginAccessManager.searchLock();

        Element root = Packer.packHeader(getBizCode(), loginAccess.getToken());
        Element envelope = root.getChild("Envelope");

        Element body = JDomUtils.addChild(envelope, "Body");
        JDomUtils.addChild(body, "AcctNo", acnt.getAccNo());
        // The account type is always sent as 20 here; unlike the balance query, no per-account
        // configuration is consulted.
        JDomUtils.addChild(body, "AcctType", "20");
        // Start and end dates are sent as eight-digit yyyyMMdd strings with no time part.
        JDomUtils.addChild(body, "BeginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        String request = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        // The signed text, not the raw XML, is what gets encrypted, and that signed text is what
        // the log line shows.
        String sign = SmUtil.sign(request);
        logger.info("加密前报文:{}", sign);
        String encry = EncryUtil.encry(sign);
        //银行用户证书编号
        return RequestContextUtils.getBankParameterValue("BankCertId") + encry;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        BankAcnt acnt = bankDetailRequest.getAcnt();

        EBContext context = EBContext.getContext();
        String decry = "";
        // Unit-test mode uses the stored test data as the decrypted reply and skips both
        // decryption and signature checking. In any other mode a failed verification throws before
        // any parsing.
        if (context.isUnitTest()) {
            decry = context.getUnitTestData();
        } else {
            decry = DecryUtil.decry(response);
            boolean verify = SmUtil.verify(decry);
            if (!verify) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("查询交易明细响应报文验签失败。",
                                "DetailImpl_0", "ebg-aqap-banks-srcb-dc"));
            }
        }
        String realResponseMsg = Parser.getRealResponseMsg(decry);
        Element root = JDomUtils.string2Root(realResponseMsg, RequestContextUtils.getCharset());

        Element envelope = root.getChild("Envelope");
        Element header = envelope.getChild("Header");
        Element body = envelope.getChild("Body");

        String resultCode = header.getChildTextTrim("ResultCode");
        String resultMessage = header.getChildTextTrim("ResultMessage");

        // A missing or non-000000 result code throws with the bank's code and message, so no
        // partial list is returned for a failed query.
        if (!"000000".equalsIgnoreCase(resultCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询明细失败，银行返回状态码:%1$s，错误信息:%2$s。",
                            "DetailImpl_4", "ebg-aqap-banks-srcb-dc"), resultCode, resultMessage));
        }

        Element rowset = body.getChild("rowset");
        List rows = rowset.getChildren("row");

        // 100 is only an initial capacity; the list grows to hold every row.
        List<DetailInfo> detailList = new ArrayList<>(100);
        for (int i = 0; i < rows.size(); i++) {
            DetailInfo detailInfo = new DetailInfo();

            // The cast is needed because the children are read through the raw List type.
            Element row = (Element) rows.get(i);
            String tranDate = row.getChildText("TranDate");
            String tranTime = row.getChildText("TranTime");
            String dbtAcct = row.getChildText("DbtAcct");
            String dbtAcctName = row.getChildText("DbtAcctName");
            String dbtBankName = row.getChildText("DbtBankName");
            String crtAcct = row.getChildText("CrtAcct");
            String crtAcctName = row.getChildText("CrtAcctName");
            String crtBankName = row.getChildText("CrtBankName");
            String amount = row.getChildText("Amount");
            String currency = row.getChildText("Currency");
            String loanFlag = row.getChildText("LoanFlag");
            String balance = row.getChildText("Balance");
            String remark = row.getChildText("Remark");


            // TranDate is parsed as yyyyMMdd, but TranTime must carry a full 14-digit date and
            // time (yyyyMMddHHmmss). A time-only value such as six digits makes
            // LocalDateTime.parse throw, which aborts the whole parse.
            detailInfo.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detailInfo.setTransTime(LocalDateTime.parse(tranTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            // The own account is the side LoanFlag names: the credited account of a credit (C),
            // else the debited one; the other side is the counterparty.
            boolean credit = "C".equalsIgnoreCase(loanFlag);
            detailInfo.setAccNo(credit ? crtAcct : dbtAcct);
            detailInfo.setAccName(credit ? crtAcctName : dbtAcctName);
            detailInfo.setBankName(credit ? crtBankName : dbtBankName);
            detailInfo.setOppAccNo(credit ? dbtAcct : crtAcct);
            detailInfo.setOppAccName(credit ? dbtAcctName : crtAcctName);
            detailInfo.setOppBankName(credit ? dbtBankName : crtBankName);
            // For LoanFlag C the converted amount becomes the credit and the debit is zero; for D
            // it is the reverse. Any other flag leaves both amounts unset, while the account
            // fields above still treat the row as a debit.
            BigDecimal amountBd = ParserUtils.convertCentStr2Yuan(amount);
            if ("C".equalsIgnoreCase(loanFlag)) {
                detailInfo.setCreditAmount(amountBd);
                detailInfo.setDebitAmount(ParserUtils.ZERO);
            } else if ("D".equalsIgnoreCase(loanFlag)) {
                detailInfo.setCreditAmount(ParserUtils.ZERO);
                detailInfo.setDebitAmount(amountBd);
            }
            detailInfo.setCurrency(currency);
            // The running balance is converted with the same helper as the amount.
            detailInfo.setBalance(ParserUtils.convertCentStr2Yuan(balance));
            detailInfo.setExplanation(remark);

            // 将明细节点的扩展域，放到jsonmap中，作为匹配条件或扩展展示
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detailInfo.setJsonMap(jsonStr);

            detailList.add(detailInfo);
        }
        // The count equals the number of row elements, because every row is added to the list.
        logger.info("解析到银行返回的交易明细条数:{}", detailList.size());
        return new EBBankDetailResponse(detailList);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "21002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_3", "ebg-aqap-banks-srcb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The content type is set after the base configuration, so requests go out as UTF-8 XML.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}

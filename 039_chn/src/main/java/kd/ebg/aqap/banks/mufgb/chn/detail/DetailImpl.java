/*
 * Queries account transaction details page by page over the same XML service as the balance
 * queries. pack builds an h2h.001.002 request holding the account, the date range and a page
 * marker, then wraps it for the WSDL endpoint. parse checks the reply header, maps each row to a
 * DetailInfo and stores the next page marker. The current page and last-page state link the two
 * methods: parse writes the marker that the next pack sends, so calls must alternate pack, then
 * parse.
 */
package kd.ebg.aqap.banks.mufgb.chn.detail;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.mufgb.chn.MufgbMetaDataImpl;
import kd.ebg.aqap.banks.mufgb.chn.utils.Packer;
import kd.ebg.aqap.banks.mufgb.chn.utils.Paser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail { //明细
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(RequestContextUtils.getBankParameterValue(MufgbMetaDataImpl.URI));

        factory.setHttpHeader("Content-Type", "text/xml");
        factory.setHttpHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // Packer builds the head with this business code. The body is a separate req element that
        // is attached under the root afterwards.
        Element root = Packer.createRootWithHead("h2h.001.002");
        Element body = JDomUtils.createRoot("req");
        JDomUtils.addChild(body, "accNo", bankDetailRequest.getAcnt().getAccNo());
        // Both the start and end dates are written in yyyy-MM-dd form.
        JDomUtils.addChild(body, "beginDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "endDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // On the first page the current page is "0", which is sent as an empty pageFlag. Later
        // pages send the marker the previous parse stored; a stored marker "ABC" is sent as ABC.
        JDomUtils.addChild(body, "pageFlag", "0".equalsIgnoreCase(this.getCurrentPage()) ? "" : this.getCurrentPage());
        JDomUtils.addChild(root, body);
        // The XML is serialized with the request charset and logged before wrapping, so the log
        // shows the plain XML rather than the wrapped form.
        String requestMessage = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        logger.info("明细查询请求报文原文：" + requestMessage);
        return Packer.transferRequestToWsdl(requestMessage);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        // Assume this is the last page until the reply proves otherwise, so an error or an empty
        // result stops paging.
        this.setLastPage(true);
        Element root = Paser.parseH2H(rspStr);
        Element head = root.getChild("respInfo");
        String respCode = head.getChildTextTrim("respCode");
        String respMsg = head.getChildTextTrim("respMsg");
        String acceptFlag = head.getChildTextTrim("acceptFlag");
        // Only an acceptFlag of 1 counts as accepted. Any other value, including a missing
        // element, raises an error that carries the bank's code and message.
        if (!"1".equalsIgnoreCase(acceptFlag)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细异常，银行返回错误码:%1$s，错误信息:%2$s", "DetailImpl_0",
                    "ebg-aqap-banks-mufgb-chn"), respCode, respMsg));
        }
        Element body = root.getChild("resp");
        String statusFlag = body.getChild("statusFlag").getTextTrim();
        // This return happens before pageFlag is read, so lastPage stays true.
        if ("-1".equals(statusFlag)) {//明细为空时，返回空list
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        body.getChildText("accNo");
        String pageFlag = body.getChildText("pageFlag");
        // A non-empty pageFlag means more rows remain. Paging continues, and the flag becomes the
        // current page that the next pack sends back.
        if (StringUtils.isNotEmpty(pageFlag)) {
            this.setLastPage(false);
            this.setCurrentPage(pageFlag);
        }
        List<Element> detList = body.getChildren("row");
        // Every row gets the account number from the body rather than from a field of its own.
        String acctNo = body.getChild("accNo").getTextTrim();
        List<DetailInfo> lists = new ArrayList<>(detList.size());
        for (Element row : detList) {
            DetailInfo info = new DetailInfo();
            info.setAccNo(acctNo);
            String bookDate = row.getChildTextTrim("bookDate");
            info.setTransDate(LocalDate.parse(bookDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            // Only a booking date is given, so the time is set to midnight: a bookDate in
            // yyyy-MM-dd becomes that day at 00:00:00.
            info.setTransTime(LocalDateTime.parse(bookDate + " 00:00:00", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            info.setCurrency(row.getChildTextTrim("currCode"));
            String dcFlag = row.getChildTextTrim("dcFlag");
            String amount = row.getChildTextTrim("amount");
            // The flag decides which amount is set, and the other amount is zero. For example, C
            // with 100.00 gives credit 100.00 and debit 0. Any flag other than C or D aborts the
            // whole page with an error.
            if ("C".equalsIgnoreCase(dcFlag)) {//贷方
                info.setCreditAmount(new BigDecimal(amount));
                info.setDebitAmount(BigDecimal.ZERO);
            } else if ("D".equalsIgnoreCase(dcFlag)) {//借方
                info.setDebitAmount(new BigDecimal(amount));
                info.setCreditAmount(BigDecimal.ZERO);
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的借贷标识%1$s", "DetailImpl_1",
                        "ebg-aqap-banks-mufgb-chn"), dcFlag));
            }
            info.setOppAccNo(row.getChildTextTrim("opAccNo"));
            info.setOppBankName(row.getChildTextTrim("opBankName"));
            String balance = row.getChildTextTrim("balance");
            // The balance is optional. When it is empty it is left unset instead of being parsed
            // as a BigDecimal.
            if (StringUtils.isNotEmpty(balance)) {
                info.setBalance(new BigDecimal(balance));
            }
            // info2 fills the counterparty name and info1 the explanation. info1 is read
            // untrimmed, so its surrounding spaces are kept.
            info.setOppAccName(row.getChildTextTrim("info2"));
            String info1 = row.getChildText("info1");
            info.setExplanation(info1);
            String bankRef = row.getChildTextTrim("bankRef");
            info.setBankDetailNo(bankRef);
            // MatchRule also converts the full row element to JSON, which is attached to the
            // entry.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            info.setJsonMap(jsonStr);
            lists.add(info);
        }
        return new EBBankDetailResponse(lists);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "h2h.001.002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期帐户交易明细查询", "DetailImpl_2",
                "ebg-aqap-banks-mufgb-chn");
    }

    /**
     * Declares paging support, which relies on the pageFlag handling in pack and parse.
     */
    @Override
    public boolean isSupportPage() {
        return true;
    }
}

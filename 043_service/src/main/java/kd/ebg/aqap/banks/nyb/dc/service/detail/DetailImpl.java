/*
 * Fetches account transaction details page by page, and current and historical queries go through
 * the same loop. processDetail resets the inherited page state to page 1, then calls process until
 * parse marks the last page. Each process call packs a DealQueryDtl request with the current page
 * number, exchanges it through Packer.getMessage and parses the reply. parse both returns that
 * page's records and advances or ends the paging, so pack and parse share the page state held on
 * this instance.
 */
package kd.ebg.aqap.banks.nyb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.util.Packer;
import kd.ebg.aqap.banks.nyb.dc.service.util.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }


    /**
     * Records from every page are appended in page order. An exception from any page stops the
     * loop and propagates, and the pages already collected are discarded.
     */
    private List<DetailInfo> processDetail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // The state must be reset on each call, because a previous run leaves lastPage true and
        // the page number changed.
        setCurrentPage("1");
        this.setLastPage(false);
        while (!this.isLastPage()) {
            EBBankDetailResponse response = process(request);
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails())) {
                detailInfos.addAll(response.getDetails());
            }
        }
        return detailInfos;
    }

    @Override
    public String pack(BankDetailRequest request) {
        String accNo = request.getAcnt().getAccNo();
        Element root = Packer.buildHead(Sequence.gen18Sequence(), "DealQueryDtl");
        Element body = JDomUtils.getChildElement(root, "body");
        Element entity = JDomUtils.addChild(body, "entity");
        JDomUtils.addChild(entity, "accountCode", accNo);
        // Dates are sent as yyyy-MM-dd, and the page size of 10 here must match the size check at
        // the end of parse.
        JDomUtils.addChild(body, "beginDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(body, "pageCount", "10");
        JDomUtils.addChild(body, "pageNo", getCurrentPage());
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询账户账号(%1$s)交易明细失败。银行返回未知的交易状态[%2$s]，请咨询银行。","DetailImpl_6","ebg-aqap-banks-nyb-dc",new Object[0]),
                            request.getAcnt().getAccNo(),
                            StringUtils.catWithSpace(bankResponse.getResponseCode(), bankResponse.getResponseMessage())));
        }
        // A reply with no entity records means the page is empty, so paging ends and an empty list
        // is returned. This also covers the final page requested after an exact multiple of 10
        // records.
        Element body = root.getChild("body");
        Element list = body.getChild("list");
        List<Element> records = list.getChildren("entity");
        if(records.size() == 0){
            detailResponse.setDetails(new ArrayList<>());
            setCurrentPage("");
            setLastPage(true);
            return detailResponse;
        }
        List<DetailInfo> totalList =new ArrayList<>(1);
        for(int i = 0; i< records.size(); i++){
            Element dto = records.get(i);
            DetailInfo detail = new DetailInfo();
            detail.setCurrency(request.getBankCurrency());
            detail.setOppAccNo(dto.getChildTextTrim("otherAccount"));
            detail.setOppAccName(dto.getChildTextTrim("otherName"));
            detail.setAccName(request.getAcnt().getAccName());
            detail.setAccNo(request.getAcnt().getAccNo());
            String transferDate = dto.getChildTextTrim("tradeTime");
            // tradeTime must be in the form yyyy-MM-dd HH:mm:ss. A different format, or a
            // tradeMoney that is not numeric, throws, and process wraps that into a service
            // exception.
            LocalDateTime transTime = LocalDateTime.parse(transferDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            detail.setTransDate(transTime.toLocalDate());
            detail.setTransTime(transTime);
            BigDecimal amount = new BigDecimal(dto.getChildTextTrim("tradeMoney"));
            String CDFlag = dto.getChildTextTrim("tradeSign");
            // Sign 1 fills the debit amount and sign 0 fills the credit amount, with the other
            // side set to zero. Records with any other sign are left out of the result.
            if (CDFlag.equalsIgnoreCase("1")) {
                detail.setDebitAmount(amount);
                detail.setCreditAmount(new BigDecimal(0));
                totalList.add(detail);
            } else if (CDFlag.equalsIgnoreCase("0")) {
                detail.setDebitAmount(new BigDecimal(0));
                detail.setDebitAmount(new BigDecimal(0));
                detail.setCreditAmount(amount);
                totalList.add(detail);
            }
            // These fields are set after the detail is already in the list, so the listed object
            // still receives them.
            detail.setExplanation(dto.getChildTextTrim("tradeSummary"));
            String remainMoney = dto.getChildTextTrim("remainMoney");
            // The running balance is set only when the record supplies one.
            if(StringUtils.isNotEmpty(remainMoney)){
                detail.setBalance(new BigDecimal(remainMoney));
            }
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(dto);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(dto.getChildTextTrim("detailCode"));
        }
        // A page with fewer than 10 records ends the loop, and a full page moves on to the next
        // page number. For 25 records, pages 1 and 2 return 10 each, and page 3 returns 5 and
        // stops.
        if(records.size() <10){
            setLastPage(true);
        }else {
            setLastPage(false);
            setCurrentPage(Integer.parseInt(getCurrentPage())+1);
        }
        detailResponse.setDetails(totalList);
        return detailResponse;
    }
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "DEAL0008";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询","DetailImpl_4","ebg-aqap-banks-nyb-dc",new Object[0]);
    }


    @Override
    public EBBankDetailResponse process(BankDetailRequest request) {
        try {
            String requestStr = pack(request);
            String responseStr = Packer.getMessage(requestStr);
            return parse(request,responseStr);
        }catch (Exception e){
            // Failures from pack, the exchange or parse are all rewrapped with their message, so
            // processDetail sees one service exception.
            String errorMsg = String.format(ResManager.loadKDString("查询明细出现异常:%s。","DetailImpl_5","ebg-aqap-banks-nyb-dc",new Object[0]),e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg,e);
        }
    }
}

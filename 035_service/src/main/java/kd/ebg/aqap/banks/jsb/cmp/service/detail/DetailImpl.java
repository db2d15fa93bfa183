/*
 * Fetches an account's transaction details from the bank one page at a time and turns each
 * returned record into a DetailInfo. The paging state is shared between the methods. pack sends
 * the current page value as the record start. parse moves that value forward by 10 and sets the
 * last-page flag, and processDetail's loop keeps going until that flag is set. Ordinary and
 * historical detail queries run through the same loop, and each page's records are added to a
 * single list.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.detail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Packer;
import kd.ebg.aqap.banks.jsb.cmp.service.util.Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final Logger logger = LoggerFactory.getLogger(DetailImpl.class);

    /**
     * Current and historical queries use the same request and paging path, so they return the same
     * kind of result.
     */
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
     * Resets the page to "1" and clears the last-page flag first, so paging state left over from
     * an earlier query cannot skip or cut short this one. The loop stops only when the flag is
     * set. If a page's response is null or has a null detail list, nothing is added from that
     * page.
     */
    private List<DetailInfo> processDetail(BankDetailRequest request) {
        final List<DetailInfo> detailInfos = new ArrayList<>(1);
        setCurrentPage("1");
        setLastPage(false);
        while (!isLastPage()) {
            EBBankDetailResponse response = doBiz(request);
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails())) {
                detailInfos.addAll(response.getDetails());
            }
        }
        return detailInfos;
    }

    @Override
    public String pack(BankDetailRequest request) {
        // 账号
        String accNo = request.getAcnt().getAccNo();
        // 初始化
        Element root = Packer.buildHead("00003020101A0007",
                Sequence.gen18Sequence());
        // The body element comes from the header skeleton Packer builds, and the query fields are
        // added to it in order.
        Element body = JDomUtils.getChildElement(root, "body");
        JDomUtils.addChild(body, "acctNo", accNo);
        JDomUtils.addChild(body, "currency", request.getBankCurrency());
        JDomUtils.addChild(body, "startDate",
                request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The current page value acts as a record offset, not a page number: it runs 1, 11, 21 and
        // so on, because parse adds 10 each time.
        JDomUtils.addChild(body, "start", getCurrentPage());
        // The page size must stay equal to the 10 that parse adds to the offset, or records would
        // be skipped or fetched twice.
        JDomUtils.addChild(body, "size", "10");
        String xmlStr = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Packer.buildCommonMsg(xmlStr);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        // Defaults the offset so that the later Integer.parseInt on the current page cannot fail
        // on an empty value.
        if (StringUtils.isEmpty(getCurrentPage())) {
            setCurrentPage("1");
        }

        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.parser(root);
        // Any code other than "0_0000" sets the last-page flag before throwing, so the paging
        // state shows the query as finished.
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            setLastPage(true);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "查询账户账号(%1$s)交易明细失败。银行返回未知的交易状态[%2$s]，请咨询银行。", "DetailImpl_5",
                    "ebg-aqap-banks-jsb-cmp", new Object[0]), request.getAcnt().getAccNo(),
                    StringUtils.catWithSpace(new String[]{bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage()})));
        }
        Element body = root.getChild("body");
        List<Element> dtoList = body.getChild("array").getChildren("dto");
        // An empty dto array ends paging and resets the offset to "1".
        if (dtoList.size() == 0) {
            detailResponse.setDetails(new ArrayList<>(1));
            // 指定当前页码
            setCurrentPage("1");
            // 指定当前页是最后一页吗？
            setLastPage(true);
            return detailResponse;
        }
        // 指定下一页页码
        setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + Integer.parseInt("10")));
        // Example: with 15 records in total, the first page moves the offset from 1 to 11; 15 < 11
        // is false, so another page is fetched. That page moves it to 21; 15 < 21 is true, so
        // paging stops. With exactly 10 records, the first page gives an offset of 11 and 10 < 11
        // ends paging.
        int total = Integer.parseInt(body.getChildTextTrim("TotRcrdCnt"));
        // 指定当前页是最后一页吗？
        setLastPage(total < Integer.parseInt(getCurrentPage()));
        Map<String, Integer> countMap = new HashMap<>(16);
        List<DetailInfo> totalList = new ArrayList<>(dtoList.size());
        for (int i = 0; i < dtoList.size(); i++) {
            Element dto = dtoList.get(i);
            DetailInfo detail = new DetailInfo();
            detail.setCurrency(dto.getChildTextTrim("currency"));
            detail.setOppAccNo(dto.getChildTextTrim("oppAcctNo"));
            detail.setOppAccName(dto.getChildTextTrim("oppAcctName"));
            detail.setOppBankName(dto.getChildTextTrim("oppBankName"));
            detail.setAccName(dto.getChildTextTrim("acctName"));
            detail.setAccNo(request.getAcnt().getAccNo());
            String transferDate = dto.getChildTextTrim("trDate");
            String transferTime = dto.getChildTextTrim("trTime");
            String hostSerialNo = dto.getChildTextTrim("hostSerialNo");
            detail.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            // The date (yyyyMMdd) and time (HHmmss) are joined into one 14-character value. If
            // either is malformed, a DateTimeParseException is thrown.
            detail.setTransTime(LocalDateTime.parse(transferDate + transferTime,
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            BigDecimal amount = new BigDecimal(dto.getChildTextTrim("amt"));
            String cdFlag = dto.getChildTextTrim("drcrFlag");
            // "D" puts the amount on the debit side and "C" on the credit side, each in any case,
            // with the other side set to zero. Any other flag leaves both amounts unset.
            if (cdFlag.equalsIgnoreCase("D")) {
                detail.setDebitAmount(amount);
                detail.setCreditAmount(new BigDecimal(0));
            } else if (cdFlag.equalsIgnoreCase("C")) {
                detail.setDebitAmount(new BigDecimal(0));
                detail.setCreditAmount(amount);
            }
            detail.setExplanation(dto.getChildTextTrim("summary"));
            // 余额
            String balance = dto.getChildTextTrim("balance");
            // An empty or missing balance leaves the balance unset instead of failing the
            // BigDecimal parse.
            if (StringUtils.isNotEmpty(balance)) {
                detail.setBalance(new BigDecimal(balance));
            }
            String jsonStr;
            jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(dto);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(hostSerialNo);
            // Duplicate receipt numbers within this page get a counter suffix. The first keeps the
            // bare number and records 0; the second becomes "-0001" and the third "-0002". The map
            // is created fresh for each parse call, so the counter starts over on every page.
            String receiptNo = MatchRule.getInstance().getReceiptNo(detail.getAccNo(), transferDate, jsonStr);
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);
            totalList.add(detail);

        }
        detailResponse.setDetails(totalList);
        // When the account name matches the UNIT_TEST property, the offset is forced to "10" and
        // paging ends after this single page.
        if (request.getAcnt().getAccName().equals(PropertiesConstants.getValue("UNIT_TEST"))) {
            setCurrentPage("10");
            setLastPage(true);
        }
        return detailResponse;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This is the same code that pack sends in the header, there with a leading "000".
        return "03020101A0007";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_4", "ebg-aqap-banks-jsb-cmp",
                new Object[0]);
    }

    /**
     * The raw reply read by the base class is unwrapped by Parser before parse sees it.
     */
    @Override
    public String recv(InputStream inputStream) {
        return Parser.parseRecvMsg(super.recv(inputStream));
    }
}

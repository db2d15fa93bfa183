/*
 * Fetches an account's transaction details from the bank's XML service, for both current and
 * historical queries, collecting every page into one list. detail and hisDetail both call
 * processDetail, which resets the inherited current-page and last-page state and then calls
 * process in a loop. pack reads the current page token into the request, and parse stores the next
 * token or marks the last page, so these calls share that paging state. The loop ends only once
 * isLastPage is true, which the shown code sets only in parse.
 */
package kd.ebg.aqap.banks.smbcn.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.smbcn.dc.util.PackerCommon;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final Logger logger = LoggerFactory.getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {

        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        //起始日与结束日相差的月数超过一个月时报错
        int differDays =(int) request.getStartDate().until(request.getEndDate(), ChronoUnit.MONTHS);
        if(differDays > 1){
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("查询起始日期区间不能大于一个月。",
                            "DetailImpl_0", "ebg-aqap-banks-smbcn-dc"));
        }
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    private List<DetailInfo> processDetail(BankDetailRequest request) {
        // Details from all pages are appended here in the order the pages arrive.
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        //查询开始页码。
        String startPage = "";
        // Resetting the page token and last-page flag first keeps a previous query's paging state
        // from leaking into this one.
        setCurrentPage(startPage);
        setLastPage(false);
        // If any page fails, process throws and the rows already gathered are discarded with it.
        while (!isLastPage()) {
            EBBankDetailResponse response = process(request);
            // A null response or null detail list adds nothing, and the loop keeps going.
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails()))
                detailInfos.addAll(response.getDetails());
        }
        return detailInfos;
    }

    @Override
    public String pack(BankDetailRequest request) {
        Element root = new Element("h2h");
        // The business code, payer account and currency go into the shared header element built by
        // PackerCommon.
        Element req=PackerCommon.getBaseElement(root,"h2h.001.003" , request.getAcnt().getAccNo(), request.getBankCurrency());
        JDomUtils.addChild(req,"beginDate",request.getStartDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(req,"endDate",request.getEndDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        JDomUtils.addChild(req,"sortFlag", "0");
        // On the first request this is the token reset in processDetail; after that it is the
        // pageFlag the previous response returned.
        JDomUtils.addChild(req,"pageFlag",getCurrentPage());
        String encoding = RequestContextUtils.getCharset();
        // The body is encoded in the request-context charset, while configFactory declares GBK in
        // the content-type header.
        String RspMsg = JDomUtils.root2String(root,encoding);
        return RspMsg;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        EBBankDetailResponse detailResponse = new EBBankDetailResponse();
        Element root =JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element respInfo=JDomUtils.getChildElement(root,"respInfo");

        String acceptFlag = JDomUtils.getChildText(respInfo,"acceptFlag");
        String respCode = JDomUtils.getChildText(respInfo,"respCode");
        String  respMsg= JDomUtils.getChildText(respInfo,"respMsg");
        // acceptFlag "-1" in respInfo means the request was rejected before processing, and the
        // whole query fails with the bank's code and message.
        if ("-1".equals(acceptFlag)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询明细失败，返回码为：%1$s,返回信息：%2$s",
                            "DetailImpl_1","ebg-aqap-banks-smbcn-dc"),respCode,respMsg));
        }

        Element resp=JDomUtils.getChildElement(root,"resp");
        Element accPro=JDomUtils.getChildElement(resp,"accPro");
        String Account_num = JDomUtils.getChildText(accPro,"accNo");
        // A missing or different account number fails the query, so rows are never recorded
        // against the requested account when they belong to another.
        if( Account_num == null || !request.getAcnt().getAccNo().equals(Account_num)){
            String resMsg = String.format(ResManager.loadKDString("明细查询失败，查询的账户%1$s和返回结果的账户%2$s不一致。",
                    "DetailImpl_2","ebg-aqap-banks-smbcn-dc"),request.getAcnt().getAccNo(),Account_num);
            logger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }

        String statusFlag = JDomUtils.getChildText(resp,"statusFlag");
        respCode = JDomUtils.getChildText(resp,"respCode");
        respMsg = JDomUtils.getChildText(resp,"respMsg");
        // Only statusFlag "1" is accepted, so a missing flag also throws, reporting the code and
        // message from resp rather than respInfo.
        if (!"1".equals(statusFlag)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询明细失败，返回码为：%1$s,返回信息：%2$s",
                            "DetailImpl_1","ebg-aqap-banks-smbcn-dc"),respCode,respMsg));
        }
        List<Element> row = resp.getChildren("row");
        // A page with no rows ends paging and clears the token, and this page adds no details.
        if (row == null || row.size() < 1){
            //查询明细为空。设置为最后一页。
            detailResponse.setDetails(new ArrayList<>());
            setCurrentPage("");
            setLastPage(true);
            return detailResponse;
        }

        String pageFlag = JDomUtils.getChildText(resp, "pageFlag");
        // With no pageFlag this is the last page; otherwise the token is kept for the next pack
        // call, and the stale token left in place when the flag is empty is never sent because the
        // loop stops.
        if (StringUtils.isEmpty(pageFlag)) {
            setLastPage(true);
        } else {
            setCurrentPage(pageFlag);
        }
        List<DetailInfo> totalList = new ArrayList<>(1);
        for(int i=0;i<row.size();i++){
            Element element=row.get(i);
            DetailInfo detail = new DetailInfo();
            detail.setCurrency(request.getBankCurrency());
            detail.setOppAccNo(element.getChildTextTrim("opAccNo"));
            detail.setOppAccName(element.getChildTextTrim("opAccName"));
            detail.setOppBankName(element.getChildTextTrim("opBankName"));
            detail.setAccName(request.getAcnt().getAccName());
            detail.setAccNo(request.getAcnt().getAccNo());
            //转日期及时间
            String transferDate = element.getChildTextTrim("date");
            // The date must be in yyyy-MM-dd form, otherwise parsing throws, and the time is fixed
            // at midnight because only the date field is read.
            detail.setTransDate(LocalDate.parse( transferDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            detail.setTransTime(LocalDateTime.parse( transferDate +" 00:00:00", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            //处理借贷方向
            BigDecimal amount = new BigDecimal(element.getChildTextTrim("amount"));
            String dcFlag=element.getChildTextTrim("dcFlag");
            // The flag is matched case-insensitively: "D" books the amount as a debit and "C" as a
            // credit. Any other value leaves both amounts unset, and a missing flag throws on the
            // null.
            if(dcFlag.equalsIgnoreCase("D")){
                detail.setDebitAmount(amount);
                detail.setCreditAmount(new BigDecimal(0));
            }
            else if(dcFlag.equalsIgnoreCase("C")){
                detail.setDebitAmount(new BigDecimal(0));
                detail.setCreditAmount(amount);
            }
            detail.setExplanation(element.getChildTextTrim("remarks"));
            detail.setBankDetailNo(element.getChildTextTrim("corpSerial"));
            // The entire row element is turned into structured JSON and stored on the detail as
            // its JSON map.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);

            // The balance is required; a missing value throws.
            detail.setBalance(new BigDecimal(element.getChildTextTrim("balance")));
            detail.setJsonMap(jsonStr);
            totalList.add(detail);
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
        return "h2h.001.003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询",
                "DetailImpl_3","ebg-aqap-banks-smbcn-dc");
    }
    @Override
    public EBBankDetailResponse process(BankDetailRequest request) {
        try {
            // Any failure, including the service exceptions thrown in parse, is wrapped again with
            // its message and the original cause.
            return super.process(request);
        }catch(Exception e){
            String errorMsg = String.format(
                    ResManager.loadKDString("查询明细出现异常:%s。",
                            "DetailImpl_4","ebg-aqap-banks-smbcn-dc"),e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }

    /**
     * 设置通讯路径及请求头
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        // The same endpoint and GBK content-type header are used by the payment service.
        String uri=  "/corpfe/H2HService/SC_I";
        factory.setUri(uri);
        factory.setHttpHeader("content-type","text/xml; charset=GBK");
        super.configFactory(factory);
    }
}

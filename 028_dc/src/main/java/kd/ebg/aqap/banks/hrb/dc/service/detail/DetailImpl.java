/*
 * Fetches an account's transaction details from the bank page by page, for both current and
 * historical queries. detail starts the inherited current-page counter at "1" and calls the
 * inherited doBiz once per page, adding one to the counter after each call. pack reads that
 * counter to ask for the page, builds an XML request behind a pipe-separated header, then
 * compresses and encodes it. parse checks the reply's status code and account number, turns each
 * record into a DetailInfo with a debit or credit amount, and sets the inherited last-page flag
 * that ends detail's loop.
 */
package kd.ebg.aqap.banks.hrb.dc.service.detail;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.banks.hrb.dc.util.StatusEnum;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);


    /**
     * Sent as turnPageShowNum, and compared in parse with the returned turnPageTotalNum to spot
     * the last page.
     */
    private static final int PAGE_SIZE = 50;//每页记录数

    /**
     * Status code that starts a successful reply, before the first "|".
     */
    private static final String COMMON_SUCCESS = "0000000";

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // Gathers the records of every page into one response.
        List<DetailInfo> detailInfos = new ArrayList<>(16);
        setCurrentPage("1");
        boolean isLastPage = false;
        setLastPage(isLastPage);
        // The loop ends when parse has set the last-page flag, or when a page comes back with an
        // empty list. A null response or null list adds nothing but still moves on to the next
        // page.
        while (!isLastPage) {
            EBBankDetailResponse detailResponse = doBiz(request);
            if (Objects.nonNull(detailResponse) && Objects.nonNull(detailResponse.getDetails())) {
                //本页没有数据时结束查询
                if (detailResponse.getDetails().size() == 0) {
                    break;
                }
                detailInfos.addAll(detailResponse.getDetails());
            }
            // Moves the counter up one, for example "1" to "2", so the next pack asks for the next
            // page.
            setCurrentPage(String.valueOf(Integer.parseInt(this.getCurrentPage()) + 1));
            // Read after each call, so a setLastPage(true) made by parse during that page's doBiz
            // stops the loop.
            isLastPage = this.isLastPage();
        }
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // History runs the same paged query, using the request's start and end dates.
        return detail(request);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/corplink/httpAccess");
        // The charset here is the same one pack and parse use to write and read the XML.
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        BankAcnt acnt = bankDetailRequest.getAcnt();

        Optional.of(acnt).orElseThrow(EBServiceException::new);
        Optional.of(acnt.getAccNo()).orElseThrow(EBServiceException::new);



        // The customer number goes both into the XML body and into the plain-text header built
        // below.
        String custNo = RequestContextUtils.getBankParameterValue("CUST_NO");

        //报文头
        Element BankData = new Element("BankData");
        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", StatusEnum.DETAIL_INFO.getCode());
        // The current time in milliseconds is used as the request serial number.
        JDomUtils.addChild(opReq, "serialNo", String.valueOf(new Date().getTime()));
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));
        //报文体
        Element reqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, reqParam);
        JDomUtils.addChild(reqParam, "cstNo", custNo);
        JDomUtils.addChild(reqParam, "accountNo", acnt.getAccNo());
        LocalDate startDate = bankDetailRequest.getStartDate();
        LocalDate endDate = bankDetailRequest.getEndDate();
        JDomUtils.addChild(reqParam, "beginDate", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(reqParam, "endDate", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String bankCurrency = bankDetailRequest.getBankCurrency();
        //未指定币种时默认"01"
        if (StringUtils.isBlank(bankCurrency)) {
            bankCurrency = "01";
        }
        JDomUtils.addChild(reqParam, "currencyType", bankCurrency);

        // Sends the page counter as detail keeps it, for example "2" on the second pass of the
        // loop.
        JDomUtils.addChild(reqParam, "turnPageBeginPos", this.getCurrentPage());
        JDomUtils.addChild(reqParam, "turnPageShowNum", String.valueOf(PAGE_SIZE));

        String root2String = JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        // The header fields are the business code, the customer number and "1106", split by "|",
        // with "#" marking where the XML begins.
        root2String = StatusEnum.DETAIL_INFO.getCode() + "|" + custNo + "|1106|#" + root2String;

        logger.info("交易明细查询报文原文:{}", root2String);

        // The compressed, encoded string is the request body that is returned.
        return Base64Util.compressDataAndEncode(root2String);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {

        //返回报文以错误代码开头，“0000000”代表交易成功；
        //错误代码后用“|”分隔错误信息，“#”之后是输出报文

        String[] res = response.split("\\|");
        // For a reply such as "0000000|...#<xml>", res[0] is the status code. On failure, res[1]
        // is the bank's message, which goes into the exception.
        String code = res[0];
        if (!StringUtils.equals(code, COMMON_SUCCESS)) {
            String msg = res[1];
            logger.error("查询交易失败，错误码{}，错误信息{}", code, msg);
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("查询交易明细失败，银行返回信息为%s。",
                            "DetailImpl_0", "ebg-aqap-banks-hrb-dc"), msg));
        }
        // Takes everything after the first "#" as the XML body.
        String xmlResult = response.substring(response.indexOf("#") + 1);
        Element root = JDomUtils.string2Root(xmlResult, RequestContextUtils.getCharset());
        Element opRep = JDomUtils.getChildElementNotNull(root, "opRep");
        Element opResult = JDomUtils.getChildElementNotNull(opRep, "opResult");

        String turnPageTotalNum = JDomUtils.getChildTextNotNull(opResult, "turnPageTotalNum");

        // A blank or "0" count gives an empty list. detail then stops through its empty-page
        // break, even though the last-page flag is not set.
        if (StringUtils.isBlank(turnPageTotalNum) || turnPageTotalNum.equals("0")) {
            logger.info("明细查询返回记录为空");
            return new EBBankDetailResponse(Lists.newArrayList());
        }

        //返回记录数不等于每页记录数时视为最后一页
        if (StringUtils.isNotBlank(turnPageTotalNum) && (Integer.parseInt(turnPageTotalNum) != PAGE_SIZE)) {
            setLastPage(true);
        }
        
        Element list = JDomUtils.getChildElementNotNull(opResult, "list");
        List children = list.getChildren();
        
        // The account number is read from opRep, not opResult. A mismatch rejects the whole page,
        // including records already fetched in earlier pages.
        String acNo = JDomUtils.getChildTextNotNull(opRep, "accountNo");
        if (StringUtils.equals(acNo, bankDetailRequest.getAcnt().getAccNo()) == false) {
            throw EBExceiptionUtil.serviceException(ResManager
                    .loadKDString("银行返回账号与查询账号不符。", "DetailImpl_1",
                            "ebg-aqap-banks-hrb-dc"));
        }

        List<DetailInfo> arrayList = new ArrayList<>(children.size());
        // Each child element of list is one transaction record.
        children.forEach(element -> {
            Element transElement = (Element) element;
            String dcFlag = JDomUtils.getChildTextNotNull(transElement, "DCFlag", ResManager.
                    loadKDString("借贷标记", "DetailImpl_2",
                            "ebg-aqap-banks-hrb-dc"));
            String partnerAccNo = JDomUtils.getChildTextNotNull(transElement, "partnerAccNo", ResManager.
                    loadKDString("对方账号", "DetailImpl_3",
                            "ebg-aqap-banks-hrb-dc"));
            String partnerAccName = JDomUtils.getChildTextNotNull(transElement, "partnerAccName", ResManager.
                    loadKDString("对方户名", "DetailImpl_4",
                            "ebg-aqap-banks-hrb-dc"));
            String partnerAccOpenBank = JDomUtils.getChildTextNotNull(transElement, "partnerAccOpenBank", ResManager.
                    loadKDString("对方行名", "DetailImpl_5",
                            "ebg-aqap-banks-hrb-dc"));

            String transDate = JDomUtils.getChildTextNotNull(transElement, "transferDate", ResManager.
                    loadKDString("交易日期", "DetailImpl_6",
                            "ebg-aqap-banks-hrb-dc"));//日期
            String transTime = JDomUtils.getChildTextNotNull(transElement, "transferTime", ResManager.
                    loadKDString("交易时间", "DetailImpl_7",
                            "ebg-aqap-banks-hrb-dc"));//时间
            String tranAmt = JDomUtils.getChildTextNotNull(transElement, "tranAmt", ResManager.
                    loadKDString("交易金额", "DetailImpl_8",
                            "ebg-aqap-banks-hrb-dc"));
            String balanceStr = JDomUtils.getChildTextNotNull(transElement, "balance", ResManager.
                    loadKDString("余额", "DetailImpl_9",
                            "ebg-aqap-banks-hrb-dc"));

            String transDesc = JDomUtils.getChildText(transElement, "transDesc");
            String purpose = JDomUtils.getChildText(transElement, "purpose");


            // The currency is always set to "01", whatever currency the request used.
            DetailInfo.Builder builder = DetailInfo.builder().setAccNo(acNo)
                    .setCurrency("01")
                    .setOppAccNo(partnerAccNo)
                    .setOppAccName(partnerAccName)
                    .setOppBankName(partnerAccOpenBank)
                    .setExplanation(purpose)
            ;
            // "C" fills the credit amount and "D" the debit amount, with the other side set to
            // zero. Any other flag throws, and the whole page fails.
            switch (dcFlag) {
                case "C": {
                    builder.setCreditAmount(new BigDecimal(tranAmt));
                    builder.setDebitAmount(BigDecimal.ZERO);
                    break;
                }
                case "D": {
                    builder.setCreditAmount(BigDecimal.ZERO);
                    builder.setDebitAmount(new BigDecimal(tranAmt));
                    break;
                }
                default: {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回了未知的借贷标志。",
                            "DetailImpl_10", "ebg-aqap-banks-hrb-dc"), dcFlag));
                }
            }
            // The balance is set only when the bank sends a value that is not blank.
            if (StringUtils.isNotBlank(balanceStr)) {
                builder.setBalance(new BigDecimal(balanceStr));
            }
            // The date must be in yyyy-MM-dd and the time in HH:mm:ss. They are joined with a
            // space for the timestamp, and any other format throws DateTimeParseException.
            builder.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            builder.setTransTime(LocalDateTime.parse(transDate + " " + transTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            // The raw record element is turned into a JSON string through MatchRule and stored on
            // the detail.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(transElement);
            builder.setJsonMap(jsonStr);
            // 以 erpFlowNo 作为银行明细号
            builder.setBankDetailNo(JDomUtils.getChildText(transElement, "erpFlowNo"));
            arrayList.add(builder.build());
        });
        return new EBBankDetailResponse(arrayList);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Business code reported by this implementation; pack uses StatusEnum.DETAIL_INFO for the
        // bsnCode actually sent.
        return "CBE002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细", "DetailImpl_11",
                "ebg-aqap-banks-hrb-dc");
    }
}

/*
 * Fetches an account's transactions for a date range through the ICBC API client, following the
 * bank's paging marker until it comes back empty. detail builds one QHISD request. On each pass it
 * sends the request, checks success, hands the reply to addDetailInfo, and puts the reply's
 * nextTag into the request's biz content for the next pass. addDetailInfo turns each returned
 * record into a DetailInfo: it converts the amounts, joins the record date with parseTime's
 * normalized clock string, and derives a receipt number. hisDetail calls detail, so current and
 * historical queries take the same path.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.detail;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.request.MybankEnterpriseTradeQhisdRequestV1;
import com.icbc.api.request.MybankEnterpriseTradeQhisdRequestV1.MybankEnterpriseTradeQhisdRequestBizV1;
import com.icbc.api.response.MybankEnterpriseTradeQhisdResponseV1;
import com.icbc.api.response.MybankEnterpriseTradeQhisdResponseV1.MybankEnterpriseTradeQhisdResponseRdV1;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.Constants;
import kd.ebg.aqap.banks.icbcasia.dc.utils.RequestUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String s) {
        return null;
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest req) {
        EBContext ebContext = EBContext.getContext();
        String accNo = req.getAcnt().getAccNo();
        // RequestUtil builds the client from the account number on each call.
        com.icbc.api.DefaultIcbcClient client = RequestUtil.createClient(accNo);
        EBBankDetailResponse ebBankDetailResponse = new EBBankDetailResponse();

        try {
            /** 1.创建参数模型 */
            String nextTag = "true";
            // nextTag starts as "true" only so the loop runs at least once. The first request
            // carries no nextTag, and each later request carries whatever the previous reply
            // returned.
            MybankEnterpriseTradeQhisdRequestV1 request = new MybankEnterpriseTradeQhisdRequestV1();
            MybankEnterpriseTradeQhisdRequestBizV1 bizContent = new MybankEnterpriseTradeQhisdRequestBizV1();
            /** 2.设置基本参数 */
            // 交易码
            bizContent.setTransCode("QHISD");
            // 查询账号
            bizContent.setAccountNo(accNo);
            // 交易开始日期
            bizContent.setBeginDate(req.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // 交易结束日期
            bizContent.setEndDate(req.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // 币种
            bizContent.setCurrency(req.getAcnt().getCurrency());
            // 银行种类
            bizContent.setBankType("102");
            // 服务请求方自定义的业务流水号
            bizContent.setfSeqno(RequestContextUtils.getRequestContext().getBankRequestSeq());
            // 客户端请求日期
            LocalDateTime transDate = LocalDateTime.now();
            bizContent.setTranDate(transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // 发起明细查询的时间
            bizContent.setTranTime(transDate.format(DateTimeFormatter.ofPattern("HHmmssSSS")));
            /** 6.设置测试或生产环境地址URL */
            String baseUrl = RequestContextUtils.getBankParameterValue("ip");
            // As in the balance query, the "ip" parameter must end with a slash because the path
            // is appended directly.
            request.setServiceUrl(baseUrl + "api/mybank/enterprise/trade/qhisd/V1");
            /** 7.设置请求参数 */
            request.setBizContent(bizContent);
            List<DetailInfo> list = new ArrayList<>();
            JSONObject requestJson = (JSONObject) JSONObject.toJSON(request);
            // The loop ends when a reply's nextTag is empty. Records from all pages collect in
            // list, and an error on any page discards the pages already read, because the
            // exception leaves the method.
            while (!StringUtils.isEmpty(nextTag)) {
                logger.info("明细查询银行请求参数:" + requestJson);
                /** 8.发送请求 */
                MybankEnterpriseTradeQhisdResponseV1 response = new MybankEnterpriseTradeQhisdResponseV1();
                // Under a unit test one record is built here with an empty nextTag, so the loop
                // ends after a single pass. The record carries debit 1000, credit 1000 and balance
                // 2000, which parsing divides by 100.
                if (ebContext.isUnitTest()) {
                    response.setReturnCode(0);
                    response.setNextTag("");
                    response.setAccountNo("122");
                    response.setAccountName("er");
                    ArrayList<MybankEnterpriseTradeQhisdResponseRdV1> rdList = new ArrayList<>();
                    MybankEnterpriseTradeQhisdResponseRdV1 rdV1 = new MybankEnterpriseTradeQhisdResponseRdV1();
                    rdV1.setThCurrency("1");
                    rdV1.setRecipAccountNo("233");
                    rdV1.setRecipName("sz");
                    rdV1.setRecipBkName("icbc");
                    rdV1.setDate("20220309");
                    rdV1.setTradeTime("00:00:00");
                    rdV1.setSummary("1");
                    rdV1.setDebitAmount(1000L);
                    rdV1.setCreditAmount(1000L);
                    rdV1.setBalance(2000L);
                    rdList.add(rdV1);
                    response.setRd(rdList);
                } else {
                    response = client.execute(request);
                }
                /** 9.输出报文详细信息 */
                JSONObject responseJson = (JSONObject) JSONObject.toJSON(response);
                logger.info("明细查询银行响应数据:" + responseJson);

                // The service exception thrown here is caught below and wrapped again with the
                // cause text appended.
                if (!response.isSuccess()) {
                    throw EBExceiptionUtil
                        .serviceException(String.format(
                            ResManager.loadKDString(
                                "查询失败 网关返回码描述：%1$s，业务返回码：%2$s，业务返回码描述：%3$s。", "DetailImpl_5",
                                "ebg-aqap-banks-icbcasia-dc", new Object[] {}),
                            response.getReturnMsg(), response.getReturnCode(), response.getReturnMsg()));
                }
                // 解析银行报文并封装到eb标准响应模型中
                addDetailInfo(list, response);
                nextTag = response.getNextTag();
                // The biz content read back from the request gets the reply's nextTag, and that
                // value is what the next pass sends.
                bizContent = (MybankEnterpriseTradeQhisdRequestBizV1) request.getBizContent();
                bizContent.setNextTag(nextTag);
                logger.info("nextTag:" + nextTag);

            }
            logger.info("明细查询返回的数据条数:" + list.size() + "条");
            ebBankDetailResponse.setDetails(list);
            return ebBankDetailResponse;
        } catch (Exception e) {
            String causeMsg = Objects.nonNull(e.getCause()) ? "||" + e.getCause().toString() : "";
            throw EBExceiptionUtil.serviceException(String.format(
                ResManager.loadKDString("查询失败 %s。", "DetailImpl_3", "ebg-aqap-banks-icbcasia-dc", new Object[] {}),
                e.getMessage() + causeMsg));
        }
    }

    private void addDetailInfo(List<DetailInfo> list, MybankEnterpriseTradeQhisdResponseV1 response) {
        logger.info("-------------解析返回结果并添加到详情集合中 start-------------");

        // The cast requires getRd to return an ArrayList. A null or empty record list adds
        // nothing, and the loop in detail still follows nextTag.
        ArrayList<MybankEnterpriseTradeQhisdResponseRdV1> responseRds = (ArrayList<MybankEnterpriseTradeQhisdResponseRdV1>) response.getRd();
        if (responseRds == null || responseRds.size() == 0) {
            return;
        }
        // countMap is created on each call, so duplicate numbering only covers records within one
        // page.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);

        for (MybankEnterpriseTradeQhisdResponseRdV1 rd : responseRds) {
            DetailInfo info = new DetailInfo();
            info.setAccNo(response.getAccountNo());
            info.setAccName(response.getAccountName());
            // The bank's currency code is looked up in Constants.CURRENCYMAP, and a code missing
            // from the map leaves the currency null.
            info.setCurrency(Constants.CURRENCYMAP.get(rd.getThCurrency()));
            info.setOppAccNo(rd.getRecipAccountNo());
            info.setOppAccName(rd.getRecipName());
            info.setOppBankName(rd.getRecipBkName());
            // When testServerDate is set, it replaces the record date for the transaction date
            // only; the transaction time below still uses the record's own date.
            String testDate = RequestContextUtils.getBankParameterValue("testServerDate");
            if (StringUtils.isEmpty(testDate)) {
                testDate = rd.getDate();
            }
            info.setTransDate(LocalDate.parse(testDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            // The yyyyMMdd record date and the HH:mm:ss string are concatenated without a
            // separator to fit the pattern, for example the record date followed by "09:30:00".
            info.setTransTime(LocalDateTime.parse(rd.getDate() + parseTime(rd.getTradeTime()),
                DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss")));
            info.setExplanation(rd.getSummary());
            Long payamt = rd.getDebitAmount();
            Long rcvamt = rd.getCreditAmount();
            // 将金额从分转换为元
            if (payamt != null) {
                info.setDebitAmount(BigDecimalHelper.div(new BigDecimal(payamt), new BigDecimal("100.00")));
                info.setCreditAmount(BigDecimalHelper.ZERO);
            }
            // Traced cases: debit 500 and credit 0 give debit 5.00 and credit 0; debit 0 and
            // credit 800 give credit 8.00 and debit 0; when both are non-zero the credit branch
            // runs last, so credit is kept and debit becomes 0; when both are null neither amount
            // is set.
            if (rcvamt != null && (payamt == null || rcvamt.longValue() != 0L)) {
                info.setCreditAmount(BigDecimalHelper.div(new BigDecimal(rcvamt), new BigDecimal("100.00")));
                info.setDebitAmount(BigDecimalHelper.ZERO);
            }
            // 余额换算
            info.setBalance(rd.getBalance() == null ? BigDecimalHelper.ZERO
                : BigDecimalHelper.div(new BigDecimal(rd.getBalance()), new BigDecimal("100.00")));
            // 唯一流水号
            JSONObject jsonObject = new JSONObject();
            // This JSON of date, unique sequence and raw amounts is stored on the record and also
            // given to MatchRule, so records equal in all four fields get the same base receipt
            // number.
            jsonObject.put("date", rd.getDate());
            jsonObject.put("only_sequence", rd.getOnlySequence());
            jsonObject.put("debit_amount", rd.getDebitAmount());
            jsonObject.put("credit_amount", rd.getCreditAmount());
            info.setJsonMap(jsonObject.toJSONString());
            info.setBankDetailNo(rd.getOnlySequence());

            // 生成唯一的流水号
            String dateStr = LocalDateUtil.formatDate(info.getTransDate());
            String receiptNo = MatchRule.getInstance().getReceiptNo(response.getAccountNo(), dateStr,
                jsonObject.toJSONString());
            // A repeated base number gets a four-digit suffix: the first record keeps the bare
            // number, the second becomes base-0001 and the third base-0002.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo += "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            info.setReceiptNo(receiptNo);
            list.add(info);
        }
        logger.info("-------------解析返回结果并添加到详情集合中 End-------------");

    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return detail(request);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The business code matches the transaction code set in the request.
        return "QHISD";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询明细", "DetailImpl_4", "ebg-aqap-banks-icbcasia-dc", new Object[] {});
    }

    /**
     * Reads digits in pairs and ignores any other character, taking at most three pairs; an hour
     * above 23, or a minute or second above 59, becomes 00. Missing parts are padded, so 9:5 gives
     * 00:00:00 and 0930 gives 09:30:00.
     */
    private String parseTime(String time) {
        StringBuilder tmp = new StringBuilder();
        List<String> res = new ArrayList<>(3);
        for (int i = 0; i < time.length(); i++) {
            // Digits after the third complete pair are ignored; for example "1230450" gives
            // 12:30:45.
            if (res.size() == 3) {
                break;
            }
            char c = time.charAt(i);
            if (Character.isDigit(c)) {

                tmp.append(c);
                // A pair is complete only when the buffer length is even, so a trailing single
                // digit is dropped; for example "12305" gives 12:30:00.
                if (tmp.length() % 2 != 0) {
                    continue;
                }

                int cur = Integer.parseInt(tmp.toString());
                // The first pair is checked against 23 and every later pair against 59; for
                // example "253061" gives 00:30:00.
                if (cur > (res.isEmpty() ? 23 : 59)) {
                    res.add("00");
                } else {
                    res.add(tmp.toString());
                }
                tmp = new StringBuilder();

            }
        }

        if (res.size() == 3) {
            return String.join(":", res);
        }
        if (res.size() == 2) {
            res.add("00");
            return String.join(":", res);
        }
        if (res.size() == 1) {
            return res.get(0) + ":" + "00:00";
        }

        // Reached when no complete pair was read, for example with an empty string or a single
        // digit.
        return "00:00:00";

    }
}

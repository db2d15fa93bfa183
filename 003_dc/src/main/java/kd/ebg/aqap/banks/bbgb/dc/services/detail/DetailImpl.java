/*
 * Fetches one account's transaction history page by page and maps each bank record to a
 * DetailInfo. pack and parse share the inherited page counter. pack sends the counter's current
 * value through Packer.packDetail. parse then advances the counter by 100 and sets the last-page
 * flag by comparing it with turnPageTotalNum, so each pack must be followed by its own parse.
 * Replies pass an outer sys_code check, are decrypted, and pass an inner ec check before any
 * records are read. Receipt numbers come from MatchRule and are made unique within a page by
 * suffixing repeats.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // 设置URL
        factory.setUri("/ebank-customer/accountDetailQuery/accountTranHistQuery.do");
        // 设置HTTP头参数
        factory.setHttpHeader("Content-Type", "application/json");
    }

    /**
     * 拼接调用明细请求报文所需要的以下数据
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        /**
         * 为请求报文拼接上明细接口所需要的一些数据项
         */
        String currentPage = getCurrentPage();

        /**
         * 得到明细请求的报文信息,计算报文验签的指令,加密报文的指令,并返回验签指令和加密报文
         */
        String packToJsonStr = Packer.packDetail(bankDetailRequest, currentPage).toJSONString();
        // Both values are taken over the same plaintext JSON, which already contains the page
        // value read above.
        String signData = SecurityUtil.getInstance().getSign(packToJsonStr);
        String ciphertext = SecurityUtil.getInstance().getEncry(packToJsonStr);

        //参数从BBGBMetaDataImpl类里面往下传递
        JSONObject result = new JSONObject();
        result.put("signData", signData);
        result.put("ciphertext", ciphertext);
        result.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));
        return result.toJSONString();
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String string) {
        BankAcnt bankAcnt = bankDetailRequest.getAcnt();
        String currentPage = getCurrentPage();
        //分页查询，银行每页返回100条
        int p = 100;
        int c = Integer.parseInt(currentPage);
        c = c + p;
        currentPage = String.valueOf(c);
        setCurrentPage(currentPage);

        //从string解析出状态码、错误描述和返回数据
        JSONObject responseJson = JSONObject.parseObject(string);
        String httpCode = responseJson.getString("sys_code");
        String httpMessage = responseJson.getString("sys_msg");
        //0：请求成功
        if (!"0".equalsIgnoreCase(httpCode)) {
            // Outer status: a sys_code other than "0" aborts before decryption.
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询明细异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "DetailImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]),
                    httpCode, httpMessage));
        }

        String ciphertextRes = responseJson.getString("data");
        String retData = SecurityUtil.getInstance().getDecry(ciphertextRes);

        String retDataJson = retData;
        JSONObject retDataJsonObj = JSONObject.parseObject(retDataJson);
        //业务状态码和错误描述
        String statusCode = retDataJsonObj.getString("ec");
        String statusMsg = retDataJsonObj.getString("em");

        if (!"0".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("查询明细异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "DetailImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]),
                    statusCode, statusMsg));
        }

        JSONObject details = retDataJsonObj.getJSONObject("data");
        String turnPageTotalNum = details.getString("turnPageTotalNum");
        // This test uses the advanced counter. With turnPageTotalNum at 250, a counter advanced to
        // 200 leaves paging open; the next call advances it to 300 and marks the last page.
        if (c >= Integer.parseInt(turnPageTotalNum)) {
            setLastPage(true);
        } else {
            setLastPage(false);
        }
        JSONArray detailArray = details.getJSONArray("iTranHistInfoCopy");
        List<DetailInfo> detailList = new ArrayList<>(16);
        // Counts how often each base receipt number has appeared. The map is rebuilt on every
        // parse, so repeats are told apart only within one page.
        Map<String, Integer> certificateMap = Maps.newHashMapWithExpectedSize(16);

        for (int i = 0; i < detailArray.size(); i++) {

            JSONObject detail = detailArray.getJSONObject(i);
            String tranDate = detail.getString("tranDate"); //交易日期,账务日期

            String currency = detail.getString("currencyType"); //币种
            String tag = detail.getString("loanFlag"); //借贷标识 C=贷 D=借
            String tranamt = detail.getString("tranAmt"); //交易金额
            String balance = detail.getString("actualBalAmt"); //实时余额

            String oppAcntNo = detail.getString("othBankName");
            String oppAcntName = detail.getString("othBankCode");
            String oppAcntBankNo = detail.getString("othBaseAcctNo");
            String oppAcntBankName = detail.getString("othAcctDesc");
            String useCN = detail.getString("narrative");
            String useEN = detail.getString("tranNote");
            String transTime = detail.getString("tranTimestamp"); //交易发生时间

            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(bankAcnt.getAccNo());
            detailInfo.setAccName(bankAcnt.getAccName());
            detailInfo.setBankName(bankAcnt.getBankName());
            // tranDate must match yyyyMMdd and tranTimestamp must match yyyyMMddHHmmss; any other
            // shape throws and fails the whole page.
            detailInfo.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detailInfo.setTransTime(LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

            detailInfo.setCurrency(currency);
            detailInfo.setBalance(new BigDecimal(balance));
            //借贷标识
            if ("C".equalsIgnoreCase(tag)) {
                detailInfo.setCreditAmount((new BigDecimal(tranamt)));
                detailInfo.setDebitAmount((BigDecimal.ZERO));
            } else if ("D".equalsIgnoreCase(tag)) {
                detailInfo.setDebitAmount((new BigDecimal(tranamt)));
                detailInfo.setCreditAmount((BigDecimal.ZERO));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "银行返回未知的借贷标识:%1$s。", "DetailImpl_2", "ebg-aqap-banks-bbgb-dc", new Object[0]),
                        tag));
            }

            // 备注中以【_KD_】为标识符记录原明细请求流水号ID
            if (!StringUtils.isEmpty(useEN) && useEN.contains("_KD_")) {
                detailInfo.setPayBankDetailSeqID(BizNoUtil.getId(useEN));
            }

            // The counterparty account, name and bank come from othBaseAcctNo, othAcctDesc and
            // othBankName respectively.
            detailInfo.setOppAccNo(oppAcntBankNo);
            detailInfo.setOppAccName(oppAcntBankName);
            detailInfo.setOppBankName(oppAcntNo);

            detailInfo.setExplanation(useEN);
            // The full raw record is kept as JSON alongside the mapped fields.
            detailInfo.setJsonMap(detail.toJSONString());
            //票据号/流水号
            String notNullDate = LocalDateUtil.formatDate(detailInfo.getTransDate());
            // The base number is derived from the account number, the formatted transaction date
            // and the raw record.
            String baseReceiptNo = MatchRule.getInstance().getReceiptNo(bankDetailRequest.getAcnt().getAccNo(), notNullDate, detail.toJSONString());
            String realReceiptNo = baseReceiptNo;

            // The first occurrence keeps the base number and stores 0. Each repeat increments the
            // count and appends it zero-padded to four digits, so the second and third "R" become
            // "R-0001" and "R-0002".
            if (certificateMap.containsKey(baseReceiptNo)) {
                int count = certificateMap.get(baseReceiptNo) + 1;
                certificateMap.put(baseReceiptNo, count);

                realReceiptNo = baseReceiptNo + "-" + String.format("%04d", count);
            } else {
                certificateMap.put(baseReceiptNo, 0);
            }

            detailInfo.setReceiptNo(realReceiptNo);

            detailList.add(detailInfo);
        }
        return new EBBankDetailResponse(detailList);
    }

    @Override
    public boolean isSupportPage() {
        // Reports this query as paged; pack and parse keep the page state between calls.
        return true;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}

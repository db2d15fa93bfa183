/*
 * Fetches transaction details of one account for a date range, and current and historical queries
 * take the same path. A query call returns a result code, a record count and a file id. After a
 * wait that grows with the count, the file is downloaded, saved under the working directory and
 * read line by line. Each line of quoted, comma-separated fields becomes one DetailInfo. A map
 * kept for one response makes the receipt numbers unique within it.
 */
package kd.ebg.aqap.banks.zsb.opa.services.detail;

import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Both detail and hisDetail delegate to processDetail, so they send the same request.
     */
    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return processDetail(request);
    }

    private EBBankDetailResponse processDetail(BankDetailRequest request) {
        SdkInit.init();
        Map<String, Object> body = new HashMap<>(4);
        // Both dates go out as eight-digit yyyyMMdd strings.
        body.put("startDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        body.put("accNo", request.getAcnt().getAccNo());
        // The service name matches the one getBizCode returns.
        String rsp = SdkInit.send("yqwfw_qryAccountingDetails", Sequence.genSequence(), body);
        return this.parse(request, rsp);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return processDetail(request);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        JSONObject root = JSONObject.parseObject(rspStr);
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");
        //10011 返回空明细
        if ("10011".equalsIgnoreCase(statusCode)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        if (!"000000".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(statusCode, statusDesc));
        }
        List<DetailInfo> list = new ArrayList<>(10);
        JSONObject jsonBody = root.getJSONObject("body");
        //账务明细文件标识
        String fileId = jsonBody.getString("detailFileName");
        //总笔数
        int totalNum = jsonBody.getIntValue("totalNum");
        // A zero count returns before the file id is checked; getIntValue gives 0 when totalNum is
        // absent.
        if (totalNum == 0) {
            return new EBBankDetailResponse(list);
        }
        if (StringUtils.isEmpty(fileId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的账务明细文件标识为空。", "DetailImpl_3", "ebg-aqap-banks-zsb-opa", new Object[0]));
        }
        InputStreamReader in = null;
        BufferedReader bufr = null;
        // Counts how often each receipt number has already occurred in this one file.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        try {
            //按总笔数等待一段时间后再下载
            Thread.sleep(getWaiting4DataTime(totalNum));
            //下载账务明细文件
            DownloadFileIn downFile = new DownloadFileIn();
            downFile.setTraceno(Sequence.genSequence());
            downFile.setFileid(fileId);
            // The tenant key selects the SDK service instance used for the download.
            DownloadFileOut downOut = ServiceBean.getService(SdkInit.getTenantKey()).downloadFile(downFile);
            logger.info("文件内容："+ new String(downOut.getBody(), "UTF-8"));
            String storageRootPath = System.getProperty("user.dir");
            // Files land in <user.dir>/zsb_opa/<customID>/<new sequence>, so each query writes a
            // new file rather than overwriting an earlier one.
            String savePath = storageRootPath + File.separator + "zsb_opa" + File.separator + EBContext.getContext().getCustomID();
            File filePath = FileCommonUtils.getFileByPath(savePath);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            String name = filePath + File.separator + Sequence.genSequence();
            File file = FileCommonUtils.getFileByPath(name);
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                logger.info("保存文件：{}", newFile);
            }
            // FileOutputStream has no buffer, so the bytes are in the file before the reader below
            // opens it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(downOut.getBody(), 0, downOut.getBody().length);
                BankAcnt acnt = bankDetailRequest.getAcnt();

                in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                bufr = new BufferedReader(in);
                String line;
                while ((line = bufr.readLine()) != null) {
                    // Splitting on a quote followed by a comma leaves each piece with only its
                    // opening quote, or a closing one for the last field. For example,
                    // "A","100.00" becomes "A and "100.00", and replaceAll strips the rest. Data
                    // lines need at least 19 pieces because index 18 is read.
                    String[] strs = line.split("\",");
                    if (strs.length <= 10) {
                        //比如：Result,"000000"，不是账务明细的数据
                        continue;
                    }
                    DetailInfo info = new DetailInfo();

                    //目前是单个账号查询，账户信息取请求中的账户
                    info.setAccNo(acnt.getAccNo());
                    info.setAccName(acnt.getAccName());
                    info.setBankName(acnt.getBankName());

                    // Field positions used: 2 balance, 3 opposite account, 4 opposite name, 6
                    // opposite bank, 7 debit/credit flag, 8 currency, 9 amount, 10 serial number,
                    // 11 date, 12 time, 13 purpose, 14 postscript, 15 memo, 18 abstract.
                    info.setCurrency(strs[8].replaceAll("\"", ""));
                    //账户余额
                    info.setBalance(new BigDecimal(strs[2].replaceAll("\"", "")));
                    //对方账号
                    info.setOppAccNo(strs[3].replaceAll("\"", ""));
                    //对方户名
                    info.setOppAccName(strs[4].replaceAll("\"", ""));
                    //对方行名
                    info.setOppBankName(strs[6].replaceAll("\"", ""));
                    //借贷标识
                    String flag = strs[7].replaceAll("\"", "");
                    // A non-numeric amount throws here, and the outer handler wraps it as a detail
                    // query failure.
                    BigDecimal amt = new BigDecimal(strs[9].replaceAll("\"", ""));
                    //1表示借
                    if ("1".equals(flag)) {
                        info.setDebitAmount(amt);
                        info.setCreditAmount(BigDecimal.ZERO);
                    } else {
                        info.setDebitAmount(BigDecimal.ZERO);
                        info.setCreditAmount(amt);
                    }

                    String date = strs[11].replaceAll("\"", "");
                    String time = strs[12].replaceAll("\"", "");
                    // The empty-value exception is thrown inside this try, so the catch below
                    // rewraps it with the format-error message. A valid pair joins the yyyyMMdd
                    // date with the HHmmss time into 14 digits.
                    try {
                        if (StringUtils.isEmpty(date) || StringUtils.isEmpty(time)) {
                            throw EBExceiptionUtil.serviceException(
                                    ResManager.loadKDString("明细查询失败,原因：银行返回的交易时间为空.", "DetailImpl_4", "ebg-aqap-banks-zsb-opa", new Object[0]));
                        }
                        info.setTransDate(LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                        info.setTransTime(LocalDateTime.parse(date + time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                    } catch (Exception e) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败，原因：交易时间格式化异常.%1$s。", "DetailImpl_8", "ebg-aqap-banks-zsb-opa", new Object[0]), e.getMessage()), e);
                    }
                    //转账目的
                    String purpose = strs[13].replaceAll("\"", "");
                    //附言
                    String explanation = strs[14].replaceAll("\"", "");
                    //备注
                    String memo = strs[15].replaceAll("\"", "");
                    //摘要
                    String abstractMsg = strs[18].replaceAll("\"", "");
                    // These key fields form the JSON that is stored on the record and passed to
                    // receipt-number generation, so changing them changes the generated receipt
                    // numbers.
                    JSONObject jsonObject = new JSONObject();
                    //银行流水号
                    String serialNo = strs[10].replaceAll("\"", "");
                    jsonObject.put("transDate", date);
                    jsonObject.put("serialNo", serialNo);
                    jsonObject.put("cdFlag", strs[7].replaceAll("\"", ""));
                    jsonObject.put("amount", strs[9].replaceAll("\"", ""));
                    jsonObject.put("purpose", purpose);
                    jsonObject.put("postScript", explanation);
                    jsonObject.put("memo", memo);
                    jsonObject.put("abstract", abstractMsg);
                    //key字段
                    String jsonStr = jsonObject.toJSONString();
                    info.setJsonMap(jsonStr);
                    //银行流水
                    info.setBankDetailNo(serialNo);
                    String transDateStr = LocalDateUtil.formatDate(info.getTransDate());
                    //生成回单编号，重复时追加序号
                    String receiptNo = MatchRule.getInstance().getReceiptNo(bankDetailRequest.getAcnt().getAccNo(), transDateStr, jsonStr);
                    // The first occurrence stores 0 and keeps the base number. The second raises
                    // the count to 1 and becomes base-0001, and the third becomes base-0002.
                    if (countMap.containsKey(receiptNo)) {
                        int count = countMap.get(receiptNo) + 1;
                        countMap.put(receiptNo, count);
                        receiptNo = receiptNo + "-" + String.format("%04d", count);
                    } else {
                        countMap.put(receiptNo, 0);
                    }
                    info.setReceiptNo(receiptNo);
                    //如果附言字段包含_KD_则从中取出付款流水id，并去掉附言字段的_KD_内容
                    if (StringUtils.isNotEmpty(explanation) && explanation.indexOf("_KD_") != -1) {
                        String id = BizNoUtil.getId(explanation);
                        String msg = BizNoUtil.getMsg(explanation);

                        info.setPayBankDetailSeqID(id);
                        info.setExplanation(msg);
                    } else {
                        info.setExplanation(explanation);
                    }
                    list.add(info);
                }

            }
        } catch (Throwable e) {
            logger.error("查询交易明细异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("浙商查询交易明细异常。", "DetailImpl_6", "ebg-aqap-banks-zsb-opa", new Object[0]), e);
        } finally {
            // Closing the BufferedReader also closes the wrapped reader, so the second close has
            // no further effect; close errors are ignored.
            try {
                if (bufr != null) {
                    bufr.close();
                }
            } catch (IOException ex) {

            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

            }
        }
        return new EBBankDetailResponse(list);
    }

    /**
     * The wait comes from the bank parameter waiting4Data, but 1500 or more records force 5 × 60 ×
     * 1000 = 300000 ms. A missing or non-numeric value falls back to 500 ms. For example, a
     * parameter of "2000" with 100 records gives 2000 ms.
     */
    private static long getWaiting4DataTime(int totalNums) {
        //返回数据等待时间，获取不到，默认500ms
        String value = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.waiting4Data);
        if (totalNums >= 1500) {
            value = String.valueOf(5 * 60 * 1000);
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 500L;
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * Returns the same service name that processDetail sends.
     */
    @Override
    public String getBizCode() {
        return "yqwfw_qryAccountingDetails";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}

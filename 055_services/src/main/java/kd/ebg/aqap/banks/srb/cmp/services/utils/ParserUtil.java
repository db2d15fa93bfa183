/*
 * Helps the salary-payment query turn the bank's detail rows into payment states.
 * processingBankItemDataHandler reads a shared map from the EBContext result. It keeps only rows
 * whose key, built from account, name and amount by getBankDataKey, is in the map's "HashSetKeys"
 * set. For each kept row it adds a new PaymentInfo, given a state by handlePayStatus, to a list
 * under that key in "bankDateMap", then writes the map back to the context. preBatchSameItemCheck
 * reloads the whole batch from storage before matching.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ParserUtil {
    public static List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
        // Replaces the request's payments with every stored payment that has the first payment's
        // bank batch sequence id, so the check covers the full batch even when the request held
        // only part of it.
        List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(request.getPaymentInfos().get(0).getBankBatchSeqID());
        request.setPaymentInfos(paymentInfos);
        PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
        return paymentInfos;
    }

    /**
     * 处理查询返回的银行明细数据
     * @param rs 银行返回的明细数据
     */
    public static void processingBankItemDataHandler(String[][] rs) {

        EBContext context = EBContext.getContext();
        // Expects the context result to be a Map holding a "HashSetKeys" set and, optionally, an
        // existing "bankDateMap"; with no map the method changes nothing.
        Map batchQueryPayTempData = (Map)context.getResult();
        if (batchQueryPayTempData != null) {

            Set<String> HashSetKeys = (Set)batchQueryPayTempData.get("HashSetKeys");

            if (HashSetKeys.size() > 0) {
                //获取返回报文银行侧明细数据
                Map<String, List<PaymentInfo>> bankDataMap = (Map)batchQueryPayTempData.get("bankDateMap");
                if (bankDataMap==null) {
                    bankDataMap = new HashMap<String, List<PaymentInfo>>(16);
                }

                // Column positions are fixed: 1 account, 3 name, 5 amount, 9 status and 10 error
                // text, so a matching row needs at least 11 columns.
                for(int i = 0; i < rs.length; i++) {
                    //收款人账号
                    String ACNO=rs[i][1];
                    //收款人姓名
                    String ACNAME=rs[i][3];
                    //金额
                    String AMT=rs[i][5];

                    if(StringUtils.isEmpty(AMT)) {
                        continue;
                    }
                    // Scaling to two places makes "100" and "100.0" both give "100.00", so the key
                    // matches a key built from a two-decimal amount; an amount with more than two
                    // non-zero decimals makes setScale throw ArithmeticException.
                    BigDecimal amount = new BigDecimal(AMT).setScale(2);

                    //获取关键字
                    String bankDataKey=getBankDataKey(ACNO, ACNAME,amount.toPlainString());
                    if(HashSetKeys.contains(bankDataKey)) {
                        //交易状态
                        String STAT=rs[i][9];
                        //错误信息
                        String ERR_MSG=rs[i][10];

                        PaymentInfo tempInfo = new PaymentInfo();
                        tempInfo.setToGiveUp(false);
                        handlePayStatus(tempInfo, STAT, ERR_MSG);
                        // Rows with the same account, name and amount build up in one list, so two
                        // identical payments in a batch give two entries under one key.
                        List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
                        if (tempList == null) {
                            tempList = new ArrayList<PaymentInfo>(16);
                        }
                        tempList.add(tempInfo);
                        bankDataMap.put(bankDataKey, tempList);
                        batchQueryPayTempData.put("bankDateMap", bankDataMap);
                    }
                }
            }
            context.setResult(batchQueryPayTempData);
        }
    }

    /**
     * Joins the three values with no separator, for example "A1", "B" and "100.00" give
     * "A1B100.00"; callers must pass the amount already in two-decimal form.
     */
    public static String getBankDataKey(String accNo, String name, String amount) {

        StringBuilder result=new StringBuilder();
        result.append(accNo).append(name).append(amount);

        return result.toString();
    }

    public static void handlePayStatus(PaymentInfo payInfo, String STAT, String ERR_MSG) {
        // Status "9" means success and "6" means failure with the bank's error text. Codes 0, 2,
        // 3, 4, 5, 8 and A mean still processing. Any other value, including null, leaves the
        // result unknown.
        if ("9".equals(STAT)) {
            //交易成功
            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QrySalaryPaymentImpl_3",
                            "ebg-aqap-banks-srb-cmp", new Object[0]), STAT,
                    ResManager.loadKDString("交易成功", "QrySalaryPaymentImpl_3",
                            "ebg-aqap-banks-srb-cmp", new Object[0]));

        } else if ("6".equals(STAT)){
            //交易失败
            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QrySalaryPaymentImpl_4",
                            "ebg-aqap-banks-srb-cmp", new Object[0]), STAT, ERR_MSG);

        } else if ("0".equals(STAT) || "2".equals(STAT) ||  "3".equals(STAT)
                ||  "4".equals(STAT) ||  "5".equals(STAT) ||  "8".equals(STAT)
                ||  "A".equals(STAT)) {
            //交易处理中
            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QrySalaryPaymentImpl_5",
                            "ebg-aqap-banks-srb-cmp", new Object[0]), STAT, ERR_MSG);

        } else {
            // 其他情况，状态未知
            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QrySalaryPaymentImpl_0",
                            "ebg-aqap-banks-srb-cmp", new Object[0]), STAT, ERR_MSG);
        }
    }
}

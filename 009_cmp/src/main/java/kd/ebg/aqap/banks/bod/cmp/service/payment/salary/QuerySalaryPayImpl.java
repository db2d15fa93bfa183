/*
 * Builds the bank's salary-payment status query and turns its reply into payment states. pack
 * sends code 200201 with the batch number, corporate number, trade date and the serial number that
 * SalaryPayImpl.parse stored on the first payment. parse reads the result rows either inline or
 * from a downloaded file as one pipe-separated string, cut into rows of fieldNum fields. Each row
 * is matched to a payment by payee account, name and amount, and its status code is mapped to a
 * state. When any row matches, duplicate-item handling runs around processingBankItemDataHandler,
 * which records per-key bank results in the map held as the EBContext result.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment.salary;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.Packer;
import kd.ebg.aqap.banks.bod.cmp.service.Parser;
import kd.ebg.aqap.banks.bod.cmp.service.QueryPayProxyDownload;
import kd.ebg.aqap.banks.bod.cmp.utils.BOD_CMPUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QuerySalaryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(QuerySalaryPayImpl.class);


    public int getBatchSize() {
        return 2000;
    }

    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The query head gets a freshly generated sequence, unlike the submit request, which
        // reuses the batch id.
        Element root = Packer.createHead("200201", Sequence.genSequence());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getBankBatchSeqId());
        JDomUtils.addChild(body, "cms_corp_no", RequestContextUtils.getBankParameterValue("CORP_NO"));
        String testServerDate = RequestContextUtils.getBankParameterValue("testServerDate");
        // A non-empty testServerDate bank parameter overrides the trade date; otherwise the first
        // payment's submit-success time is formatted as eight digits (year, month, day).
        JDomUtils.addChild(body, "tr_acdt", StringUtils.isEmpty(testServerDate) ?
                paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")) : testServerDate);
        // 序列号作为自己的唯一标识,和批次号不同
        String serialNo = PaymentInfoSysFiled.get(paymentInfos.get(0), "serial_no");
        // The serial number may be empty, because SalaryPayImpl.parse stores "" when the bank
        // returned none.
        JDomUtils.addChild(body, "serial_no", serialNo);
        String encoding = RequestContextUtils.getCharset();
        String xmlMessage = JDomUtils.root2StringWithoutXMLDeclaration(root, encoding);
        return Packer.buildCommonMsg(xmlMessage);
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = Parser.parserHead(root);
        // Any head code other than "0" marks every payment UNKNOWN with the bank's code and
        // message, and the body is never read.
        if (!"0".equals(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", "",
                    String.format(ResManager.loadKDString("交易未确认，银行返回的交易状态码为：%1$s,银行返回的信息为：%2$s", "QuerySalaryPayImpl_1", "ebg-aqap-banks-bod-cmp", new Object[0]), rsp.getResponseCode(),
                            rsp.getResponseMessage()));
            return new EBBankPayResponse(paymentInfos);
        }

        Element head = root.getChild("head");
        String file_flag = head.getChildTextTrim("file_flag");
        logger.info("返回file_flag:为" + file_flag);
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        if ("0".equals(record_num)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", "", ResManager.loadKDString("交易结果未知，银行返回的交易记录数为0，无法确定交易状态。", "QuerySalaryPayImpl_2", "ebg-aqap-banks-bod-cmp", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }

        //有文件的处理
        String data = "";
        // file_flag "1" means the rows must be downloaded by file name, "0" means they sit in
        // serial_record, and any other value logs and returns the payments with their states
        // untouched.
        if ("1".equals(file_flag)) {
            String file_name = body.getChildTextTrim("file_name");
            QueryPayProxyDownload proxyDownload = new QueryPayProxyDownload();
            data = proxyDownload.doBiz(file_name);
        } else if ("0".equals(file_flag)) {
            //无文件的处理
            data = body.getChildTextTrim("serial_record");
        } else {
            logger.info("银行返回的文件标识不正确，无法确定付款状态");
            return new EBBankPayResponse(paymentInfos);
        }

        // Both counts must be numeric text; otherwise parseInt throws NumberFormatException out of
        // parse.
        int recordNum = Integer.parseInt(record_num);
        int fieldNum = Integer.parseInt(field_num);

        String[] splits = StringUtils.split(data, "|");

        Map<String, PaymentInfo> payInfoMap = new HashMap<String, PaymentInfo>(16);
        for (PaymentInfo paymentInfo : paymentInfos) {
            payInfoMap.put(paymentInfo.getBankRefID(), paymentInfo);
        }

        // The whole batch is reloaded by its bank batch sequence ID and replaces the request's
        // list, so matching and the returned response both use the stored batch rather than only
        // the payments passed in.
        List<PaymentInfo> paymentInfoAll = PaymentInfoService.getInstance().selectByBankBatchSeqID(bankPayRequest.getPaymentInfos().get(0).getBankBatchSeqID());
        bankPayRequest.setPaymentInfos(paymentInfoAll);
        List<PaymentInfo> handPaymentInfos = bankPayRequest.getPaymentInfos();
        boolean matched = false;
        // Row indexes start at 1, so the first fieldNum entries are skipped. With fieldNum 11, row
        // 2 starts at index 22, and its error message is at 22 + 10 = 32.
        for (int i = 1; i <= recordNum; i++) {
            String STAT, CARD_NO, accountName, AMT, ERR_MSG;
            ERR_MSG = splits[fieldNum * i + 10];
            //判断无文件，且连接客户类标识为BOD_CMP
            if ("0".equals(file_flag) && "BOD_CMP".equalsIgnoreCase(bankPayRequest.getHeader().getBankVersionID())) {
                STAT = splits[(fieldNum * i) + 9];
                CARD_NO = splits[(fieldNum * i) + 1];
                accountName = splits[(fieldNum * i) + 3];
                AMT = splits[(fieldNum * i) + 5];
            } else {
                STAT = splits[(fieldNum * i)];
                CARD_NO = splits[(fieldNum * i) + 5];
                accountName = splits[(fieldNum * i) + 6];
                AMT = splits[(fieldNum * i) + 8];
            }
            // Rows that match no payment are ignored, and a payment with no row keeps its stored
            // state.
            PaymentInfo info = findPaymentInfo(handPaymentInfos, CARD_NO, accountName, AMT);
            if (null != info) {
                handlePayStatus(info, STAT, ERR_MSG);
                matched = true;
            }
        }
        // The duplicate check, the bank-data collection and the restore step run only when at
        // least one row matched, and in this order, so the collection sees the list as the check
        // leaves it.
        if (matched) {
            //处理异常情况
            PayStatusMatchUtil.preBatchSameItemCheck(handPaymentInfos, false, false);
            //查询组装的银行数据
            processingBankItemDataHandler(splits, recordNum, fieldNum, bankPayRequest.getHeader().getBankVersionID(), file_flag, handPaymentInfos);
            //回退去除相同exteranlNumber的数据以及还原为一条的数据
            PayStatusMatchUtil.backBatchSameItemHandler(handPaymentInfos, false, false);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * Needs a Map set as the EBContext result by the caller and returns at once when there is
     * none. Its "HashSetKeys" set selects which payment keys get bank data, and results accumulate
     * under "bankDateMap", a list per key.
     */
    private void processingBankItemDataHandler(String[] splits, int recordNum, int fieldNum, String version, String file_flag, List<PaymentInfo> paymentInfos) {
        EBContext context = EBContext.getContext();
        Map batchQueryPayTempData = (Map) context.getResult();
        if (batchQueryPayTempData == null) {
            return;
        }

        //HashSetKeys不为空时才组装银行数据
        Set<String> HashSetKeys = (Set<String>) batchQueryPayTempData.get("HashSetKeys");
        if (HashSetKeys.size() > 0) {
            Map<String, List<PaymentInfo>> bankDataMap = (Map<String, List<PaymentInfo>>) batchQueryPayTempData.get("bankDateMap");
            if (bankDataMap == null) {
                bankDataMap = new HashMap<String, List<PaymentInfo>>(16);
            }

            // Uses the same row offsets and layout rule as parse, so a change to either loop must
            // be made in both.
            for (int i = 1; i <= recordNum; i++) {
                String STAT, CARD_NO, accountName, AMT, ERR_MSG;
                ERR_MSG = splits[fieldNum * i + 10];
                if ("0".equals(file_flag) && "BOD_CMP".equalsIgnoreCase(version)) {
                    STAT = splits[(fieldNum * i) + 9];
                    CARD_NO = splits[(fieldNum * i) + 1];
                    accountName = splits[(fieldNum * i) + 3];
                    AMT = splits[(fieldNum * i) + 5];
                } else {
                    STAT = splits[(fieldNum * i)];
                    CARD_NO = splits[(fieldNum * i) + 5];
                    accountName = splits[(fieldNum * i) + 6];
                    AMT = splits[(fieldNum * i) + 8];
                }

                PaymentInfo paymentInfo = findPaymentInfo(paymentInfos, CARD_NO, accountName, AMT);

                if (null != paymentInfo) {
                    //生成key值
                    String bankDataKey = PayStatusMatchUtil.getKeyByPaymentInfo(paymentInfo, false, false);
                    if (HashSetKeys.contains(bankDataKey)) {
                        // A fresh PaymentInfo holds only the state decoded from this row, so the
                        // matched payment itself is not changed here.
                        PaymentInfo tempInfo = new PaymentInfo();
                        tempInfo.setToGiveUp(false);
                        //查询各种情况的状态封装到tempInfo对象中
                        handlePayStatus(tempInfo, STAT, ERR_MSG);
                        List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
                        if (tempList == null) {
                            tempList = new ArrayList<PaymentInfo>(16);
                        }
                        // Two bank rows that resolve to the same key both land in that key's list,
                        // in row order.
                        tempList.add(tempInfo);
                        bankDataMap.put(bankDataKey, tempList);
                        batchQueryPayTempData.put("bankDateMap", bankDataMap);
                    }
                }
            }
        }
        // The map is written back even when HashSetKeys is empty, leaving it as it was read.
        context.setResult(batchQueryPayTempData);
    }

    /**
     * Bank status "6" maps to FAIL with the bank's message, "9" to SUCCESS, "3" to SUBMITED, and
     * any other code to UNKNOWN with the message. The raw code is kept as the bank status in every
     * case.
     */
    private void handlePayStatus(PaymentInfo tempInfo, String STAT, String ERR_MSG) {
        if ("6".equals(STAT)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, "", STAT, ERR_MSG);
        } else if ("9".equals(STAT)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, "", STAT, "");
        } else if ("3".equals(STAT)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUBMITED, "", STAT, "");
        } else {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, "", STAT, ERR_MSG);
        }
    }

    /**
     * Returns the first payment whose account matches ignoring case, whose name matches exactly
     * and whose amount is equal, or null when none matches or the list is null or empty.
     */
    public static PaymentInfo findPaymentInfo(List<PaymentInfo> payInfos, String incomeAccNo, String incomeName, String amount) {
        if (null == payInfos || payInfos.isEmpty()) {
            return null;
        }
        // BigDecimal.equals is scale-sensitive (1.5 differs from 1.50), so the bank amount is
        // normalised through plain2 first. It then matches only a stored amount with the same
        // scale as plain2's output.
        BigDecimal formattedAmount = BigDecimalHelper.str2BigDecimal(amount);
        String amountStr = BigDecimalHelper.plain2(formattedAmount);
        formattedAmount = BigDecimalHelper.str2BigDecimal(amountStr);
        for (PaymentInfo payInfo : payInfos) {
            if (payInfo.getIncomeAccNo()
                    .equalsIgnoreCase(incomeAccNo) &&
                    payInfo.getAmount()
                            .equals(formattedAmount) &&
                    payInfo.getIncomeAccName()
                            .equals(incomeName)) {
                return payInfo;
            }
        }
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "200201";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("代发工资查询", "QuerySalaryPayImpl_0", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }

    /**
     * The raw reply passes through BOD_CMPUtils.parseRecvMsg before parse reads it as XML.
     */
    @Override
    public String recv(InputStream inputStream) {
        return BOD_CMPUtils.parseRecvMsg(super.recv(inputStream));
    }

}

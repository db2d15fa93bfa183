/*
 * Queries the outcome of a batch sent by CompanyBatchPayImpl and writes a status onto each
 * payment. pack sends the first payment's request date, a serial number from
 * CompanyBatchSerialCodeQueryImpl, and the batch id. parse checks the header code and reads the
 * record and field counts. It takes the result rows inline or from a downloaded file, depending on
 * the head's file_flag, then splits them with GLBParser.parseMFS into a string grid. parsepayInfo
 * reloads every stored payment of the batch, matches each row by receiving account and amount, and
 * maps the row's bank status code to a state. It also records per-row states for keys listed in
 * the EBContext result map before PayStatusMatchUtil resolves items that look alike.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.services.proxy.FileProxy;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyBatchPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {
    private final static EBGLogger log = EBGLogger.getInstance().getLogger(CompanyBatchPayQueryImpl.class);

    @Override
    public int getBatchSize() {
        return 50;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The query uses biz code 200202, unlike the 300006 used to send the batch.
        return "200202";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "CompanyBatchPayQueryImpl_0", "ebg-aqap-banks-njb-dc");
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Picks payments whose recorded implementation class is CompanyBatchPayImpl;
        // getImplClassName must not be null here.
        return info.getImplClassName().equals(CompanyBatchPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        Element ebank_root = new Element("ap");
        // The header for a query carries flag "0" and no payment array.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(getBizCode(), "0"));

        Element body = new Element("body");
        ZoneId zoneId = ZoneId.systemDefault();
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        // The first payment's request time is placed in the system default zone and formatted as
        // eight yyyyMMdd digits for tr_acdt.
        ZonedDateTime zdt = paymentInfos[0].getRequestTime().atZone(zoneId);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String time = df.format(Date.from(zdt.toInstant()));

        JDomUtils.addChild(body, "tr_acdt", time);
        // The serial number is looked up through CompanyBatchSerialCodeQueryImpl for the same
        // request before the message is built.
        String serialCode = new CompanyBatchSerialCodeQueryImpl().getSerialCode(bankPayRequest);
        JDomUtils.addChild(body, "serial_no", serialCode);
        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);
        JDomUtils.addChild(ebank_root, body);
        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);
        return TCommon.createCommonMsg(requestMessage);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        Element body = bank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // Any header code other than "0000" marks the whole batch UNKNOWN, and the body is not
        // read.
        if (!"0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "CompanyBatchPayQueryImpl_1",
                            "ebg-aqap-banks-njb-dc"), bankStatus, headRsp.getResponseMessage());
        } else {
            String record_num = body.getChildTextTrim("record_num");   //记录总数
            String field_num = body.getChildTextTrim("field_num");    //字段总数
            // A missing record_num or field_num stays at -1. A missing record count therefore
            // falls into the empty-result branch below, while a missing field count is passed on
            // to parseMFS as -1.
            int recordNum = -1;
            if (!StringUtils.isEmpty(record_num)) {
                // Non-numeric count text makes Integer.parseInt throw NumberFormatException.
                recordNum = Integer.parseInt(record_num);
            }
            int fieldNum = -1;
            if (!StringUtils.isEmpty(field_num)) {
                fieldNum = Integer.parseInt(field_num);
            }
            String content = null;
            // Zero or missing records set every payment to UNKNOWN, using the same "result
            // unknown" text as both the message and the bank message.
            if (recordNum <= 0) {
                log.error("###本次批量对外支付查询返回结果为空。");
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知",
                                "CompanyBatchPayQueryImpl_2", "ebg-aqap-banks-njb-dc"), bankStatus,
                        ResManager.loadKDString("交易结果未知",
                                "CompanyBatchPayQueryImpl_2", "ebg-aqap-banks-njb-dc"));
            } else {
                // file_flag is read from the head, not the body. "0" means the rows arrive inline
                // in serial_record, and "1" means they are downloaded by file name. Any other
                // value leaves content null when it reaches parseMFS.
                if ("0".equals(head.getChildTextTrim("file_flag"))) {
                    String serial_record = body.getChildTextTrim("serial_record");  //查询返回内容
                    content = serial_record;
                } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
                    String file_name = body.getChildTextTrim("file_name");
                    content = new FileProxy().download(file_name);
                }
                // Each row of rs is one record. The code reads column 2 as the receiving account,
                // 4 as the receiving name, 5 as the amount, 16 as the status code and 17 as the
                // error message.
                String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);
                parsepayInfo(bankPayRequest, rs);
            }

        }
        // After parsepayInfo, the request holds the reloaded batch list, so that list is what gets
        // returned, not the array built above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());

    }

    private static void parsepayInfo(BankPayRequest bankPayRequest, String[][] rs) throws EBServiceException {
        /**
         * 批量预处理
         */
        List<PaymentInfo> paymentInfos = preBatchSameItemCheck(bankPayRequest);

        for (int i = 0; i < rs.length; i++) {
            String accnbr = rs[i][2];
            String trsamt = rs[i][5];
            String TransStatus = rs[i][16];
            String errorMsg = rs[i][17];
            // A row with an empty amount is logged and skipped, so its payment keeps its earlier
            // state.
            if (StringUtils.isEmpty(trsamt)) {
                log.error("银行返回的报文格式错误,金额trsamt为空");
                continue;
            }
            BigDecimal amount = new BigDecimal(trsamt.trim());
            // The amount is set to two decimals without a rounding mode: "12.5" becomes 12.50,
            // while "1.234" throws ArithmeticException.
            amount = amount.setScale(2);
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accnbr, amount);
            // Rows that match no payment are ignored.
            if (null != paymentInfo) {
                handlePayStatus(paymentInfo, TransStatus, errorMsg);
            }
        }
        /**
         * 批量回写同一笔数据
         */
        processingBankItemDataHandler(rs);
        // This runs after processingBankItemDataHandler has stored per-key states in the context
        // map.
        PayStatusMatchUtil.backBatchSameItemHandler(bankPayRequest.getPaymentInfos(), false, false);
    }

    // 预处理批量数据
    private static List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
        // All stored payments carrying the first request payment's bank batch id are loaded and
        // set onto the request, replacing its original list.
        List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(request.getPaymentInfos().get(0).getBankBatchSeqID());
        request.setPaymentInfos(paymentInfos);
        /**
         * 批量预处理
         */
        PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
        return paymentInfos;
    }

    private static void processingBankItemDataHandler(String[][] rs) {
        EBContext context = EBContext.getContext();
        // The context result is cast to a raw Map. When it is null nothing is done; when present,
        // it must contain "HashSetKeys".
        Map batchQueryPayTempData = (Map) context.getResult();
        if (batchQueryPayTempData != null) {
            Set<String> HashSetKeys = (Set) batchQueryPayTempData.get("HashSetKeys");
            if (HashSetKeys.size() > 0) {
                // The key "bankDateMap" is read here and written back under the same spelling
                // below.
                Map<String, List<PaymentInfo>> bankDataMap = (Map) batchQueryPayTempData.get("bankDateMap");
                if (bankDataMap == null)
                    bankDataMap = new HashMap<>(16);
                for (int i = 0; i < rs.length; i++) {
                    String rcvAcNo = rs[i][2];
                    String rcvAcName = rs[i][4];
                    String amt = rs[i][5];
                    // The key joins account, name and amount at two decimals; for example "A1",
                    // "N1" and "10.5" give "A1N110.50".
                    String bankDataKey = getBankDataKey(rcvAcNo, rcvAcName, amt);
                    if (HashSetKeys.contains(bankDataKey)) {
                        String TransStatus = rs[i][16];
                        String errorMsg = rs[i][17];

                        // A fresh PaymentInfo holds only the row's state. Several rows with the
                        // same key collect in one list, in row order.
                        PaymentInfo tempInfo = new PaymentInfo();
                        tempInfo.setToGiveUp(false);

                        handlePayStatus(tempInfo, TransStatus, errorMsg);

                        List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
                        if (tempList == null)
                            tempList = new ArrayList<>(16);
                        tempList.add(tempInfo);

                        bankDataMap.put(bankDataKey, tempList);
                        batchQueryPayTempData.put("bankDateMap", bankDataMap);
                    }
                }
            }
            // 处理的临时数据保存到上下文中。
            context.setResult(batchQueryPayTempData);
        }
    }

    /**
     * Code 9 means SUCCESS, 6 means FAIL with the bank's message, and 7 means FAIL with a
     * localized "rejected" text. Code 8 and any other value, including null, mean UNKNOWN. The
     * same object passed in is returned.
     */
    private static PaymentInfo handlePayStatus(PaymentInfo tempInfo, String TransStatus, String errorMsg) {
        if ("9".equals(TransStatus)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, "", TransStatus, "");
        } else if ("6".equals(TransStatus)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, "", TransStatus, errorMsg);
        } else if ("7".equals(TransStatus)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, ResManager.loadKDString("交易被拒绝",
                    "CompanyBatchPayQueryImpl_6", "ebg-aqap-banks-njb-dc"), TransStatus, errorMsg);
        } else if ("8".equals(TransStatus)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, "", TransStatus, errorMsg);
        } else {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, "", TransStatus, errorMsg);
        }
        return tempInfo;
    }

    private static String getBankDataKey(String incomeNo, String incomeName, String amount) {
        StringBuilder buffer = new StringBuilder();
        try {
            // A non-numeric amount, or one with more than two decimals, is caught here and
            // rethrown as a service exception carrying the amount-format tip.
            buffer.append(incomeNo).append(incomeName).append(new BigDecimal(amount).setScale(2).toString());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips(), e);
        }
        return buffer.toString();
    }
}

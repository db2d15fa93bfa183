/*
 * Queries the outcome of a salary batch in two rounds. When the first payment has no "joinno"
 * value, pack sends a list query keyed by the batch sequence id, and parse stores the bank's batch
 * number on the payments. On a later round, pack sees that number and puts it into the context's
 * running params, so configFactory then picks the detail endpoint. parseDetail matches each detail
 * row to a stored payment by account and amount and sets its state. pack must therefore run before
 * configFactory in the same context. Rows are also collected into the context result map for later
 * same-item handling.
 */
package kd.ebg.aqap.banks.hbb.dc.service.payment.salary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.util.HeadPacker;
import kd.ebg.aqap.banks.hbb.dc.util.HeadParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final String TRANCODE = "eb2e-transfer.PaySalaryListQry";
    private static final String TRANCODEDEATIL = "eb2e-transfer.PaySalaryDetailQry";
    private EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());

    public QueryPayImpl() {
    }

    public int getBatchSize() {
        return 100;
    }

    /**
     * If the running params are null or lack joinno, the list endpoint is used.
     */
    public void configFactory(ConnectionFactory factory) {
        // A batch number stored by pack() switches the request to the detail query
        String transCode = "eb2e-transfer.PaySalaryListQry";
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        if (runningParams != null && StringUtils.isNotEmpty(runningParams.get("joinno"))) {
            transCode = "eb2e-transfer.PaySalaryDetailQry";
        }

        String s = "/eb2e/" + transCode + ".do?";
        s = s + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=1&_locale=zh_CN";
        factory.setUri(s);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment's joinno decides between the detail query and the list query.
        String joinno = PaymentInfoSysFiled.get((PaymentInfo)bankPayRequest.getPaymentInfos().get(0), "joinno");
        if (StringUtils.isNotEmpty(joinno)) {
            Map<String, String> runningParams = EBContext.getContext().getRunningParams();
            // Creates and installs a map when the context has none, so that configFactory can read
            // the batch number afterwards.
            if (runningParams == null) {
                runningParams = new HashMap<>(1);
                EBContext.getContext().setRunningParams(runningParams);
            }

            runningParams.put("joinno", joinno);
            return this.packDetail(joinno);
        } else {
            return this.packList(bankPayRequest);
        }
    }

    /**
     * Uses the first payment's bank batch sequence id in both the head and ERPJnlNo, which is the
     * same id the salary upload sent.
     */
    public String packList(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead("eb2e-transfer.PaySalaryListQry", paymentInfos.get(0).getBankBatchSeqId()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "payerAcNo", paymentInfos.get(0).getAccNo());
        JDomUtils.addChild(body, "ERPJnlNo", paymentInfos.get(0).getBankBatchSeqId());
        String requestXml = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return requestXml;
    }

    public String packDetail(String joinno) {
        Element ebank_root = new Element("Message");
        // The detail head gets a fresh sequence instead of the batch id; the batch is identified
        // by batchNo alone.
        JDomUtils.addChild(ebank_root, HeadPacker.buildHead("eb2e-transfer.PaySalaryDetailQry", Sequence.genSequence()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "batchNo", joinno);
        JDomUtils.addChild(body, "paging", "0");
        String requestXml = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        return requestXml;
    }

    /**
     * Handles the list reply. A non-success code marks all payments UNKNOWN. Otherwise, the batch
     * number taken from the reply switches the next query to the detail branch.
     */
    public void parse(List<PaymentInfo> paymentInfos, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element body = bank_root.getChild("Body");
        BankResponse bankResponse = HeadParser.parserCommonInfo(bank_root);
        if (!"00000000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            List<Element> lists = body.getChildren("list");
            // With no list entries, the method returns and leaves states and joinno unchanged, so
            // the next round sends the list query again.
            if (lists != null && lists.size() == 0) {
                return;
            }
            // Only the first list entry's batch number is kept for the detail query
            Iterator listIterator = lists.iterator();
            if (listIterator.hasNext()) {
                Element element = (Element)listIterator.next();
                String jnlNo = element.getChildText("batchNo");
                this.logger.info("获取到的流水号：" + jnlNo);
                // Sets the same batch number on each payment in the list, so that a later pack and
                // parse on them take the detail branch.
                PaymentInfoSysFiled.set(paymentInfos, "joinno", jnlNo);
            }
            this.logger.info("查询代发工资列表（eb2e-transfer.PaySalaryListQry）出错");
        }
    }

    /**
     * Handles the detail reply. Any head code other than 00000000 marks all payments UNKNOWN, and
     * so does a success reply that has no detailList rows.
     */
    public void parseDetail(BankPayRequest bankPayRequest, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element body = bank_root.getChild("Body");
        BankResponse bankResponse = HeadParser.parserCommonInfo(bank_root);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if (!"00000000".equalsIgnoreCase(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            List<Element> lists = body.getChildren("detailList");
            if (lists != null && lists.size() != 0) {
                // Replaces the request's payments with all stored payments of the batch sequence
                // id, so rows can match any payment in the batch. The response built later in
                // parse also uses this reloaded list.
                paymentInfos = this.preBatchSameItemCheck(bankPayRequest);
                Iterator elementIterator = lists.iterator();

                while(elementIterator.hasNext()) {
                    Element element = (Element)elementIterator.next();
                    String key2AcNo = element.getChildText("key2AcNo");
                    // A missing element makes new BigDecimal throw on null.
                    String key4NetSqlary = element.getChildText("key4NetSalary");
                    // Matches on account and net amount. For example, a row with key2AcNo "123"
                    // and key4NetSalary "1000.00" selects the payment to account 123 for 1000.00.
                    // The loop runs between preBatchSameItemCheck and backBatchSameItemHandler on
                    // the same list.
                    PaymentInfo payment = EBGBusinessUtils.selectPaymentInfo(paymentInfos, key2AcNo, new BigDecimal(key4NetSqlary));
                    // An unmatched row is only logged, and no payment's state changes because of
                    // it.
                    if (payment == null) {
                        this.logger.info("找不到付款信息");
                    } else {
                        String returnCode = JDomUtils.getChildText(element, "trsState");
                        String errMsg = JDomUtils.getChildText(element, "errMsg");
                        this.handlePayStatus(payment, returnCode, errMsg, bankResponse);
                    }
                }

                // Runs after every row has been matched, passing all rows, including unmatched
                // ones, to the context-level collection.
                this.processingBankItemDataHandler(lists, bankResponse);
                PayStatusMatchUtil.backBatchSameItemHandler(paymentInfos, false, false);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            }

        }
    }

    /**
     * Loads the batch by the first payment's sequence id and sets it back on the request before
     * the same-item check runs on it.
     */
    private List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(((PaymentInfo)request.getPaymentInfos().get(0)).getBankBatchSeqID());
        request.setPaymentInfos(paymentInfos);
        PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
        return paymentInfos;
    }

    /**
     * Works only when the context result is a map. It needs a non-empty "HashSetKeys" set, and for
     * each row whose key is in that set it appends a state-only PaymentInfo to that key's list in
     * "bankDateMap". The map is written back to the context result at the end.
     */
    public void processingBankItemDataHandler(List<Element> elementList, BankResponse bankResponse) {
        EBContext context = EBContext.getContext();
        Map<String, Object> batchQueryPayTempData = (Map)context.getResult();
        if (batchQueryPayTempData != null) {
            Set<String> HashSetKeys = (Set)batchQueryPayTempData.get("HashSetKeys");
            if (HashSetKeys.size() > 0) {
                Map<String, List<PaymentInfo>> bankDataMap = (Map)batchQueryPayTempData.get("bankDateMap");
                if (bankDataMap == null) {
                    bankDataMap = new HashMap<>(16);
                }

                Iterator elementIterator = elementList.iterator();

                while(elementIterator.hasNext()) {
                    Element element = (Element)elementIterator.next();
                    String bankDataKey = this.getBankDataKey(element);
                    if (HashSetKeys.contains(bankDataKey)) {
                        String returnCode = JDomUtils.getChildText(element, "trsState");
                        String errMsg = JDomUtils.getChildText(element, "errMsg");
                        // The temporary PaymentInfo is not a stored payment; it carries only the
                        // state that handlePayStatus derives from the row.
                        PaymentInfo tempInfo = new PaymentInfo();
                        tempInfo.setToGiveUp(false);
                        this.handlePayStatus(tempInfo, returnCode, errMsg, bankResponse);
                        List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
                        if (tempList == null) {
                            tempList = new ArrayList<>(16);
                        }

                        tempList.add(tempInfo);
                        // The list and the map are put back on each hit, so a newly created list
                        // or map is stored too.
                        bankDataMap.put(bankDataKey, tempList);
                        batchQueryPayTempData.put("bankDateMap", bankDataMap);
                    }
                }
            }

            context.setResult(batchQueryPayTempData);
        }
    }

    /**
     * Maps trsState case-insensitively: C becomes SUCCESS with the head message, F becomes FAIL
     * with the row errMsg, and BH becomes SUBMITED. Any other value, including null, becomes
     * UNKNOWN. The method sets the state on the object passed in and returns that same object.
     */
    public PaymentInfo handlePayStatus(PaymentInfo tempInfo, String returnCode, String errMsg, BankResponse bankResponse) {
        String bankStatus = bankResponse.getResponseCode();
        if ("C".equalsIgnoreCase(returnCode)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-hbb-dc", new Object[0]), bankStatus, bankResponse.getResponseMessage());
        } else if ("F".equalsIgnoreCase(returnCode)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-hbb-dc", new Object[0]), bankStatus, errMsg);
        } else if ("BH".equalsIgnoreCase(returnCode)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUBMITED, ResManager.loadKDString("交易处理中", "QueryPayImpl_3", "ebg-aqap-banks-hbb-dc", new Object[0]), bankResponse.getResponseCode(), errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-hbb-dc", new Object[0]), bankStatus, errMsg);
        }

        return tempInfo;
    }

    /**
     * Builds the key from account, name and amount at scale 2. For example, "123", "Li" and
     * "1000.5" give "123Li1000.50". An amount with more than two decimals, or a missing amount,
     * throws inside the try and is rethrown as a service exception with the amount-format tip.
     */
    private String getBankDataKey(Element element) {
        String incomeNo = element.getChildText("key2AcNo");
        String incomeName = element.getChildText("key3AcName");
        String amount = element.getChildText("key4NetSalary");
        StringBuilder buffer = new StringBuilder();

        try {
            buffer.append(incomeNo).append(incomeName).append((new BigDecimal(amount)).setScale(2).toString());
            return buffer.toString();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips(), e);
        }
    }

    /**
     * Applies the same first-payment joinno test as pack, so the reply is parsed by the branch
     * that built the request. The response wraps the request's payments after parsing, which in
     * the detail branch are the reloaded batch.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        bankPayRequest.getPaymentInfoAsArray();
        String joinno = PaymentInfoSysFiled.get((PaymentInfo)bankPayRequest.getPaymentInfos().get(0), "joinno");
        if (StringUtils.isNotEmpty(joinno)) {
            this.parseDetail(bankPayRequest, rspStr);
        } else {
            this.parse(bankPayRequest.getPaymentInfos(), rspStr);
        }

        EBBankPayResponse response = new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        return response;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "PaySalaryListQry";
    }

    public String getBizDesc() {
        return "";
    }
}

/*
 * Asks the bank for the outcome of a salary batch sent by SalaryPayImpl and maps the reply onto
 * payment states. pack sends the stored BatchId, the payer account, the submit day as both begin
 * and end date, and the salary enterprise number, and it refuses to run without a BatchId. parse
 * first checks the common head and then the batch-level AgentState. Only when AgentState is
 * neither 00 nor 10 does it walk the per-payee records, matching each one back to a payment by
 * account number and amount. handlePayStatus holds the one mapping from item codes to states and
 * is shared by that loop and by processingBankItemDataHandler, which records bank items whose keys
 * appear in the request context's HashSetKeys set.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 200;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ebank_root = new Element("Message");
        // Unlike the pay message, the head uses a newly generated sequence rather than the batch
        // sequence id.
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead("B2ESalaryPayQry", Sequence.genSequence()));
        Element body = JDomUtils.addChild(ebank_root, "Body");

        // Without the BatchId saved by SalaryPayImpl.parse there is nothing to ask for. In that
        // case the pay-unknown exception is thrown and no request is sent.
        if (StringUtils.isEmpty(paymentInfos.get(0).getBankRefID())) {
            throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("查询银行流水号为空,无法同步付款状态,请联系银行确定付款状态","SalaryQueryImpl_5",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]));
        }

        JDomUtils.addChild(body, "BatchId", paymentInfos.get(0).getBankRefID());
        JDomUtils.addChild(body, "PayerAcNo", paymentInfos.get(0).getAccNo());
        // Begin and end date are both the payment's submit-success day in yyyyMMdd form, so the
        // query covers exactly one day.
        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "BeginDate", date);
        JDomUtils.addChild(body, "EndDate", date);
        JDomUtils.addChild(body, "SalEntNo", BankBusinessConfig.getSalaryCode(paymentInfos.get(0).getAccNo()));

        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String xml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element bank_root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element body = bank_root.getChild("Body");

        BankResponse headRsp = FJHXB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        // A failed head code leaves every payment UNKNOWN, not FAIL, and returns before the body's
        // List is read.
        if (!FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%s。","SalaryQueryImpl_0",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]), headRsp.getResponseMessage());
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","SalaryQueryImpl_1",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]), bankStatus, errorMsg);
            return new EBBankPayResponse(paymentInfos);
        }

        // Only the first Map under List is read. Its AgentState and FailMsg describe the batch,
        // and its own nested List holds one Map per payee.
        Element mapElement = body.getChild("List").getChild("Map");
        String FailMsg = mapElement.getChildText("FailMsg");
        String AgentState = mapElement.getChildText("AgentState");

        // AgentState 00 or 10 fails the whole batch with the batch-level FailMsg. Any other value
        // defers to the per-payee records. If that nested list is empty, no state changes and the
        // payments are returned as they came.
        if (!"00".equals(AgentState) && !"10".equals(AgentState)) {
            List<Element> lists = mapElement.getChild("List").getChildren("Map");
            if (lists.size() > 0) {
                // Replaces the working list with all payments of the same bank batch, loaded
                // again, and stores that list on the request, so the final response is built from
                // it.
                paymentInfos = preBatchSameItemCheck(bankPayRequest);
                for (Element element : lists) {
                    String accNo = element.getChildText("EmpAcNo");
                    String amount = element.getChildText("EmpAmount");
                    // A bank record that matches no payment by account and amount is skipped, and
                    // that payment keeps its earlier state.
                    PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accNo, new BigDecimal(amount));
                    if (paymentInfo == null) {
                        continue;
                    }
                    String returnCode = JDomUtils.getChildText(element, "DisposalRes");
                    String msg = JDomUtils.getChildText(element, "FailedReason");
                    handlePayStatus(paymentInfo, returnCode, msg);
                }
                // Runs after the matching loop and before backBatchSameItemHandler, which is given
                // the request's list as replaced by preBatchSameItemCheck.
                processingBankItemDataHandler(lists);
                PayStatusMatchUtil.backBatchSameItemHandler(bankPayRequest.getPaymentInfos(), false, false);
            }

        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.FAIL, ResManager.loadKDString("交易失败","SalaryQueryImpl_2",
                            "ebg-aqap-banks-fjhxb-dc",new Object[0]), bankStatus, FailMsg);
        }
        // Returns the request's list, which is the reloaded one whenever the per-payee branch ran.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    private List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(request.getPaymentInfos().get(0).getBankBatchSeqID());
        request.setPaymentInfos(paymentInfos);
        PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
        return paymentInfos;
    }

    @SuppressWarnings("unchecked")
    public void processingBankItemDataHandler(List<Element> elementList) {
        EBContext context = EBContext.getContext();
        // The context result is read as a map holding the key set under HashSetKeys and the
        // per-key lists under bankDateMap. When the result is null, the method does nothing.
        Map<String, Object> batchQueryPayTempData = (Map<String, Object>) context.getResult();
        if (batchQueryPayTempData != null) {
            Set<String> HashSetKeys = (Set<String>) batchQueryPayTempData.get("HashSetKeys");
            if (HashSetKeys.size() > 0) {
                Map<String, List<PaymentInfo>> bankDataMap = (Map<String, List<PaymentInfo>>) batchQueryPayTempData.get("bankDateMap");
                if (bankDataMap == null) {
                    bankDataMap = new HashMap<>(16);
                }
                // Each bank record whose key is in HashSetKeys gets a new PaymentInfo with the
                // mapped state, appended to the list for its key. Two records with the same
                // account, name and amount therefore give a list of two.
                for (Element element : elementList) {
                    String bankDataKey = getBankDataKey(element);
                    if (HashSetKeys.contains(bankDataKey)) {
                        String returnCode = JDomUtils.getChildText(element, "DisposalRes");
                        String msg = JDomUtils.getChildText(element, "FailedReason");
                        PaymentInfo tempInfo = new PaymentInfo();
                        tempInfo.setToGiveUp(false);
                        handlePayStatus(tempInfo, returnCode, msg);
                        List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
                        if (tempList == null) {
                            tempList = new ArrayList<>(16);
                        }
                        tempList.add(tempInfo);
                        bankDataMap.put(bankDataKey, tempList);
                        batchQueryPayTempData.put("bankDateMap", bankDataMap);
                    }
                }
            }
            // Writes the map back so that the collected records stay in the context for later
            // steps.
            context.setResult(batchQueryPayTempData);
        }
    }

    /**
     * Maps an item code as follows: 02 to SUCCESS, 01 or 04 to SUBMITED, 00 or 03 to FAIL, and
     * anything else, including a missing code, to UNKNOWN. The given PaymentInfo is updated and
     * also returned.
     */
    public PaymentInfo handlePayStatus(PaymentInfo tempInfo, String returnCode, String msg) {
        if ("02".equals(returnCode)) {
            EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","SalaryQueryImpl_3",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]), returnCode, ResManager.loadKDString("交易成功","SalaryQueryImpl_3",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]));
        } else {
            if ("01".equals(returnCode) || "04".equals(returnCode)) {
                EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","SalaryQueryImpl_4",
                        "ebg-aqap-banks-fjhxb-dc",new Object[0]), returnCode, msg);
            } else if ("00".equals(returnCode) || "03".equals(returnCode)) {
                EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","SalaryQueryImpl_2",
                        "ebg-aqap-banks-fjhxb-dc",new Object[0]), returnCode, msg);
            } else {
                EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","SalaryQueryImpl_1",
                        "ebg-aqap-banks-fjhxb-dc",new Object[0]), returnCode, msg);
            }
        }
        return tempInfo;
    }

    /**
     * 获取对应bankDataMap 查询结果中记录的key值
     *
     * @return 查询结果中的收款人账号 + 收款人户名 + 交易金额 作为key
     */
    private String getBankDataKey(Element element) {
        String incomeNo = element.getChildText("EmpAcNo");
        String incomeName = element.getChildText("EmpAcName");
        String amount = element.getChildText("EmpAmount");

        StringBuilder buffer = new StringBuilder();
        try {
            // setScale(2) without a rounding mode pads but never rounds: 100.5 becomes 100.50,
            // while 1.234 throws. That error, a missing amount or a non-number are rethrown as the
            // amount-format service exception. For example, account 6222, name ABC and amount
            // 100.5 give the key 6222ABC100.50.
            buffer.append(incomeNo).append(incomeName).append(new BigDecimal(amount).setScale(2).toString());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips(), e);
        }
        return buffer.toString();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2ESalaryPayQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same pattern as the pay endpoint, with the query operation name in the path.
        String uri = "/eweb/B2ESalaryPayQry.do?userPassword=" +
                RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }

}

/*
 * Sends a batch of same-bank salary payments to the bank as one B2ESalaryPay XML message and turns
 * the bank's reply into per-payment states. pack builds a Message with a head, a body of batch
 * totals and one Map per payee. parse reads the common head status and the bank's BatchId, and
 * stores that id on every payment so that SalaryQueryImpl, returned by defaultQueryClass, can
 * later ask for the final outcome. match routes payments whose sub-business type is pay_for_salary
 * here, and configFactory points the connection at the matching endpoint before the base setup
 * runs.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A request holds at most 200 payments. The payer account, salary number and remark in the
        // body all come from the first payment.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass(){
        return SalaryQueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ebank_root = new Element("Message");
        // The head carries the first payment's bank batch sequence id, so every payment in the
        // request is sent under that one id.
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead("B2ESalaryPay", paymentInfos.get(0).getBankBatchSeqId()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        JDomUtils.addChild(body, "PayerAcNo", paymentInfos.get(0).getAccNo());
        // SalEntNo is looked up by payer account, and SalaryQueryImpl sends the same lookup result
        // so that the query refers to this batch.
        JDomUtils.addChild(body, "SalEntNo", BankBusinessConfig.getSalaryCode(paymentInfos.get(0).getAccNo()));
        JDomUtils.addChild(body, "TotalEmp", Integer.toString(paymentInfos.size()));
        // TotalEmp and TotalAmount must agree with the Map entries built below. For example,
        // payees of 100.00 and 50.50 give TotalEmp 2 and TotalAmount 150.50.
        JDomUtils.addChild(body, "TotalAmount", BigDecimalHelper.plain2(calcTotalAmt(paymentInfos)));
        JDomUtils.addChild(body, "Remark", paymentInfos.get(0).getExplanation());
        Element listElement = JDomUtils.addChild(body, "List");

        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo info = paymentInfos.get(i);
            // A single cross-bank payee aborts the whole batch with a service exception before
            // anything is sent, and the partly built XML is dropped.
            if (!info.is2SameBank()) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行代发工资接口B2ESalaryPay只支持同行付款","SalaryPayImpl_0",
                        "ebg-aqap-banks-fjhxb-dc",new Object[0]));
            }
            Element mapElement = JDomUtils.addChild(listElement, "Map");
            // EmpId is the 1-based position in the list: the first payee gets 1 and the 200th gets
            // 200.
            JDomUtils.addChild(mapElement, "EmpId", Integer.toString(i + 1));
            JDomUtils.addChild(mapElement, "EmpAcName", info.getIncomeAccName());
            JDomUtils.addChild(mapElement, "EmpAcNo", info.getIncomeAccNo());
            JDomUtils.addChild(mapElement, "EmpAmount", info.getAmount().toString());
            JDomUtils.addChild(mapElement, "Remark", info.getExplanation());
        }
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    private BigDecimal calcTotalAmt(List<PaymentInfo> paymentInfos) {
        // Starting at 0.00 means an empty list still yields a two-decimal zero.
        BigDecimal total = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            total = BigDecimalHelper.add(total, paymentInfos.get(i).getAmount());
        }
        return total;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String xml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element bank_root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());

        //交易状态
        BankResponse headRsp = FJHXB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        String BatchId = bank_root.getChild("Body").getChildText("BatchId");
        // The bank's BatchId becomes the reference id of every payment. SalaryQueryImpl refuses to
        // query when it is empty.
        EBGBusinessUtils.setBankRefId(paymentInfos, BatchId);

        // Success here only moves payments to SUBMITED. Any other code leaves them UNKNOWN rather
        // than FAIL, so the final state is settled by the query.
        if (FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","SalaryPayImpl_1",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]), bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","SalaryPayImpl_2",
                    "ebg-aqap-banks-fjhxb-dc",new Object[0]), bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2ESalaryPay";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo){
        return paymentInfo.getSubBizType().equalsIgnoreCase("pay_for_salary");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint path names the same operation as getBizCode. userPassword is read from the
        // bank parameters of the current request context.
        String uri = "/eweb/B2ESalaryPay.do?userPassword=" +
                RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}

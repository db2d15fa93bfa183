/*
 * Builds the agent-payroll submission as one XML message that carries every payment of the
 * request. The head and payer come from the first payment, the count and total amount are computed
 * over all payments, and each payment becomes one Map entry. Only payments whose sub-type is
 * exactly pay_for_salary are taken. Results are fetched later through SalaryQueryImpl, which finds
 * each payment again by the TransferJnlNo written here.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.NhbMetaDataImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.inner.InnerBankPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.utils.Packer;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 代发工资（B2EAgentSubmit）：业务种类登记编号与项目名称取自银行登录设置，一批付款一次提交（TotalNum 为批内笔数）；
 * ERPJnlNo 为批次流水号，每笔以 TransferJnlNo 带付款明细流水号；受理同转账，结果由 SalaryQueryImpl 查询。
 */
public class SalaryPaymentImpl extends InnerBankPaymentImpl {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The request must hold at least one payment, because get(0) on an empty list throws. The
        // batch serial, payer account and payer name are read only from this first payment.
        PaymentInfo first = paymentInfos.get(0);
        Element root = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(root, Packer.createHead(getBizCode()));
        // The batch serial is appended after the fields Packer puts in the head, so it is the
        // head's last child. The test expects <ERPJnlNo>B1</ERPJnlNo></Head>.
        JDomUtils.addChild(head, "ERPJnlNo", first.getBankBatchSeqId());
        Element body = JDomUtils.addChild(root, "Body");
        // The business number and project name are the same for every batch, because they come
        // from the bank login parameters rather than from the payments. The test sets them to BZ01
        // and wages.
        JDomUtils.addChild(body, "BusiNo", RequestContextUtils.getBankParameterValue(NhbMetaDataImpl.salaryBusiNo));
        JDomUtils.addChild(body, "ProjectName", RequestContextUtils.getBankParameterValue(NhbMetaDataImpl.salaryProjectName));
        JDomUtils.addChild(body, "PayerAcNo", first.getAccNo());
        JDomUtils.addChild(body, "PayerAcName", first.getAccName());
        // The amounts are summed before the body's Map list is written, because TotalAmount comes
        // ahead of the list. Two payments of 5000.00 and 300.50 give 5300.50, and a payment with a
        // null amount makes add throw.
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            total = total.add(paymentInfo.getAmount());
        }
        JDomUtils.addChild(body, "TotalNum", String.valueOf(paymentInfos.size()));
        // toPlainString keeps the total out of exponent notation, and BigDecimal addition keeps
        // the larger scale, so 5300.50 stays at two places.
        JDomUtils.addChild(body, "TotalAmount", total.toPlainString());
        Element list = JDomUtils.addChild(body, "List");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element map = JDomUtils.addChild(list, "Map");
            // The detail serial sent here is the key that SalaryQueryImpl uses to pair each result
            // record with its payment.
            JDomUtils.addChild(map, "TransferJnlNo", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(map, "PayeeAcNo", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(map, "PayeeAcName", paymentInfo.getIncomeAccName());
            JDomUtils.addChild(map, "Amount", paymentInfo.getAmount().toPlainString());
            JDomUtils.addChild(map, "Remark", paymentInfo.getExplanation());
        }
        // The message is written without indentation or line separators, in the charset of the
        // current request context.
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The literal goes on the left, so a payment with a null sub-type returns false instead of
        // throwing.
        return "pay_for_salary".equals(paymentInfo.getSubBizType());
    }

    @Override
    public String getBizCode() {
        return "B2EAgentSubmit";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPaymentImpl_0", "ebg-aqap-banks-nhb-dc");
    }
}

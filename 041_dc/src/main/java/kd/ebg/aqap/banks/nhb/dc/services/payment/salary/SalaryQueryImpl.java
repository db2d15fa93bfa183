/*
 * Queries payroll results through CompanyQueryImpl's query flow, changing two things. The history
 * serial sent is the batch serial, so one query can cover every payment of a batch. Each returned
 * Map is paired with a payment by its TransferJnlNo rather than by its position in the list.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.CompanyQueryImpl;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom2.Element;

/**
 * 代发结果查询（B2EAgentResQry）：以代发批次流水号查询，每条结果按 TransferJnlNo 对应到付款；状态规则同转账结果查询。
 */
public class SalaryQueryImpl extends CompanyQueryImpl {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    protected String historyJnlNo(PaymentInfo paymentInfo) {
        // Every payment of a batch returns the same key here. The salary query test gets one sent
        // message for two payments.
        return paymentInfo.getBankBatchSeqId();
    }

    @Override
    protected PaymentInfo select(List<PaymentInfo> paymentInfos, Element map) {
        // The record's trimmed TransferJnlNo is the detail serial that SalaryPaymentImpl wrote, so
        // a record for D1 goes to the payment with detail serial D1.
        return EBGBusinessUtils.selectPaymentInfo(paymentInfos, map.getChildTextTrim("TransferJnlNo"));
    }

    @Override
    public String getBizCode() {
        return "B2EAgentResQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发结果查询", "SalaryQueryImpl_0", "ebg-aqap-banks-nhb-dc");
    }
}

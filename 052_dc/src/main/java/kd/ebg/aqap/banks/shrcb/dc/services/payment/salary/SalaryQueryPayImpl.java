/*
 * Queries the status of one payment made through SalaryPayImpl. pack delegates to
 * Packer.packQueryPay and parse to Parser.parseQueryPayRsp, so the message sent and the states set
 * are the same as for interbank transfer queries; a pay_status of 4 is recorded as success, 5 as
 * failure.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.utils.Packer;
import kd.ebg.aqap.banks.shrcb.dc.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * @Description: 查询对私付款状态，单笔查询
 */

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // One payment per query; packQueryPay throws when given more.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {

        // packQueryPay takes no payment type, so this message is built exactly as for interbank
        // transfers.
        return Packer.packQueryPay(request.getPaymentInfos());

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // 更新支付状态信息
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // States are written into paymentInfos in place.
        Parser.parseQueryPayRsp(paymentInfos, responseStr);

        // 将支付信息（包括支付状态）响应
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "0014";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔交易明细查询", "SalaryQueryPayImpl_0", "ebg-aqap-banks-shrcb-dc", new Object[0]);

    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }
}

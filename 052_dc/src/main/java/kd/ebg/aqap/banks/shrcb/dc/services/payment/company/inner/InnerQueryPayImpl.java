/*
 * Queries the status of a same-bank transfer sent by InnerPayImpl, as transaction 0014, one
 * payment at a time. pack delegates packet building to Packer.packQueryPay. parse passes the raw
 * reply to Parser.parseQueryPayRsp and wraps the same payment list in the response.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment.company.inner;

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

public class InnerQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // Each query carries one payment, matching InnerPayImpl's single-payment rule.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return Packer.packQueryPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Parser.parseQueryPayRsp(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "0014";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔交易明细查询", "InnerQueryPayImpl_0", "ebg-aqap-banks-shrcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The path and header are the same as for the payment and login requests.
        factory.setUri("/i2sc-client/ClientServlet/client.do");
        factory.setHttpHeader("Content-Encoding", "utf-8");
    }

}

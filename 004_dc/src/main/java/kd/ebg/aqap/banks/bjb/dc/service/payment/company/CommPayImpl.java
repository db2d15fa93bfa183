/*
 * Sends an ordinary transfer of one payment per request with the CebankPayWithPrecontractOp
 * transaction code. Like AppointPayImpl, it opens a new session for each payment and checks status
 * through AppointQueryPayImpl. It takes every sub-type except salary when its config flag is on.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.banks.bjb.dc.service.payment.appoint.AppointQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class CommPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // true clears the cached token first, so each payment logs in again.
        LoginImpl.getInstance().configFactoryForSession(connectionFactory, true);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Shares the status query with AppointPayImpl.
        return AppointQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "Corwin";
    }

    @Override
    public String getBizCode() {
        return "CebankPayWithPrecontractOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("普通转账交易", "CommPayImpl_0", "ebg-aqap-banks-bjb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // When this flag and the new-precontract flag are both on, this class and AppointPayImpl
        // can both match the same payment; the choice between them is made outside this class.
        return !"pay_for_salary".equals(paymentInfo.getSubBizType()) && BankBusinessConfig.isCebankPayWithPrecontractOp();
    }

    @Override
    public String pack(BankPayRequest bizRequest) {
        // false is the only argument, besides the transaction code, that differs from
        // AppointPayImpl's call.
        return PackerUtil.packPay(bizRequest, "CebankPayWithPrecontractOp", false);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bizRequest, String responseStr) {
        // Replies are read by the same ParserUtil method as in AppointPayImpl.
        return ParserUtil.parsePayResponse(bizRequest, responseStr);
    }
}

/*
 * Sends one payment per request with the CebankPayWithNewPrecontractOp transaction code. It always
 * opens a new login session first, and it checks payment status through AppointQueryPayImpl.
 * match() also takes public-account payments when the reimbursement option is on.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.appoint;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class AppointPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // true clears the cached token, so every payment gets a new session id.
        LoginImpl.getInstance().configFactoryForSession(connectionFactory, true);
    }

    @Override
    public int getBatchSize() {
        // Each request carries exactly one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AppointQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "Corwin";
    }

    @Override
    public String getBizCode() {
        return "CebankPayWithNewPrecontractOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新银企预约转帐交易", "AppointPayImpl_0", "ebg-aqap-banks-bjb-dc");
    }

    /**
     * Both branches depend on BankBusinessConfig flags. For example, a "pay" payment to a company
     * with the reimbursement flag on matches at once, while a "pay_for_salary" payment can never
     * reach true through either branch.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //当使用对公报销交易时, 优先使用对公报销交易, 否则使用预约交易

        //是否使用对公报销交易作为对公转账
        if ("pay".equals(paymentInfo.getSubBizType()) &&
                BankBusinessConfig.isCebankKHReimburseOp() &&
                !paymentInfo.is2Individual()) {
            return true;
        }

        // Every sub-type except salary matches when the new-precontract flag is on, including
        // payments to individuals.
        return !"pay_for_salary".equals(paymentInfo.getSubBizType()) && BankBusinessConfig.isCebankPayWithNewPrecontractOp();
    }

    /**
     * 付款接口
     */
    @Override
    public String pack(BankPayRequest bizRequest) {
        // Differs from CommPayImpl only in the transaction code and the boolean passed to packPay.
        return PackerUtil.packPay(bizRequest, "CebankPayWithNewPrecontractOp", true);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bizRequest, String responseStr) {
        return ParserUtil.parsePayResponse(bizRequest, responseStr);
    }
}

/*
 * Sends one transfer per request for this bank channel. match accepts payments whose sub-business
 * type is pay or pay_for_salary, that are not merged and that UseConvertor.isSalary rejects. pack
 * hands the request to YnhtbPacker.packSinglePay to build the XML body, and parse passes the
 * bank's reply to YnhtbParser.parseSinglePay. configFactory keeps the framework settings and adds
 * a text/xml content type. SingleQueryPayImpl is named as the default class for checking the
 * status of a sent transfer.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.payment.single;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * <p>
 * ------------------------------------------------------------------
 * 单笔转账
 * ------------------------------------------------------------------
 */
public class SinglePayImpl extends AbstractPayImpl implements IPay {

    /**
     * Fixed at one because packSinglePay reads only the first PaymentInfo of the request.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        boolean flag = "pay".equals(paymentInfo.getSubBizType()) ||
                "pay_for_salary".equals(paymentInfo.getSubBizType());
        flag = flag && !paymentInfo.is2Merge() && !UseConvertor.isSalary(paymentInfo);
        return flag;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SingleQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return YnhtbPacker.packSinglePay(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        return YnhtbParser.parseSinglePay(bankPayRequest, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_author";
    }

    @Override
    public String getBizCode() {
        // Same code that packSinglePay writes as TranCode in the request head.
        return "510001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账交易", "SinglePayImpl_0", "ebg-aqap-banks-ynhtb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}

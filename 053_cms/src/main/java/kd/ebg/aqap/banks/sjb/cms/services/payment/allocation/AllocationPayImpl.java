/*
 * Submit service for capital allocation. It takes one payment per batch, packs it with
 * PayPacker.packPay, parses the reply in the shared base and checks the result through
 * AllocationQueryPayImpl.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.payment.AbstractSjbCmsPayImpl;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * 资金划拨（300216 交易），用途为资金上划或资金下拨；结果由 200205 交易按包号查询。
 */
public class AllocationPayImpl extends AbstractSjbCmsPayImpl {

    @Override
    public int getBatchSize() {
        // With a batch size of 1, each request carries a single payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The whole list is handed over, and the batch size keeps it to one entry.
        return PayPacker.packPay(request.getPaymentInfos());
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_Transfer;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨", "AllocationPayImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}

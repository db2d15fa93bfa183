/*
 * Serves both the current-day and the historical transaction detail queries through one bank
 * interface (code 500002), because it implements IDetail and IHisDetail together. Packing and
 * parsing go to the shared YnhtbPacker and YnhtbParser helpers, so both query kinds build the same
 * message. The class adds only the business code, the description and an XML content type on the
 * connection.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 当日明细，历史明细均用此接口进行查询
 **/
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * The same packDetail call serves both current and historical requests, so any date handling
     * must happen inside the packer.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return YnhtbPacker.packDetail(bankDetailRequest);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        return YnhtbParser.parseDetail(bankDetailRequest, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "500002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString(
                "查询明细",
                "DetailImpl_0",
                "ebg-aqap-banks-ynhtb-dc",
                new Object[0]);
    }

    /**
     * The content type is set after the base setup, so it is the final value the connection uses.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type","text/xml");
    }
}

/*
 * Query for same-day and historical transaction details, sent under the business code
 * B2EActTrsQry. It builds its request URI in the same way as the balance query: the code plus the
 * OpNo login value. It also tells the framework that dates use the yyyy-MM-dd format.
 */
package kd.ebg.aqap.banks.szns.dc.services.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractCodelessDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 当日和历史明细查询
 */
public class DetailImpl extends AbstractCodelessDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "jdoe";
    }

    @Override
    public String getBizCode() {
        return "B2EActTrsQry";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银企直联交易明细查询", "DetailImpl_0", "ebg-aqap-banks-szns-dc", new Object[0]);
    }

    @Override
    public String getStructIdPacker() {
        // The message structure ID is the business code itself.
        return getBizCode();
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        // For example, if OpNo is op01, the URI becomes
        // /eweb/B2EActTrsQry.do?userPassword=op01&SIGDATA=1. setUri runs before the parent setup.
        String uri = "/eweb/" + this.getBizCode() + ".do?userPassword=";
        uri = uri + RequestContextUtils.getParameter().getBankParameter("OpNo")+ "&" + "SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }

    @Override
    public String getDateStr() {
        // Dates passed for this query are written like 2024-01-31.
        return "yyyy-MM-dd";
    }
}

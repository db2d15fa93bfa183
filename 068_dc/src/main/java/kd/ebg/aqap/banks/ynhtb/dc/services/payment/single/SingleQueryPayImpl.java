/*
 * Checks the status of a transfer sent by SinglePayImpl, one payment per request. pack calls
 * YnhtbPacker.packQuerySinglePay, which identifies the original payment by its batch sequence
 * number and the date stored when it was packed. parse hands the reply to
 * YnhtbParser.parseQuerySinglePay, and configFactory keeps the framework defaults and adds a
 * text/xml content type.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.payment.single;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * <p>
 * ------------------------------------------------------------------
 * 单笔交易状态查询
 * ------------------------------------------------------------------
 */
public class SingleQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return YnhtbPacker.packQuerySinglePay(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        return YnhtbParser.parseQuerySinglePay(bankPayRequest, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_author";
    }

    @Override
    public String getBizCode() {
        // Matches the TranCode that packQuerySinglePay puts in the head; the transfer being
        // queried was sent under 510001.
        return "510002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账交易状态查询。", "SingleQueryPayImpl_0", "ebg-aqap-banks-ynhtb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}

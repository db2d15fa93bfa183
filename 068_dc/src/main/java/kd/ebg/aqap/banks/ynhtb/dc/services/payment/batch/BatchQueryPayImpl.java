/*
 * Queries the status of a batch transfer already submitted to the bank (code 510004). It serves as
 * the follow-up query for both BatchPayImpl and SalaryPayImpl, which both return this class from
 * defaultQueryClass. The shared YnhtbPacker and YnhtbParser build and read the messages, and the
 * class sets an XML content type on the connection.
 */
package kd.ebg.aqap.banks.ynhtb.dc.services.payment.batch;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbPacker;
import kd.ebg.aqap.banks.ynhtb.dc.utils.YnhtbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class BatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    /**
     * It reports a batch size of 1, so each status query covers a single item rather than the 500
     * allowed on submission.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return YnhtbPacker.packQueryBatchPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return YnhtbParser.parseQueryBatchPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "510004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账交易状态查询", "BatchQueryPayImpl_0", "ebg-aqap-banks-ynhtb-dc", new Object[0]);
    }

    /**
     * The header is set after the base configuration, the same as in the submission classes.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}

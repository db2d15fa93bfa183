package kd.ebg.aqap.banks.gxnx.cmp.services.payment.querypay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Packer;
import kd.ebg.aqap.banks.gxnx.cmp.services.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * CBE005 转账结果查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return getBizCode() + "|#" + Packer.packQueryPay(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        Parser.parseQueryPay(bankPayRequest.getPaymentInfos(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE005";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账结果查询", "QueryPayImpl_CBE005", "ebg-aqap-banks-gxnx-cmp");
    }
}

/*
 * Queries the result of a batch transfer. Packing and parsing are handed to the shared CQB_DC
 * packer and parser, and getBizCode is sent as the transaction code of the signed message.
 */
package kd.ebg.aqap.banks.cqb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Packer;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

/***
 *
 * @Description 重庆银行 批量转账结果查询，按批量转账时上送的 OrderId 查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    /**
     * The same batch size as PayImpl: one query per batch that was sent.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The tests show the body holding only OrderId, which is the batch sequence ID the
        // transfer sent.
        return CQB_DC_Packer.packQueryBatchPay(bankPayRequest);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // In the tests, a Tstatus of 1 gives SUCCESS, 2 gives FAIL with FailureRea as the message,
        // and 7 gives SUBMITED. Any other status, and a non-zero ErrorCode, gives UNKNOWN.
        return CQB_DC_Parser.parseQueryBatchPay(bankPayRequest, rspStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "4407";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账结果查询", "QueryPayImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]);
    }
}

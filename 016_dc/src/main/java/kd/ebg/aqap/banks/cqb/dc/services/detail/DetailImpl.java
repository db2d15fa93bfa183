/*
 * Serves both current-day and historical account detail queries through one class, since it
 * implements IDetail and IHisDetail. It hands all message work to the shared CQB_DC packer and
 * parser. The platform signs the packed body first and then sends it to the bank under getBizCode
 * as the transaction code.
 */
package kd.ebg.aqap.banks.cqb.dc.services.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Packer;
import kd.ebg.aqap.banks.cqb.dc.services.CQB_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;

/***
 *
 * @Description 重庆银行 账户明细查询（当日及历史，一次查询不超过30天）
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // The tests show the packed body carrying the account and the BgnDate and EndDate of the
        // range. A bank.TEST_TIME property replaces both dates.
        return CQB_DC_Packer.createDetailMessage(bankDetailRequest);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        // The tests show TransMark "-" read as a debit and "+" as a credit. Any other mark, and
        // any ErrorCode other than 0000, raises an error.
        return CQB_DC_Parser.parseDetail(bankDetailRequest, rspStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Sent as the TransCode in the head of the signed message.
        return "4404";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户明细查询", "DetailImpl_0", "ebg-aqap-banks-cqb-dc", new Object[0]);
    }
}

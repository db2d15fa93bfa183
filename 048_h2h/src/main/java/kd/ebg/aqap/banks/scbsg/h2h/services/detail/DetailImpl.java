/*
 * Reads the account's stored statement lines from OverseaDetailRepository, filtered by the
 * context's custom ID, the request's date range, account number and bank currency, and turns each
 * into a DetailInfo. hisDetail returns detail's result, so today's and history queries share one
 * path. The credit/debit flag decides which amount carries the line's TxAmt, and the other amount
 * is zero. An unknown flag fails the whole query. pack and parse return null because nothing is
 * exchanged with the bank.
 */
package kd.ebg.aqap.banks.scbsg.h2h.services.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.repository.OverseaDetailRepository;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Today's and history details alike are the statement lines the CAMT.052/053 handlers stored from the
 * bank's files; no request goes to the bank.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // The repository is looked up from the Spring context on every call rather than held in a
        // field.
        OverseaDetailRepository repository = SpringContextUtil.getBean(OverseaDetailRepository.class);
        // The custom ID comes from EBContext.getContext(), so a context must be set before detail
        // runs.
        List<OverseaDetail> details = repository.queryDetail(EBContext.getContext().getCustomID(), request.getStartDate(),
                request.getEndDate(), request.getAcnt().getAccNo(), request.getBankCurrency());
        BankAcnt acnt = request.getAcnt();
        List<DetailInfo> detailList = new ArrayList<>(16);
        for (OverseaDetail overseaDetail : details) {
            DetailInfo detail = new DetailInfo();
            // Account number, name and bank name come from the request's BankAcnt, the same for
            // every line.
            detail.setAccNo(acnt.getAccNo());
            detail.setAccName(acnt.getAccName());
            detail.setBankName(acnt.getBankName());
            detail.setTransDate(overseaDetail.getTxDate());
            // The files give only the value date: the time is its midnight.
            detail.setTransTime(overseaDetail.getTxDate().atStartOfDay());
            // The flag is compared ignoring case. For example, a "credit" line of 20 gives credit
            // 20 and debit 0.
            if ("CREDIT".equalsIgnoreCase(overseaDetail.getCordFlag())) {
                detail.setCreditAmount(overseaDetail.getTxAmt());
                detail.setDebitAmount(BigDecimalHelper.ZERO);
            } else if ("DEBIT".equalsIgnoreCase(overseaDetail.getCordFlag())) {
                detail.setCreditAmount(BigDecimalHelper.ZERO);
                detail.setDebitAmount(overseaDetail.getTxAmt());
            } else {
                // Any other flag, null included since equalsIgnoreCase is then false, throws. The
                // lines built so far are discarded rather than guessing the direction.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "交易明细返回未知的借贷标志[%1$s],无法确定该笔交易的借贷类型。", "DetailImpl_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]),
                        overseaDetail.getCordFlag()));
            }
            detail.setCurrency(overseaDetail.getCurrency());
            detail.setExplanation(overseaDetail.getExplanation());
            detailList.add(detail);
        }
        return new EBBankDetailResponse(detailList);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // Both queries read the same stored statement lines, so only the request's date range
        // tells them apart.
        return detail(request);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String response) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "detail";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}

package kd.ebg.aqap.business.detail.atomic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.repository.OverseaDetailRepository;
import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the platform's detail template for overseas banks whose statements come as files
 * (read by the connector's file handlers) and whose messages are configured, not coded: where pack
 * gives no message, the statement lines are the ones the handlers stored for the account and dates.
 */
public abstract class AbstractCodelssForeignDetailImpl extends AbstractDetailImpl {
    @Override
    public EBBankDetailResponse process(BankDetailRequest request) {
        String message = pack(request);
        if (message != null) {
            return parse(request, doExchange(message));
        }
        List<DetailInfo> details = new ArrayList<>();
        for (OverseaDetail stored : SpringContextUtil.getBean(OverseaDetailRepository.class).queryDetail(
                EBContext.getContext().getCustomID(), request.getStartDate(), request.getEndDate(),
                request.getAcnt().getAccNo(), request.getBankCurrency())) {
            DetailInfo detail = new DetailInfo();
            detail.setAccNo(stored.getNumber());
            detail.setCurrency(stored.getCurrency());
            detail.setTransDate(stored.getTxDate());
            detail.setTransTime(stored.getTxDate().atStartOfDay());
            boolean credit = "CREDIT".equalsIgnoreCase(stored.getCordFlag());
            detail.setCreditAmount(credit ? stored.getTxAmt() : BigDecimal.ZERO);
            detail.setDebitAmount(credit ? BigDecimal.ZERO : stored.getTxAmt());
            detail.setBalance(stored.getBalance());
            detail.setOppAccNo(stored.getBenefitAccNo());
            detail.setOppAccName(stored.getBenefitAccName());
            detail.setOppBankName(stored.getBenefitBankName());
            detail.setExplanation(stored.getExplanation());
            detail.setBankDetailNo(stored.getDetail_no());
            details.add(detail);
        }
        return new EBBankDetailResponse(details);
    }
}

/*
 * Serves both current and historical transaction-detail queries from statement rows already stored
 * in the repository. It loads the stored OverseaDetail rows for the customer, date range, account
 * and currency, and maps each one to a DetailInfo. The debit or credit side comes from the row's
 * flag word, and the bank reference kept in extField1 is passed on to Helper.fetchPayments. No
 * bank request is sent, so pack and parse return null.
 */
package kd.ebg.aqap.banks.uobsg.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uobsg.dc.utils.Helper;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        EBContext tlContext = EBContext.getContext();
        OverseaDetailRepository bean = SpringContextUtil.getBean(OverseaDetailRepository.class);
        // The customer ID comes from the thread's EBContext, while the date range, account number
        // and currency come from the request.
        List<OverseaDetail> queryDetail = bean.queryDetail(tlContext.getCustomID(),
                startDate, endDate, request.getAcnt().getAccNo(), request.getBankCurrency());
        List<DetailInfo> parseDetail = parseDetail(request, queryDetail);

        return new EBBankDetailResponse(parseDetail);
    }

    /**
     * Account number, name and bank name come from the request's account, not the stored row, so
     * every returned item carries the requested account's details. A single row with an unknown
     * flag aborts the whole list.
     */
    private List<DetailInfo> parseDetail(BankDetailRequest request, List<OverseaDetail> lists) {

        BankAcnt acnt = request.getAcnt();
        List<DetailInfo> detailList = new ArrayList<>(16);
        for (int i = 0; i < lists.size(); i++) {
            OverseaDetail overseaDetail = lists.get(i);
            DetailInfo detail = new DetailInfo();

            detail.setAccNo(acnt.getAccNo());//ACCOUNT_NUMBER
            detail.setAccName(acnt.getAccName());
            detail.setBankName(acnt.getBankName());
            detail.setTransDate(overseaDetail.getTxDate());//TRANSACTIONDATE
            // Stored rows carry only a date, so the transaction time is set to midnight of that
            // date.
            detail.setTransTime(overseaDetail.getTxDate().atTime(0, 0, 0));


            String cdFlag = overseaDetail.getCordFlag();//CD
            BigDecimal amount = overseaDetail.getTxAmt(); //Value
            // Only the words CREDIT and DEBIT are accepted, in any letter case. The amount goes to
            // one side and zero to the other. A null or other flag throws, and so does a row whose
            // statement mark the handler could not classify.
            if ("CREDIT".equalsIgnoreCase(cdFlag)) {
                detail.setCreditAmount(amount);
                detail.setDebitAmount(BigDecimalHelper.ZERO);
            } else if ("DEBIT".equalsIgnoreCase(cdFlag)) {
                detail.setCreditAmount(BigDecimalHelper.ZERO);
                detail.setDebitAmount(amount);
            } else {
                throw EBExceiptionUtil
                        .serviceException(String.format(ResManager.loadKDString("交易明细返回未知的'借贷标志':%1$s,无法确定该笔交易的借贷类型。", "DetailImpl_0", "ebg-aqap-banks-uobsg-dc", new Object[0]), cdFlag));
            }
            String txCurrency = overseaDetail.getCurrency();
            detail.setCurrency(txCurrency);//CURRENCY
            BigDecimal balance = overseaDetail.getBalance();
            // The balance is set only when the stored row has one. The handler fills it through
            // calcBalance.
            if (balance != null) {
                detail.setBalance(balance);
            }
            //对方账号
            String oppAcntNo = overseaDetail.getBenefitAccNo();//ExtActNoName
            //对方户名
            String oppAcntName = overseaDetail.getBenefitAccName();//Benefit
            //对方银行名称
            String oppBankName = overseaDetail.getBenefitBankName();//BenefitBankName
            // In this module the handler fills only the counterparty name (from field 61's ninth
            // component). Account number and bank name are copied as stored.
            detail.setOppAccNo(oppAcntNo);
            detail.setOppAccName(oppAcntName);
            detail.setOppBankName(oppBankName);
            //用途--摘要
            String explanation = overseaDetail.getExplanation();//POST_EXPLANATION
            detail.setExplanation(explanation);
            logger.info("明细的银行批次号是{}", overseaDetail.getExtField1());
            // extField1 holds field 61's seventh component, trimmed and lower-cased by the
            // handler. Here it is logged as the bank batch number and handed to
            // Helper.fetchPayments together with the DetailInfo being built.
            Helper.fetchPayments(overseaDetail.getExtField1(), detail);
            detailList.add(detail);

        }
        return detailList;
    }

    /**
     * Uses the same repository query and mapping as detail(), so historical and current requests
     * for the same range return the same rows.
     */
    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {

        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        EBContext tlContext = EBContext.getContext();
        OverseaDetailRepository bean = SpringContextUtil.getBean(OverseaDetailRepository.class);
        List<OverseaDetail> queryDetail = bean
                .queryDetail(tlContext.getCustomID(), startDate, endDate, request.getAcnt().getAccNo(), request.getBankCurrency());
        List<DetailInfo> parseDetail = parseDetail(request, queryDetail);

        return new EBBankDetailResponse(parseDetail);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String packRetData) {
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

/*
 * Answers both current and historical transaction-detail queries from overseas detail rows read
 * through OverseaDetailRepository; no bank message is built here. detail and hisDetail each take
 * the customer ID from the current EBContext, query stored rows by date range, account number and
 * currency, and pass them to parseDetail. parseDetail turns each row into a DetailInfo, taking
 * account, account name and bank name from the request's account. pack, parse and the descriptive
 * hooks return null.
 */
package kd.ebg.aqap.banks.dbs.h2h.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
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
 * 流水明细查询实现类
 *
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * 根据请求包返回响应包
     *
     * @param request 交易明细查询请求类
     * @return 明细查询响应
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        //从请求包中获取开始和结束时间
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        //按客户、账号、币种查询已保存的海外明细
        EBContext context = EBContext.getContext();
        // The repository is fetched from the Spring context on every call, so the Spring context
        // must be up whenever a query runs.
        OverseaDetailRepository bean = SpringContextUtil.getBean(OverseaDetailRepository.class);
        List<OverseaDetail> overseaDetails = bean.queryDetail(context.getCustomID(), startDate, endDate, request.getAcnt().getAccNo(), request.getBankCurrency());
        // One row with an unrecognised debit/credit flag makes parseDetail throw, so the whole
        // query fails instead of returning the rows converted so far.
        List<DetailInfo> detailInfos = parseDetail(request, overseaDetails);
        return new EBBankDetailResponse(detailInfos);

    }

    /**
     * 将海外明细记录转换为明细信息
     *
     * @param request 交易明细查询请求类
     * @param lists 海外明细记录
     */
    private List<DetailInfo> parseDetail(BankDetailRequest request, List<OverseaDetail> lists) {
        //从请求包中获取我方账号信息
        BankAcnt acnt = request.getAcnt();
        // The capacity of 16 only sizes the list; one DetailInfo is appended per stored row, in
        // the order the repository returned them.
        List<DetailInfo> detailList = new ArrayList<>(16);
        // An empty row list gives an empty response. The list must not be null, because size() is
        // called on it.
        for (int i = 0; i < lists.size(); i++) {
            OverseaDetail overseaDetail = lists.get(i);
            DetailInfo detail = new DetailInfo();
            // 账号
            detail.setAccNo(acnt.getAccNo());
            // 账号名称
            detail.setAccName(acnt.getAccName());
            // 银行名称
            detail.setBankName(acnt.getBankName());
            //交易日期
            detail.setTransDate(overseaDetail.getTxDate());
            // 交易时间，需要有值，否则无法排序
            detail.setTransTime(overseaDetail.getTxDate().atTime(0, 0, 0));
            //借贷标志
            String cdFlag = overseaDetail.getCordFlag();
            //交易金额
            BigDecimal Amount = overseaDetail.getTxAmt();
            // The flag test ignores case, so "credit" also counts as CREDIT. The unused side is
            // set to zero: a DEBIT row of 100.00 gives debit 100.00 and credit 0.
            if ("CREDIT".equalsIgnoreCase(cdFlag)) {
                //贷方
                detail.setCreditAmount(Amount);
                detail.setDebitAmount(BigDecimalHelper.ZERO);
            } else if ("DEBIT".equalsIgnoreCase(cdFlag)) {
                //借方
                detail.setCreditAmount(BigDecimalHelper.ZERO);
                detail.setDebitAmount(Amount);
            } else {
                // Any other flag, null included (equalsIgnoreCase(null) is false), raises a
                // service exception whose message carries the flag value.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                        "交易明细返回未知的借贷标志[%1$s],无法确定该笔交易的借贷类型", "DetailImpl_0", "ebg-aqap-banks-dbs-h2h"), cdFlag));
            }
            //币种
            String txCurrency = overseaDetail.getCurrency();
            detail.setCurrency(txCurrency);
            //余额
            BigDecimal balance = overseaDetail.getBalance();
            // A null stored balance is not copied, so the DetailInfo keeps whatever balance it had
            // at construction.
            if (balance != null) {
                detail.setBalance(balance);
            }
            //对方账号
            String oppAcntNo = overseaDetail.getBenefitAccNo();
            //对方户名
            String oppAcntName = overseaDetail.getBenefitAccName();
            //对方银行名称
            String oppBankName = overseaDetail.getBenefitBankName();
            // Counterparty fields come straight from the beneficiary columns; null values are
            // passed through unchanged.
            detail.setOppAccNo(oppAcntNo);
            detail.setOppAccName(oppAcntName);
            detail.setOppBankName(oppBankName);
            //备注
            String explanination = overseaDetail.getExplanation();
            detail.setExplanation(explanination);
            // The row's detail_no is kept twice: as a one-key JSON string such as
            // {"detail_no":"D1"} and as the receipt number.
            JSONObject detailJson = new JSONObject();
            detailJson.put("detail_no", overseaDetail.getDetail_no());
            detail.setJsonMap(detailJson.toJSONString());
            detail.setReceiptNo(overseaDetail.getDetail_no());
            detailList.add(detail);
        }
        return detailList;
    }


    /**
     * 历史明细
     *
     * @param request 交易明细查询请求类
     * @return 明细查询响应
     */
    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        //从请求包中获取开始和结束时间
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        //按客户、账号、币种查询已保存的海外明细
        EBContext context = EBContext.getContext();
        // Same lookup and conversion as detail, so a historical query and a current query with the
        // same request return the same rows.
        OverseaDetailRepository bean = SpringContextUtil.getBean(OverseaDetailRepository.class);
        List<OverseaDetail> overseaDetails = bean.queryDetail(context.getCustomID(), startDate, endDate, request.getAcnt().getAccNo(), request.getBankCurrency());
        List<DetailInfo> detailInfos = parseDetail(request, overseaDetails);
        return new EBBankDetailResponse(detailInfos);
    }


    /**
     * Neither query above goes through pack or parse, and both return null.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String s) {
        return null;
    }

    /**
     * The developer, business code and business description hooks also return null.
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}

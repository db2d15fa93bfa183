/*
 * Chooses the payment implementation class for a payment and records its route. When isPay holds,
 * a same-bank payment with more than one item goes to BatchPayImpl, and a cross-bank or
 * single-item payment goes to SinglePayImpl. When isPay_for_salary holds, salary items go to
 * SalaryPayImpl and the rest go to BatchPayImpl. Any other type throws a service exception that
 * names the sub business type. The choice is stored on the payment through setImplClassName, and
 * appendData runs that binding before it calls setPayRouteTrace.
 */
package kd.ebg.aqap.banks.bod.cmp.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bod.cmp.service.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.bod.cmp.service.payment.single.SinglePayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款前处理类，根据付款数据绑定实际的业务实现类
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    /**
     * 绑定业务实现类并记录付款路由
     */
    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    /**
     * 按业务类型、笔数及是否同行选择业务实现类
     */
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay(paymentInfo)) {

            // For example, three items to the same bank pick BatchPayImpl, while three items to
            // another bank or one item to the same bank pick SinglePayImpl.
            if (paymentInfo.getTotalCount() > 1 && isSameBank(paymentInfo)) { //批量 同行
                setImplClassName(paymentInfo, BatchPayImpl.class.getName());
            } else if (!isSameBank(paymentInfo) || paymentInfo.getTotalCount() == 1) { //跨行或者单笔 流到单笔的处理类
                setImplClassName(paymentInfo, SinglePayImpl.class.getName());
            }

        } else if (isPay_for_salary(paymentInfo)) {

            if(UseConvertor.isSalary(paymentInfo)){  //工资
                setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
            }  else if (! UseConvertor.isSalary(paymentInfo)) { //批量

                setImplClassName(paymentInfo, BatchPayImpl.class.getName());

            }

        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_0", "ebg-aqap-banks-bod-cmp"), paymentInfo.getSubBizType()));
        }
        // The returned object is the new instance created above; the chosen class name was passed
        // with paymentInfo to setImplClassName, not set on this object.
        return busiImplInfo;
    }


    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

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

    /**
     * Returns true for every payment, so this pretreatment applies whatever the payment contains.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}

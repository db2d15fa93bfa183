/*
 * Checks a payment before it is sent. For urgent payments routed to CompanyPayImpl, it looks up
 * the receiving bank's clearing number by bank name. It writes that number into the income CNAPS
 * field, which CompanyPayImpl.pack sends as rcv_bank_no.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractCheckImpl;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.Rule;
import kd.ebg.aqap.common.model.repository.SettBankKeyWordsRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class NJBPreCheck extends AbstractCheckImpl {

    public List<Rule> rule(PaymentInfo paymentInfo) {
        // 加急付款时需要根据对方行名称匹配对方开户行清算行行号
        if (paymentInfo.getImplClassName().equalsIgnoreCase(CompanyPayImpl.class.getName())
                && paymentInfo.is2Urgent()) {
            String bankName = paymentInfo.getIncomeBankName();
            SettBankKeyWordsRepository settBankKeyWordsRepository = SpringContextUtil.getBean(SettBankKeyWordsRepository.class);
            // The lookup key is the income bank name. When no number is found, a single failing
            // Rule is returned and the CNAPS field stays untouched.
            String recBankNo = settBankKeyWordsRepository.matchBankNoByKey(bankName);
            if (StringUtils.isEmpty(recBankNo)) {
                return Lists.newArrayList(new Rule(false, ResManager.loadKDString("加急付款时需要使用清算行行号，请在查询与支付内维护收款行清算行行号信息。",
                        "NJBPreCheck_0", "ebg-aqap-banks-njb-dc")));
            }
            paymentInfo.setIncomeCnaps(recBankNo);
            return Lists.newArrayList();
        }
        // Non-urgent payments and payments for other implementations get an empty rule list.
        return Lists.newArrayList();
    }


}

/*
 * Validates the payment fields this bank requires before a payment is sent. rule returns three
 * Rule results, each pairing a pass flag with a localized message, and isNotContainChinese
 * supplies the payee-name test.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractCheckImpl;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.Rule;
import kd.ebg.egf.common.utils.string.StringUtils;

public class ICBCCheck extends AbstractCheckImpl {
    /**
     * 此接口用于银行独有付款要素校验
     */
    @Override
    public List<Rule> rule(PaymentInfo paymentInfo) {
        List<Rule> rules = new ArrayList<>(4);
        String payee = paymentInfo.getIncomeAccName();
        boolean incomeAddressEmpty = StringUtils.isEmpty(paymentInfo.getIncomeAddress());
        boolean bankAddressEmpty = StringUtils.isEmpty(paymentInfo.getBankAddress());
        Rule accNameRule;
        // The name check is waived only for same-bank payments that are not overseas payments, so
        // an overseas payment is checked even when is2SameBank is true.
        if (!BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType())
                && paymentInfo.is2SameBank()) {
            //同行代发不做判断
            accNameRule = new Rule(true, "");
        } else {
            // The emptiness test is evaluated first, so isNotContainChinese never receives a null
            // or empty payee from here.
            accNameRule = new Rule(!StringUtils.isEmpty(payee) && isNotContainChinese(payee),
                    ResManager.loadKDString("收款方户名为空或包含中文、中文符号。", "ICBCCheck_0",
                            "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        rules.add(new Rule(!incomeAddressEmpty, ResManager.loadKDString("收款方地址不能为空。", "ICBCCheck_1",
                "ebg-aqap-banks-icbcasia-dc", new Object[0])));
        rules.add(new Rule(!bankAddressEmpty, ResManager.loadKDString("付款方地址不能为空。",
                "ICBCCheck_2", "ebg-aqap-banks-icbcasia-dc", new Object[0])));
        rules.add(accNameRule);

        return rules;
    }

    public static boolean isNotContainChinese(String str) {
        // Matches any character from U+4E00 to U+9FA5 or one of the listed full-width punctuation
        // marks; for example "ABC Ltd" passes and "ABC公司" fails.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5！，。（）《》“”？：；【】]");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find())
            return false;
        else
            return true;
    }
}

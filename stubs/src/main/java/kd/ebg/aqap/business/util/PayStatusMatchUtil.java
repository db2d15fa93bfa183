package kd.ebg.aqap.business.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the platform: matches a batch's states back to its payments where several items look
 * the same (same payee account, name and amount). Before parsing, the keys shared by several items go
 * to the request context's result under "HashSetKeys", with an empty "bankDateMap" where the
 * connector collects, per key, one payment carrying each state the bank gave; afterwards those states
 * are handed out to the items of each key in order.
 */
public class PayStatusMatchUtil {
    private static final String KEYS = "HashSetKeys";
    private static final String BANK_DATA = "bankDateMap";

    /** The key of a payment: payee account, payee name, amount with two decimals (and payer account, explanation). */
    public static String getKeyByPaymentInfo(PaymentInfo paymentInfo, boolean withPayer, boolean withExplanation) {
        StringBuilder key = new StringBuilder();
        key.append(paymentInfo.getIncomeAccNo()).append(paymentInfo.getIncomeAccName());
        BigDecimal amount = paymentInfo.getAmount();
        key.append(amount == null ? null : amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        if (withPayer) {
            key.append(paymentInfo.getAccNo());
        }
        if (withExplanation) {
            key.append(paymentInfo.getExplanation());
        }
        return key.toString();
    }

    /** Puts the keys shared by several payments of the batch into the context's result. */
    @SuppressWarnings("unchecked")
    public static void preBatchSameItemCheck(List<PaymentInfo> paymentInfos, boolean withPayer, boolean withExplanation) {
        Set<String> seen = new HashSet<>();
        Set<String> shared = new HashSet<>();
        for (PaymentInfo p : paymentInfos) {
            String key = getKeyByPaymentInfo(p, withPayer, withExplanation);
            if (!seen.add(key)) {
                shared.add(key);
            }
        }
        EBContext context = EBContext.getContext();
        Map<String, Object> result = context.getResult() instanceof Map
                ? (Map<String, Object>) context.getResult() : new HashMap<>();
        result.put(KEYS, shared);
        result.put(BANK_DATA, new HashMap<String, List<PaymentInfo>>());
        context.setResult(result);
    }

    /** Hands the states collected per shared key out to the payments of that key, in order, and clears them. */
    @SuppressWarnings("unchecked")
    public static void backBatchSameItemHandler(List<PaymentInfo> paymentInfos, boolean withPayer, boolean withExplanation) {
        EBContext context = EBContext.getContext();
        if (!(context.getResult() instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) context.getResult();
        Set<String> shared = (Set<String>) result.get(KEYS);
        Map<String, List<PaymentInfo>> bankData = (Map<String, List<PaymentInfo>>) result.get(BANK_DATA);
        if (shared != null && bankData != null) {
            Map<String, Integer> handedOut = new HashMap<>();
            for (PaymentInfo p : paymentInfos) {
                String key = getKeyByPaymentInfo(p, withPayer, withExplanation);
                List<PaymentInfo> states = bankData.get(key);
                if (!shared.contains(key) || states == null) {
                    continue;
                }
                int next = handedOut.merge(key, 1, Integer::sum) - 1;
                if (next < states.size()) {
                    PaymentInfo state = states.get(next);
                    EBGBusinessUtils.setPaymentState(p, state.getState(), state.getStateMsg(), state.getBankStatus(),
                            state.getBankMsg());
                }
            }
        }
        result.remove(KEYS);
        result.remove(BANK_DATA);
        context.setResult(result);
    }
}

package kd.ebg.aqap.business.payment.atomic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Stand-in for the platform: runs one round per batch of at most the service's batch size; the rounds'
 * payments come back together, with the first extra data a round gave.
 */
final class PayBatches {
    private PayBatches() {
    }

    static EBBankPayResponse run(BankPayRequest request, int batchSize,
                                 Function<BankPayRequest, EBBankPayResponse> round) {
        List<PaymentInfo> all = request.getPaymentInfos();
        if (batchSize <= 0 || all.size() <= batchSize) {
            return orRequest(round.apply(request), request);
        }
        EBBankPayResponse done = new EBBankPayResponse();
        for (int from = 0; from < all.size(); from += batchSize) {
            BankPayRequest batch = new BankPayRequest(new ArrayList<>(all.subList(from, Math.min(from + batchSize, all.size()))));
            batch.setAcnt(request.getAcnt());
            batch.setHeader(request.getHeader());
            EBBankPayResponse response = orRequest(round.apply(batch), batch);
            done.getPaymentInfos().addAll(response.getPaymentInfos());
            if (done.getExtData() == null) {
                done.setExtData(response.getExtData());
            }
        }
        return done;
    }

    /** A round that gave no payments back leaves them as they are in the request. */
    private static EBBankPayResponse orRequest(EBBankPayResponse response, BankPayRequest request) {
        if (response == null) {
            return new EBBankPayResponse(request.getPaymentInfos());
        }
        if (response.getPaymentInfos() == null) {
            response.setPaymentInfos(request.getPaymentInfos());
        }
        return response;
    }
}

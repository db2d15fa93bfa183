package kd.ebg.aqap.banks.nyb.dc.service.util;

/**
 * The bank front-end's Hessian service at the configured URI: takes one request message and
 * answers the reply message.
 */
public interface DealService {
    /**
     * One call per request message; the returned string is the bank's whole reply message.
     */
    String transfer(String content);
}

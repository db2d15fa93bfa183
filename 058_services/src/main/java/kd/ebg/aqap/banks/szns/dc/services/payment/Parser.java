/*
 * Reads the return code and message from the Head of a parsed bank response into a BankResponse.
 * Callers decide success from the code.
 */
package kd.ebg.aqap.banks.szns.dc.services.payment;

import java.math.BigDecimal;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.sdk.ebg.trd.exception.SDKException;
import kd.sdk.ebg.trd.jdom.SDKElement;
import kd.sdk.ebg.trd.jdom.SDKElementUtil;

public class Parser {
    /**
     * A zero value with scale 2, i.e. 0.00.
     */
    public static final BigDecimal ZERO = new BigDecimal("0.00");
    public static BankResponse parseHeader(SDKElement root){

        // If root has no Head, head is null and the lookup below depends on how SDKElementUtil
        // handles null.
        try {
            BankResponse rsp = new BankResponse();
            SDKElement head = root.getChild("Head");
            String iBSReturnCode= SDKElementUtil.getChildTextTrim(head, "IBSReturnCode");
            String iBSReturnMsg= SDKElementUtil.getChildTextTrim(head, "IBSReturnMsg");

            rsp.setResponseCode(iBSReturnCode);
            rsp.setResponseMessage(iBSReturnMsg);
            return rsp;
        }catch (SDKException e){
            // SDK parsing failures are rethrown as the framework's service exception, so callers
            // do not need to catch SDKException.
            throw  EBExceiptionUtil.serviceException(e);
        }
    }
}

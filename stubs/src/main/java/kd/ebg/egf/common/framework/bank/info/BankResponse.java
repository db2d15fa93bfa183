package kd.ebg.egf.common.framework.bank.info;

import lombok.Data;

/** Stand-in for the platform: a bank reply's code and message. */
@Data
public class BankResponse {
    private String responseCode;
    private String responseMessage;
}

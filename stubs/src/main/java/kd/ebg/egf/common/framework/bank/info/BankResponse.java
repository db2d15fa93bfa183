package kd.ebg.egf.common.framework.bank.info;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Stand-in for the platform: a bank reply's code and message. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BankResponse {
    private String responseCode;
    private String responseMessage;
}

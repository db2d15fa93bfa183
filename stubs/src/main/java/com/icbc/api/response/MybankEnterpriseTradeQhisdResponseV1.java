package com.icbc.api.response;

import java.util.List;

import com.icbc.api.IcbcResponse;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: one page of the history detail reply; a non-empty nextTag asks for more. */
@Getter
@Setter
public class MybankEnterpriseTradeQhisdResponseV1 extends IcbcResponse {
    private String accountNo;
    private String accountName;
    private String nextTag;
    private List<MybankEnterpriseTradeQhisdResponseRdV1> rd;

    /** One statement line; amounts in cents. */
    @Getter
    @Setter
    public static class MybankEnterpriseTradeQhisdResponseRdV1 {
        private String date;
        private String tradeTime;
        private String thCurrency;
        private String recipAccountNo;
        private String recipName;
        private String recipBkName;
        private String summary;
        private Long debitAmount;
        private Long creditAmount;
        private Long balance;
        private String mediaId;
        private String onlySequence;
    }
}

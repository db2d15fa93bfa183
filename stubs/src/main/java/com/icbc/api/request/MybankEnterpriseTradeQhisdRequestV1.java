package com.icbc.api.request;

import com.icbc.api.AbstractIcbcRequest;
import com.icbc.api.BizContent;
import com.icbc.api.response.MybankEnterpriseTradeQhisdResponseV1;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the account history detail query (QHISD) request, paged by nextTag. */
public class MybankEnterpriseTradeQhisdRequestV1 extends AbstractIcbcRequest<MybankEnterpriseTradeQhisdResponseV1> {

    @Override
    public Class<MybankEnterpriseTradeQhisdResponseV1> getResponseClass() {
        return MybankEnterpriseTradeQhisdResponseV1.class;
    }

    /** The account, date range and page to query. */
    @Getter
    @Setter
    public static class MybankEnterpriseTradeQhisdRequestBizV1 implements BizContent {
        private String transCode;
        private String accountNo;
        private String currency;
        private String bankType;
        private String beginDate;
        private String endDate;
        private String tranDate;
        private String tranTime;
        private String fSeqno;
        private String nextTag;

        public String getfSeqno() {
            return fSeqno;
        }

        public void setfSeqno(String fSeqno) {
            this.fSeqno = fSeqno;
        }
    }
}

package com.icbc.api.request;

import com.icbc.api.AbstractIcbcRequest;
import com.icbc.api.BizContent;
import com.icbc.api.response.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the global cash management payment query (QGLBPAY) request. */
public class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestV1
        extends AbstractIcbcRequest<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1> {

    @Override
    public Class<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1> getResponseClass() {
        return MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1.class;
    }

    /** The query header and the sequence number of the batch asked for. */
    @Getter
    @Setter
    public static class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryRequestBizV1 implements BizContent {
        private String transCode;
        private String tranDate;
        private String tranTime;
        private String language;
        private String fSeqNo;
        private String qryfSeqno;

        public String getfSeqNo() {
            return fSeqNo;
        }

        public void setfSeqNo(String fSeqNo) {
            this.fSeqNo = fSeqNo;
        }
    }
}

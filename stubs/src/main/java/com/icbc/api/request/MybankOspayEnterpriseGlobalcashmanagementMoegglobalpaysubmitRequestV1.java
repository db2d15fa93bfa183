package com.icbc.api.request;

import java.util.List;

import com.icbc.api.AbstractIcbcRequest;
import com.icbc.api.BizContent;
import com.icbc.api.response.MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the global cash management payment submit (GLOBALPAY) request. */
public class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestV1
        extends AbstractIcbcRequest<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1> {

    @Override
    public Class<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1> getResponseClass() {
        return MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitResponseV1.class;
    }

    /** The batch header (amounts in cents) and its payment rows. */
    @Getter
    @Setter
    public static class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestBizV1 implements BizContent {
        private String transCode;
        private String tranDate;
        private String tranTime;
        private String language;
        private String fSeqNo;
        private String zipFlag;
        private Integer totalNum;
        private Long totalAmt;
        private List<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestRdV1> rd;

        public String getfSeqNo() {
            return fSeqNo;
        }

        public void setfSeqNo(String fSeqNo) {
            this.fSeqNo = fSeqNo;
        }
    }

    /** One payment; amount in cents. */
    @Getter
    @Setter
    public static class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpaysubmitRequestRdV1 {
        private String iSeqNo;
        private String uniBusiId;
        private String settleMode;
        private String agentNo;
        private String payerAccountNo;
        private String payerAccountName;
        private String payerBankBic;
        private String currency;
        private String busType;
        private Long amount;
        private String sysIoFlag;
        private String payeeAccountNo;
        private String payeeAccountName;
        private String payeeBankBic;
        private String payeeCountry;

        public String getiSeqNo() {
            return iSeqNo;
        }

        public void setiSeqNo(String iSeqNo) {
            this.iSeqNo = iSeqNo;
        }
    }
}

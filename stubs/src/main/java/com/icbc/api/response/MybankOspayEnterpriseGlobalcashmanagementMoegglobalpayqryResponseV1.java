package com.icbc.api.response;

import java.util.List;

import com.icbc.api.IcbcResponse;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the payment query reply, one row per payment of the batch. */
@Getter
@Setter
public class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseV1 extends IcbcResponse {
    private List<MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseRdV1> rd;

    /** One payment's result and message. */
    @Getter
    @Setter
    public static class MybankOspayEnterpriseGlobalcashmanagementMoegglobalpayqryResponseRdV1 {
        private String iSeqNo;
        private String result;
        private String iRetMsg;

        public String getiSeqNo() {
            return iSeqNo;
        }

        public void setiSeqNo(String iSeqNo) {
            this.iSeqNo = iSeqNo;
        }

        public String getiRetMsg() {
            return iRetMsg;
        }

        public void setiRetMsg(String iRetMsg) {
            this.iRetMsg = iRetMsg;
        }
    }
}

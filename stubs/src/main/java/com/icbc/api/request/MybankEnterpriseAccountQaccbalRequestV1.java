package com.icbc.api.request;

import java.util.List;

import com.icbc.api.AbstractIcbcRequest;
import com.icbc.api.BizContent;
import com.icbc.api.response.MybankEnterpriseAccountQaccbalResponseV1;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the bank's open-API SDK: the account balance query (QACCBAL) request. */
public class MybankEnterpriseAccountQaccbalRequestV1 extends AbstractIcbcRequest<MybankEnterpriseAccountQaccbalResponseV1> {

    @Override
    public Class<MybankEnterpriseAccountQaccbalResponseV1> getResponseClass() {
        return MybankEnterpriseAccountQaccbalResponseV1.class;
    }

    /** The query's header fields and its account rows. */
    @Getter
    @Setter
    public static class MybankEnterpriseAccountQaccbalRequestBizV1 implements BizContent {
        private String transCode;
        private String cis;
        private String bankCode;
        private String loginId;
        private String tranDate;
        private String tranTime;
        private String fSeqno;
        private Integer totalNum;
        private List<MybankEnterpriseAccountQaccbalRequestRdV1> rd;

        public String getfSeqno() {
            return fSeqno;
        }

        public void setfSeqno(String fSeqno) {
            this.fSeqno = fSeqno;
        }
    }

    /** One account to query. */
    @Getter
    @Setter
    public static class MybankEnterpriseAccountQaccbalRequestRdV1 {
        private String iSeqno;
        private String accountNo;
        private String currency;
        private String bankType;

        public String getiSeqno() {
            return iSeqno;
        }

        public void setiSeqno(String iSeqno) {
            this.iSeqno = iSeqno;
        }
    }
}

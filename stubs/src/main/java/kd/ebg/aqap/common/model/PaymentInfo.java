package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import lombok.Data;

/** Stand-in for the platform: one payment, what the connector reads of it and the state it sets. */
@Data
public class PaymentInfo {
    private String bankBatchSeqID;
    private String bankDetailSeqID;
    private String subBizType;
    private String accNo;
    private String accName;
    private String currency;
    private BigDecimal amount;
    private String incomeAccNo;
    private String incomeAccName;
    private String incomeBankName;
    private String incomeCnaps;
    private String explanation;
    private LocalDateTime bookingTime;
    private boolean urgent;
    private boolean individual;
    private String bookFlag;
    private String implClassName;
    private String payRouteTrace;
    private PaymentState state;
    private String stateMsg;
    private String bankStatus;
    private String bankMsg;
    /** Fields a connector keeps with the payment between calls (PaymentInfoSysFiled). */
    private Map<String, String> sysFields = new HashMap<>();

    public String getBankBatchSeqId() {
        return bankBatchSeqID;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqID;
    }

    public boolean is2Urgent() {
        return urgent;
    }

    public boolean is2Individual() {
        return individual;
    }
}

package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import lombok.Data;

/** Stand-in for the platform: one payment, what the connector reads of it and the state it sets. */
@Data
public class PaymentInfo {
    private String id;
    private String customID;
    private String bankBatchSeqID;
    private String bankDetailSeqID;
    private String batchSeqID;
    private String detailSeqID;
    private String packageId;
    private String packageKey;
    private String bizType;
    private String subBizType;
    private String businessTypeCode;
    private String paymentMethod;
    private String serviceLevel;
    private String accNo;
    private String accName;
    private String accDept;
    private String accCity;
    private String accProvince;
    private String accCountry;
    private String areaCode;
    private String bankName;
    private String bankAddress;
    private String payerAddress;
    private String currency;
    private String isoCurrencyCode;
    private String payCurrency;
    private BigDecimal amount;
    private BigDecimal actualAmount;
    private BigDecimal totalAmount;
    private Integer totalCount;
    private String incomeAccNo;
    private String incomeAccName;
    private String incomeAccDept;
    private String incomeAddress;
    private String incomeAreaCode;
    private String incomeBankName;
    private String incomeBankAddress;
    private String incomeCnaps;
    private String incomeSwiftCode;
    private String incomeBankLocalClearingCode;
    private String incomeBankLocalClearingBranchCode;
    private String incomeBankLocalClearingBranchSubCode;
    private String incomeCity;
    private String incomeProvince;
    private String incomeCountry;
    private String payeeBankCode;
    private String explanation;
    private String useCN;
    private String useCode;
    private String transactionRemarks;
    private String feeType;
    private String payerFeeType;
    private String payerFeeAccNo;
    private String contractNo;
    private BigDecimal contractAmount;
    private String invoiceNo;
    private String emails;
    private String mobiles;
    private LocalDateTime bookingTime;
    private LocalDateTime requestTime;
    private LocalDateTime insertTime;
    private LocalDateTime submitSuccessTime;
    private LocalDate payFinishDate;
    private Boolean urgent;
    private Boolean individual;
    private Boolean sameBank;
    private Boolean sameCity;
    /** Whether the payment may be sent merged with others of its batch. */
    private Boolean merge;
    /** "true" or "false": whether the pretreatment routed the payment as one to a person. */
    private String toIndividual;
    private String bookFlag;
    private String implClassName;
    private String queryImplClassName;
    private String payRouteTrace;
    /** The flag a connector wrote into the remark sent to the bank, to match the statement line later. */
    private String kdFlagID;
    private PaymentState state;
    private String stateMsg;
    private String bankStatus;
    private String bankMsg;
    private String bankRefID;
    private String bankSerialNo;
    private String backErrorMsg;
    /** Whether the platform is to stop querying the payment's state. */
    private boolean toGiveUp;
    /** What the platform is to do with the stored state (UpdateOpState's ID). */
    private int updateOperation;
    /** Fields a connector keeps with the payment between calls (PaymentInfoSysFiled, getBiz/setBiz). */
    private Map<String, String> sysFields = new HashMap<>();

    // Lombok makes no getter where one differing only in case is written, so both spellings are here.
    public String getBankBatchSeqID() {
        return bankBatchSeqID;
    }

    public String getBankBatchSeqId() {
        return bankBatchSeqID;
    }

    public String getBankDetailSeqID() {
        return bankDetailSeqID;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqID;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public String getBatchSeqId() {
        return batchSeqID;
    }

    public String getUseCN() {
        return useCN;
    }

    public String getUseCn() {
        return useCN;
    }

    public boolean is2Urgent() {
        return Boolean.TRUE.equals(urgent);
    }

    public boolean is2Individual() {
        return Boolean.TRUE.equals(individual);
    }

    public boolean is2SameBank() {
        return Boolean.TRUE.equals(sameBank);
    }

    public boolean is2SameCity() {
        return Boolean.TRUE.equals(sameCity);
    }

    public boolean is2Merge() {
        return Boolean.TRUE.equals(merge);
    }

    /** A kept field (see sysFields). */
    public String getBiz(String key) {
        return sysFields.get(key);
    }

    public void setBiz(String key, String value) {
        sysFields.put(key, value);
    }
}

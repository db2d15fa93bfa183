package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/** Stand-in for the platform: one statement line. */
@Data
public class DetailInfo {
    private String id;
    private String bankVersionID;
    private String bankLoginID;
    private String bankName;
    private String accNo;
    private String accName;
    private String currency;
    private String oppAccNo;
    private String oppAccName;
    private String oppBankName;
    private String thirdBankName;
    private LocalDate transDate;
    private LocalDateTime transTime;
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    private BigDecimal balance;
    private BigDecimal transferCharge;
    private String explanation;
    private String useCn;
    private String transType;
    private String busType;
    private String bizRefNo;
    private String bankDetailNo;
    private String receiptNo;
    /** The flag a payment wrote into its remark (see BizNoUtil), found again in this line. */
    private String kdFlag;
    /** The sequence ID of the payment that made this line, where the line tells it. */
    private String payBankDetailSeqID;
    private String implClassName;
    /** Whether the line comes from a history (not today's) query. */
    private boolean history;
    private String jsonMap;
    /** Fields a connector keeps with the line (DetailSysFiled). */
    private Map<String, String> sysFields = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a line with chained setters. */
    public static class Builder {
        private final DetailInfo detail = new DetailInfo();

        public Builder setAccNo(String accNo) {
            detail.setAccNo(accNo);
            return this;
        }

        public Builder setCurrency(String currency) {
            detail.setCurrency(currency);
            return this;
        }

        public Builder setOppAccNo(String oppAccNo) {
            detail.setOppAccNo(oppAccNo);
            return this;
        }

        public Builder setOppAccName(String oppAccName) {
            detail.setOppAccName(oppAccName);
            return this;
        }

        public Builder setOppBankName(String oppBankName) {
            detail.setOppBankName(oppBankName);
            return this;
        }

        public Builder setExplanation(String explanation) {
            detail.setExplanation(explanation);
            return this;
        }

        public Builder setTransDate(LocalDate transDate) {
            detail.setTransDate(transDate);
            return this;
        }

        public Builder setTransTime(LocalDateTime transTime) {
            detail.setTransTime(transTime);
            return this;
        }

        public Builder setDebitAmount(BigDecimal debitAmount) {
            detail.setDebitAmount(debitAmount);
            return this;
        }

        public Builder setCreditAmount(BigDecimal creditAmount) {
            detail.setCreditAmount(creditAmount);
            return this;
        }

        public Builder setBalance(BigDecimal balance) {
            detail.setBalance(balance);
            return this;
        }

        public Builder setBankDetailNo(String bankDetailNo) {
            detail.setBankDetailNo(bankDetailNo);
            return this;
        }

        public Builder setJsonMap(String jsonMap) {
            detail.setJsonMap(jsonMap);
            return this;
        }

        public DetailInfo build() {
            return detail;
        }
    }
}

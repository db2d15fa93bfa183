package kd.ebg.aqap.proxy.oversea.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Stand-in for the platform: one transaction read from an oversea bank file (MT940/MT942, CAMT),
 * as kept for the detail queries; cordFlag is "CREDIT" or "DEBIT".
 */
@Data
public class OverseaDetail {
    private String detail_no;
    private String customId;
    private String number;
    private String currency;
    private LocalDate txDate;
    private BigDecimal txAmt;
    private String cordFlag;
    private BigDecimal balance;
    private String transType;
    private String benefitAccNo;
    private String benefitAccName;
    private String benefitBankName;
    private String explanation;
    private String extField1;
    private String payid;
    private String payBankName;
    private String payBankVersion;
    private String detailFileName;
    private LocalDateTime createtime;
}

package kd.ebg.aqap.proxy.oversea.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/** Stand-in for the platform: one account balance read from an oversea bank file, as kept for the balance queries. */
@Data
public class OverseaBalance {
    private String number;
    private String currency;
    private String bankVersion;
    private BigDecimal currentBalance;
    private BigDecimal availableBalance;
    private BigDecimal lastDayBalance;
    private LocalDateTime balanceDate;
    /** The file it was read from. */
    private String updateSource;
}

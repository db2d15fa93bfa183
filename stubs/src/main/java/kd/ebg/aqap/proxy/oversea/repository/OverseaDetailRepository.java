package kd.ebg.aqap.proxy.oversea.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * Stand-in for the platform's table of oversea details: in memory, one store for every instance,
 * filled by the oversea file handlers and read by the detail services.
 */
public class OverseaDetailRepository {
    private static final List<OverseaDetail> DETAILS = new ArrayList<>();

    /**
     * Keeps the details; one with the same customer, account, number and detail_no as a kept one
     * (the same line of a file read again) takes its place.
     */
    public void saveAll(List<OverseaDetail> details) {
        synchronized (DETAILS) {
            for (OverseaDetail detail : details) {
                if (detail.getDetail_no() != null) {
                    DETAILS.removeIf(d -> Objects.equals(d.getDetail_no(), detail.getDetail_no())
                            && Objects.equals(d.getCustomId(), detail.getCustomId())
                            && Objects.equals(d.getNumber(), detail.getNumber()));
                }
                DETAILS.add(detail);
            }
        }
    }

    /**
     * The customer's details of one account dated from startDate to endDate (both included), in the
     * order they were kept; a currency given narrows them to that currency. A detail kept without a
     * customer (read by a handler that names none) is every customer's.
     */
    public List<OverseaDetail> queryDetail(String customId, LocalDate startDate, LocalDate endDate, String accNo,
                                           String currency) {
        synchronized (DETAILS) {
            return DETAILS.stream()
                    .filter(d -> d.getCustomId() == null || Objects.equals(d.getCustomId(), customId))
                    .filter(d -> Objects.equals(d.getNumber(), accNo))
                    .filter(d -> StringUtils.isEmpty(currency) || currency.equalsIgnoreCase(d.getCurrency()))
                    .filter(d -> d.getTxDate() != null && !d.getTxDate().isBefore(startDate) && !d.getTxDate().isAfter(endDate))
                    .collect(Collectors.toList());
        }
    }
}

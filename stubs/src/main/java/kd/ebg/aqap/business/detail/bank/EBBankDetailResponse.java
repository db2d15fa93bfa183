package kd.ebg.aqap.business.detail.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.model.DetailInfo;
import lombok.Data;

/** Stand-in for the platform: what a detail service returns. */
@Data
public class EBBankDetailResponse {
    private List<DetailInfo> details = new ArrayList<>();

    public EBBankDetailResponse() {
    }

    public EBBankDetailResponse(List<DetailInfo> details) {
        this.details = details;
    }
}

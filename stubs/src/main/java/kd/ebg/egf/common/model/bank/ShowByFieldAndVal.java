package kd.ebg.egf.common.model.bank;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the platform: a setting is shown only while another field has the given value. */
@Data
@AllArgsConstructor
public class ShowByFieldAndVal {
    private String field;
    private String value;
}

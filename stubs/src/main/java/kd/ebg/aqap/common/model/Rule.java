package kd.ebg.aqap.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the platform: one check of a payment before it is sent, and the message when it fails. */
@Data
@AllArgsConstructor
public class Rule {
    private boolean pass;
    private String message;
}

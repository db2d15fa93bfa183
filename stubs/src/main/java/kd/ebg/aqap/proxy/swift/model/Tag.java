package kd.ebg.aqap.proxy.swift.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the platform: one tag of a SWIFT text block, its name (e.g. "61") and its raw value. */
@Getter
@AllArgsConstructor
public class Tag {
    private final String tagName;
    private final String tagValue;

    @Override
    public String toString() {
        return ":" + tagName + ":" + tagValue;
    }
}

package kd.ebg.aqap.common.model;

import java.util.List;

import lombok.Data;

/** Stand-in for the platform: a template naming the fields of a bank's unstructured statement line. */
@Data
public class DetailFieldConf {
    /** The field names, in the order the line gives the values. */
    private List<String> detailFields;
    /** What separates the values in the line. */
    private String split;
}

package kd.ebg.aqap.business.payment.atomic;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform: what a pretreatment chose for a payment (payment and query service,
 * the key that groups payments into one batch) and the steps that led there.
 */
@Data
public class BusiImplInfo {
    private String implName;
    private String queryImplName;
    private String packageKey;
    private List<String> nodes = new ArrayList<>();

    /** Records one step of the route. */
    public void appendNode(String node) {
        nodes.add(node);
    }
}

package kd.ebg.egf.common.framework.service.properties;

import kd.ebg.egf.common.context.EBContext;

/** Stand-in for the platform: saves bank property values, here into the request context's property values. */
public class ObjectPropertyService {
    /** Saves one account's value of a property, under "key@accNo". */
    public void saveAcntProperties(String key, String value, String accNo) {
        EBContext.getContext().getPropertyValues().put(key + "@" + accNo, value);
    }
}

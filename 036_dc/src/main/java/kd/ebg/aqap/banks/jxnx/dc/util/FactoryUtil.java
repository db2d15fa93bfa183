package kd.ebg.aqap.banks.jxnx.dc.util;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Tags a service's connection with its transaction code, the one its pack writes into Head/TrsCode:
 * each transaction is posted to the front-end's address of that code.
 */
public class FactoryUtil {

    /**
     * Changes the given factory and returns that same object. "B2EActBalQry" gives
     * "/eweb/B2EActBalQry.do".
     */
    public static ConnectionFactory setFactory(ConnectionFactory factory, String trsCode) {
        factory.setUri("/eweb/" + trsCode + ".do");
        return factory;
    }
}

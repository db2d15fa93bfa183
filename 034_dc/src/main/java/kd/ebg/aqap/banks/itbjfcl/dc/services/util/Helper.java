package kd.ebg.aqap.banks.itbjfcl.dc.services.util;

import kd.ebg.aqap.banks.itbjfcl.dc.ITBJFCLMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;

public class Helper {

    /**
     * Whether the account is an internal account of the finance company. The kind is chosen per
     * bank login configuration (acc_type_select), so every account of the configuration has the same
     * kind; only "outerAcnt" makes it external, as the setting defaults to "innerAcnt".
     */
    public static boolean isInnerAcnt(String accNo) {
        return !"outerAcnt".equals(RequestContextUtils.getBankParameterValue(ITBJFCLMetaDataImpl.acc_type_select));
    }
}

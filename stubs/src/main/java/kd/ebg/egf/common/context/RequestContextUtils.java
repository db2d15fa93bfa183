package kd.ebg.egf.common.context;

import kd.ebg.egf.common.framework.conf.IParameter;

/** Stand-in for the platform: static access to the current request context. */
public class RequestContextUtils {
    public static EBContext getRequestContext() {
        return EBContext.getContext();
    }

    public static String getCharset() {
        return EBContext.getContext().getCharsetName();
    }

    public static IParameter getParameter() {
        return EBContext.getContext().getParameter();
    }

    public static String getBankParameterValue(String key) {
        return getParameter().getBankParameter(key);
    }

    public static String getCustomId() {
        return EBContext.getContext().getCustomID();
    }

    public static String getRunningParam(String key) {
        return EBContext.getContext().getRunningParams().get(key);
    }

    public static void setRunningParam(String key, String value) {
        EBContext.getContext().getRunningParams().put(key, value);
    }
}

package kd.ebg.aqap.common.framework.services.usekeyword;

/**
 * Stand-in for the platform: finds the bank's purpose code for a payment's purpose text, from keyword
 * rules a customer keeps on the platform per bank version and business. The stand-in holds no rules,
 * so the caller's default code is the answer.
 */
public class UseKeyWordService {
    public static String getUseByKey(String customID, String use, String bizCode, String defaultCode,
                                     String bankVersionID) {
        return defaultCode;
    }
}

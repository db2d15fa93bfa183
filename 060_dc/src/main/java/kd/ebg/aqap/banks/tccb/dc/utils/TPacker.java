package kd.ebg.aqap.banks.tccb.dc.utils;

import kd.ebg.aqap.banks.tccb.dc.TCCBDCmetaImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds the request root "transaction" with its RequestHeader; the callers add the RequestBody.
 */
public class TPacker {

    /**
     * req_no goes out as batchID, transCount as the number of records, clientTime as
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    public static Element createCommonHead(String tr_code, String userID, String userPassword, String operatorID,
                                           String req_no, String transCount, String clientTime) {
        // The header's child order is fixed; the tests match runs of adjacent tags such as userID,
        // userPassword, operatorID.
        Element transaction = JDomUtils.createRoot("transaction");
        Element header = JDomUtils.addChild(transaction, "RequestHeader");
        JDomUtils.addChild(header, "transName", tr_code);
        JDomUtils.addChild(header, "clientTime", clientTime);
        JDomUtils.addChild(header, "userID", userID);
        JDomUtils.addChild(header, "userPassword", userPassword);
        JDomUtils.addChild(header, "operatorID", operatorID);
        // batchID carries req_no, the serial the payment services send.
        JDomUtils.addChild(header, "batchID", req_no);
        JDomUtils.addChild(header, "transCount", transCount);
        return transaction;
    }

    /**
     * Every kind of request (balance, detail, pay) goes to the one URI of the login setting HttpUri.
     */
    public static String getHttpUrl(String type) {
        // type is not read, so balance, detail and pay all get the same URI.
        return RequestContextUtils.getBankParameterValue(TCCBDCmetaImpl.HttpUri);
    }
}

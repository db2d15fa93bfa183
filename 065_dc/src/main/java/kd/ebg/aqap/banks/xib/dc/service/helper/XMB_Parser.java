/*
 * Reads the top-level respCode and respMsg strings of a JSON bank reply into a BankResponse; the
 * body is left for the caller to parse separately.
 */
package kd.ebg.aqap.banks.xib.dc.service.helper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

public class XMB_Parser {

    public static BankResponse paseHeadRoot(String retMsgDecoded) {
        BankResponse bankResponse = new BankResponse();
        JsonParser jsonParser = new JsonParser();
        JsonObject root  = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        // Both keys must be present, because a missing key makes get return null before
        // getAsString is called.
        bankResponse.setResponseCode(root.get("respCode").getAsString());
        bankResponse.setResponseMessage(root.get("respMsg").getAsString());
        return bankResponse;
    }

}

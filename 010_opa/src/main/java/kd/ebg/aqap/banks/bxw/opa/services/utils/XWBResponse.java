/*
 * Bank response for the SDK calls: XWUtil fills in the code, message and data object, and success
 * means the code equals "000000", ignoring case.
 */
package kd.ebg.aqap.banks.bxw.opa.services.utils;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

public class XWBResponse extends BankResponse {

    private JSONObject data;

    public boolean isSuccess() {
        return "000000".equalsIgnoreCase(getResponseCode());
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}

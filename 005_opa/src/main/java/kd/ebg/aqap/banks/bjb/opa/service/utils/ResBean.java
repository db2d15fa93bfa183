package kd.ebg.aqap.banks.bjb.opa.service.utils;

/**
 * The proxy's reply status read by CommonParser: body/rspPara/status code, msg and data (data
 * decoded from Base64 on SUBMIT_SUCCESS).
 */
public class ResBean {
    /**
     * Proxy status code compared as a string, such as SUBMIT_SUCCESS, BEFORE_SUBMIT_FAIL or
     * SUBMIT_TIMEOUT; null until set.
     */
    private String retCode;
    private String retMes;
    private String data;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMes() {
        return retMes;
    }

    public void setRetMes(String retMes) {
        this.retMes = retMes;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

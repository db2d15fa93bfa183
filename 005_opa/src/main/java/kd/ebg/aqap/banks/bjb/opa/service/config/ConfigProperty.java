/*
 * Holds a fixed set of application, key, certificate and login settings as plain string
 * properties, each with one getter and one setter. Nothing is checked, converted or defaulted, so
 * each property reads as null until its setter runs, and null or empty values are stored as given.
 * Each getter returns the last value set.
 */
package kd.ebg.aqap.banks.bjb.opa.service.config;

/**
 * Instances are mutable and have no synchronization; readers see the fields through ordinary
 * access.
 */
public class ConfigProperty {

    private String appID;
    private String publicKey;
    private String appPublicKey;
    private String merchantPrivateKey;
    /**
     * Unlike the other fields, these two start with a capital letter, but their accessors are
     * still named getKeyStringA1 and so on. Tools that map properties by accessor name therefore
     * see the property as keyStringA1.
     */
    private String KeyStringA1;
    private String KeyStringA2;
    private String openCaName;
    private String openCaDir;
    private String caTopic;
    private String caPawd;
    private String caName;
    private String caPrefix;
    private String loginUserID;
    private String loginUserPWD;
    private String publicUrl;


    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getAppPublicKey() {
        return appPublicKey;
    }

    public void setAppPublicKey(String appPublicKey) {
        this.appPublicKey = appPublicKey;
    }

    public String getMerchantPrivateKey() {
        return merchantPrivateKey;
    }

    public void setMerchantPrivateKey(String merchantPrivateKey) {
        this.merchantPrivateKey = merchantPrivateKey;
    }

    public String getKeyStringA1() {
        return KeyStringA1;
    }

    /**
     * The parameter differs from the field only in its first letter, so the plain assignment
     * writes the field without needing this.
     */
    public void setKeyStringA1(String keyStringA1) {
        KeyStringA1 = keyStringA1;
    }

    public String getKeyStringA2() {
        return KeyStringA2;
    }

    public void setKeyStringA2(String keyStringA2) {
        KeyStringA2 = keyStringA2;
    }

    public String getOpenCaName() {
        return openCaName;
    }

    public void setOpenCaName(String openCaName) {
        this.openCaName = openCaName;
    }

    public String getOpenCaDir() {
        return openCaDir;
    }

    public void setOpenCaDir(String openCaDir) {
        this.openCaDir = openCaDir;
    }

    public String getCaTopic() {
        return caTopic;
    }

    public void setCaTopic(String caTopic) {
        this.caTopic = caTopic;
    }

    public String getCaPawd() {
        return caPawd;
    }

    public void setCaPawd(String caPawd) {
        this.caPawd = caPawd;
    }

    public String getCaName() {
        return caName;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public String getCaPrefix() {
        return caPrefix;
    }

    public void setCaPrefix(String caPrefix) {
        this.caPrefix = caPrefix;
    }

    public String getLoginUserID() {
        return loginUserID;
    }

    public void setLoginUserID(String loginUserID) {
        this.loginUserID = loginUserID;
    }

    public String getLoginUserPWD() {
        return loginUserPWD;
    }

    public void setLoginUserPWD(String loginUserPWD) {
        this.loginUserPWD = loginUserPWD;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    /**
     * Stored as given, with no check of the URL's form.
     */
    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }


}

/*
 * Sends requests through the bank SDK for one customer. Before every request it writes that
 * customer's SDK configuration and certificate files under a BXW directory in the working
 * directory, then initialises the shared SDK with those three file paths. buildPropFile and
 * createFile produce the files and return their names in XWStruct, and initSDK combines them into
 * an InitParam. Each send overload then makes one SDK call and copies returnCode, returnMsg and
 * data from the result into an XWBResponse. File contents come from the current request's bank
 * parameters and from KeyStoreUtil, so calls need a live request context.
 */
package kd.ebg.aqap.banks.bxw.opa.services.utils;

import com.alibaba.fastjson.JSONObject;
import com.xwbank.sdk.XWBankSDK;
import com.xwbank.sdk.entity.acctranshistoryquery.AccTransHistoryQueryInfo;
import com.xwbank.sdk.entity.querybalance.QueryBalanceInfo;
import com.xwbank.sdk.entity.singlepayment.SinglePaymentInfo;
import com.xwbank.sdk.entity.singletransstatusquery.SingleTransStatusQueryInfo;
import com.xwbank.sdk.exception.SDKException;
import com.xwbank.sdk.http.entity.InitParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.ReflectionUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

import org.apache.commons.io.FilenameUtils;

public class XWUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(XWUtil.class);

    /**
     * Writes the password, app ID, URL and server public key into
     * BXW/<customerID>/config.properties, replacing any earlier file; with user.dir /opt/app and
     * customer C1 the file is /opt/app/BXW/C1/config.properties. A missing bank parameter gives a
     * null value, on which Properties.setProperty throws NullPointerException.
     */
    public static XWStruct buildPropFile(String customerID) {
        Properties prop = new Properties();
        XWStruct st = new XWStruct();
        String certCipher = RequestContextUtils.getBankParameterValue("cert_cipher");
        String appID = RequestContextUtils.getBankParameterValue("appID");
        String url = RequestContextUtils.getBankParameterValue("ip");
        String serverPK = KeyStoreUtil.getServerPK();
        prop.setProperty("open.sdk.pwd", certCipher);
        prop.setProperty("open.sdk.appId", appID);
        prop.setProperty("open.sdk.url", url);
        prop.setProperty("open.sdk.publicKey", serverPK);

        String configPath = System.getProperty("user.dir") + File.separator + "BXW" + File.separator + customerID;

        File fp = FileCommonUtils.getFileByPath(configPath);
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists, which would otherwise raise the error below.
        if (!fp.exists()) {
            boolean isSucc = fp.mkdirs();
            if (!isSucc) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("创建文件出错", "XWUtil_0", "ebg-aqap-banks-bxw-opa"));
            }
        }
        File configFile = FileCommonUtils.getFileByPath(configPath + File.separator + "config.properties");
        try (OutputStream os = new FileOutputStream(configFile)) {
            // store writes the empty comment line and a timestamp header before the entries, and
            // try-with-resources closes the stream before the struct is returned.
            prop.store(os, "");
            st.setFileName(configPath + File.separator + "config.properties");
            st.setPath(configFile.toPath());
            return st;
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }

    }

    /**
     * Replaces a named file in the customer's BXW directory with the given bytes and returns its
     * name and path; the class lock keeps two createFile calls from interleaving.
     */
    public static synchronized XWStruct createFile(String name, String customerID, byte[] content) {
        String configPath = System.getProperty("user.dir") + File.separator + "BXW" + File.separator + customerID;
        XWStruct st = new XWStruct();
        // FilenameUtils.getName drops any directory part of name, so "x/y/user.sm2" becomes
        // "user.sm2" and the file lands directly in the customer directory.
        String fileName = configPath + File.separator + FilenameUtils.getName(name);
        File fp = FileCommonUtils.getFileByPath(configPath);
        // Same exists check as in buildPropFile, for the same reason.
        if (!fp.exists()) {
            boolean isSucc = fp.mkdirs();
            if (!isSucc) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("创建文件出错", "XWUtil_0", "ebg-aqap-banks-bxw-opa"));
            }
        }

        try {
            Path path = Paths.get(fileName);
            // The old file is deleted first because Files.createFile throws
            // FileAlreadyExistsException when the target exists.
            Files.deleteIfExists(Paths.get(fileName));
            Files.createFile(path);
            try (OutputStream os = Files.newOutputStream(path)) {
                os.write(content);
                os.flush();
                st.setFileName(fileName);
                st.setPath(path);
                return st;
            }
        } catch (Exception e) {
            logger.info("文件创建过程出错", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Carries a written file's full name as a String, which InitParam takes, together with its
     * Path.
     */
    static class XWStruct {
        private String fileName;
        private Path path;


        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }
    }

    /**
     * Rewrites all three SDK files for this customer and re-initialises the shared SDK singleton
     * on every call. Because the singleton and the files under BXW are shared, calls are serialised
     * on the class lock, and each send holds that lock from init until its SDK call returns.
     */
    public static synchronized XWBankSDK initSDK(String customerID) throws IllegalAccessException {
        // All three files must exist before InitParam is built; a failure in any of them throws
        // before the SDK is touched.
        XWStruct fileParam1 = buildPropFile(customerID);
        XWStruct fileParam2 = createFile("user.sm2", customerID, KeyStoreUtil.getUserCert());
        XWStruct fileParam3 = createFile("SM2oca31Test.cer", customerID, KeyStoreUtil.getCertChain());

        InitParam param = new InitParam(fileParam1.getFileName(), fileParam2.getFileName(), fileParam3.getFileName());
        // The SDK keeps a private static init flag; reset it so init runs again with the current files
        Field f = ReflectionUtils.findField(XWBankSDK.class, "isInit");
        ReflectionUtils.makeAccessible(f);
        // Reads a static field, so the object argument is ignored; both branches then call init
        // with the same param, the second only after clearing the flag.
        Boolean isInit = (Boolean) f.get(XWBankSDK.class);
        if (Boolean.FALSE.equals(isInit)) {
            if (XWBankSDK.getInstance().init(param)) {
                return XWBankSDK.getInstance();
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("SDK初始化异常。", "XWUtil_1", "ebg-aqap-banks-bxw-opa"));
            }
        } else {
            ReflectionUtils.setField(f, XWBankSDK.class, false);
            if (XWBankSDK.getInstance().init(param)) {
                return XWBankSDK.getInstance();
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("SDK初始化异常。", "XWUtil_1", "ebg-aqap-banks-bxw-opa"));
            }
        }
    }


    /**
     * The request is converted to JSON only for logging, and the SDK receives the original object.
     * The result map is converted to JSON to read returnCode, returnMsg and data, and a missing
     * data key leaves the response data null.
     */
    public static synchronized XWBResponse send(QueryBalanceInfo queryBalanceInfo, String customID) throws IllegalAccessException, SDKException {
        XWBankSDK sdk = initSDK(customID);
        XWBResponse xwbResponse = new XWBResponse();

        JSONObject reqJson = (JSONObject) JSONObject.toJSON(queryBalanceInfo);
        logger.info("请求json数据为" + reqJson.toJSONString());

        Map<String, Object> retMap = sdk.queryBalance(queryBalanceInfo);
        JSONObject respJson = (JSONObject) JSONObject.toJSON(retMap);

        logger.info("响应json数据为" + respJson.toJSONString());

        String returnCode = respJson.getString("returnCode");
        String returnMsg = respJson.getString("returnMsg");

        xwbResponse.setResponseCode(returnCode);
        xwbResponse.setResponseMessage(returnMsg);

        JSONObject data = respJson.getJSONObject("data");
        xwbResponse.setData(data);

        return xwbResponse;
    }


    /**
     * Same flow as the balance query, calling accTransHistoryQuery.
     */
    public static synchronized XWBResponse send(AccTransHistoryQueryInfo accTransHistoryQueryInfo, String customID) throws IllegalAccessException, SDKException {
        XWBankSDK sdk = initSDK(customID);
        XWBResponse xwbResponse = new XWBResponse();

        JSONObject reqJson = (JSONObject) JSONObject.toJSON(accTransHistoryQueryInfo);
        logger.info("请求json数据为" + reqJson.toJSONString());

        Map<String, Object> retMap = sdk.accTransHistoryQuery(accTransHistoryQueryInfo);
        JSONObject respJson = (JSONObject) JSONObject.toJSON(retMap);

        logger.info("响应json数据为" + respJson.toJSONString());

        String returnCode = respJson.getString("returnCode");
        String returnMsg = respJson.getString("returnMsg");

        xwbResponse.setResponseCode(returnCode);
        xwbResponse.setResponseMessage(returnMsg);

        JSONObject data = respJson.getJSONObject("data");
        xwbResponse.setData(data);

        return xwbResponse;
    }

    /**
     * Same flow, calling singlePayment; the response code is copied as returned, so callers decide
     * success through XWBResponse.isSuccess.
     */
    public static synchronized XWBResponse send(SinglePaymentInfo singlePaymentInfo, String customID) throws IllegalAccessException, SDKException {
        XWBankSDK sdk = initSDK(customID);
        XWBResponse xwbResponse = new XWBResponse();

        JSONObject reqJson = (JSONObject) JSONObject.toJSON(singlePaymentInfo);
        logger.info("请求json数据为" + reqJson.toJSONString());

        Map<String, Object> retMap = sdk.singlePayment(singlePaymentInfo);
        JSONObject respJson = (JSONObject) JSONObject.toJSON(retMap);

        logger.info("响应json数据为" + respJson.toJSONString());

        String returnCode = respJson.getString("returnCode");
        String returnMsg = respJson.getString("returnMsg");

        xwbResponse.setResponseCode(returnCode);
        xwbResponse.setResponseMessage(returnMsg);

        JSONObject data = respJson.getJSONObject("data");
        xwbResponse.setData(data);

        return xwbResponse;
    }


    /**
     * Same flow, calling singleTransStatusQuery.
     */
    public static synchronized XWBResponse send(SingleTransStatusQueryInfo singleTransStatusQueryInfo, String customID) throws IllegalAccessException, SDKException {
        XWBankSDK sdk = initSDK(customID);
        XWBResponse xwbResponse = new XWBResponse();

        JSONObject reqJson = (JSONObject) JSONObject.toJSON(singleTransStatusQueryInfo);
        logger.info("请求json数据为" + reqJson.toJSONString());

        Map<String, Object> retMap = sdk.singleTransStatusQuery(singleTransStatusQueryInfo);
        JSONObject respJson = (JSONObject) JSONObject.toJSON(retMap);

        logger.info("响应json数据为" + respJson.toJSONString());

        String returnCode = respJson.getString("returnCode");
        String returnMsg = respJson.getString("returnMsg");

        xwbResponse.setResponseCode(returnCode);
        xwbResponse.setResponseMessage(returnMsg);

        JSONObject data = respJson.getJSONObject("data");
        xwbResponse.setData(data);

        return xwbResponse;
    }
}

/*
 * Connects the request context to the bank SDK. init builds an SDK configuration from the current
 * bank parameters, the derived URLs and two stored certificates, and passes it with a tenant key
 * made from the custom id and bank login id. send looks the service up by that same key, attaches
 * a header carrying service name, trace number and token, invokes it, and returns the whole
 * response as JSON. When the bank or SDK reports a token problem, the cached token is dropped
 * through TokenService. Errors become service exceptions with localized messages.
 */
package kd.ebg.aqap.banks.zsb.opa.services.utils;

import com.alibaba.fastjson.JSON;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.config.EntAppConfig;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;

import java.util.Base64;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.aqap.banks.zsb.opa.services.token.TokenService;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class SdkInit {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SdkInit.class);

    public SdkInit() {
    }

    /**
     * Combines the SDK error code and its parameters into one localized message; used by send and
     * by TokenService.getTokenFromBank.
     */
    public static String sdkError(SdkException e) {
        return String.format(ResManager.loadKDString("调用浙商SDK异常：%1$s %2$s。",
                "TodayBalanceImpl_4", "ebg-aqap-banks-zsb-opa",
                new Object[0]), e.getErrorCode(), e.getErrorParams());
    }

    public static String send(String serviceName, String traceNo, Map<String, Object> body) {
        // Overload that takes the token from TokenService, which can block for up to about three
        // minutes while another node fetches it.
        return send(serviceName, traceNo, TokenService.getInstance().getToken(), body);
    }

    public static String send(String serviceName, String traceNo, String token, Map<String, Object> body) {
        logger.info("请求流水号：{}", traceNo);
        logger.info("请求参数：{}", body);
        try {
            ApiHeader header = new ApiHeader();
            header.setMsgtype(serviceName);
            header.setTraceno(traceNo);
            header.setToken(token);

            ApiRspData data = ServiceBean.getService(getTenantKey()).invoke(header, body);
            String resultCode = data.getResultcode();
            String resultDesc = data.getResultdesc();
            // A non-success code does not throw here. The token is dropped only when the
            // description mentions token, and the response is still returned, so callers must
            // check the result code inside the returned JSON.
            if (!"000000".equalsIgnoreCase(resultCode)) {
                TokenService.clearToken(resultDesc);
            }

            return receive(data);
        } catch (SdkException e) {
            // SdkException is caught before the general Throwable clause, so a token error clears
            // the cache first and the SDK code and parameters reach the message.
            TokenService.clearToken(e);
            throw EBExceiptionUtil.serviceException(sdkError(e), e);
        } catch (Throwable e) {
            // Any other failure is wrapped without clearing the token.
            throw EBExceiptionUtil.serviceException(e);

        }
    }

    public static String receive(ApiRspData data) {
        // fastjson serializes the full response object, including result code and description, not
        // just the payload.
        String rspStr = JSON.toJSONString(data);
        logger.info("浙商返回报文：{}", rspStr);
        return rspStr;
    }


    public static String getURL() {
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        if (StringUtils.isNotEmpty(port)) {
            String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
            port = "HTTPS".equals(protocol) && "443".equals(port) ? "" : ("HTTP".equals(protocol) && "80".equals(port) ? "" : ":" + port);
            return protocol + "://" + ip + port + RequestContextUtils.getBankParameterValue("exchangeUri") + "/";
        } else {
            // Without a port, the ip parameter is used as the whole base URL when set; otherwise
            // the baseurl parameter is used.
            return StringUtils.isEmpty(ip) ? RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.baseurl) : ip;
        }
    }

    public static String getFileURL() {
        String ip = RequestContextUtils.getBankParameterValue("fileurl");
        String port = RequestContextUtils.getBankParameterValue("filePort");
        if (StringUtils.isNotEmpty(port)) {
            String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
            // Same default-port rule as getURL, reusing exchangeProtocol but reading filePort and
            // file_uri.
            port = "HTTPS".equals(protocol) && "443".equals(port) ? "" : ("HTTP".equals(protocol) && "80".equals(port) ? "" : ":" + port);
            return protocol + "://" + ip + port + RequestContextUtils.getBankParameterValue("file_uri") + "/";
        }
        // With no filePort, the fileurl parameter is returned unchanged, and it may be empty.
        return ip;
    }

    public static void init() {
        String tenantKey = getTenantKey();
        EntAppConfig config = new EntAppConfig();
        String openid = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.openid);
        config.setOpenid(openid);
        String appid = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appid);
        config.setAppid(appid);
        String appkey = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.appkey);
        config.setAppkey(appkey);
        String baseurl = getURL();
        config.setBaseurl(baseurl);
        String fileurl=getFileURL();
        config.setFileurl(fileurl);

        try {
            // Certificate loading sits inside the try, so a missing certificate shows up as the
            // general initialization error with its message appended.
            config.setCfcafile(getCfcaKey());
            // cfcaAcnum为私钥证书密码
            String pwd = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.cfcaAcnum);
            config.setCfcapwd(pwd);
            config.setCerfile(getCerKey());
            // The configuration is passed with tenantKey, the same key that send and
            // getTokenFromBank use to look the service up.
            ServiceBean.getService(config, tenantKey);
            logger.info("浙商sdk初始化完成");
        } catch (Throwable e) {
            logger.error("参数初始化异常", e);
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("浙商sdk参数初始化异常：%1$s。",
                            "SdkInit_3", "ebg-aqap-banks-zsb-opa",
                            new Object[0]), e.getMessage()), e);
        }
    }

    public static String getTenantKey() {
        // e.g. custom id "C1" and bank login id "L2" give "C1-L2", so each bank login of each
        // customer has a distinct key.
        return String.format("%s-%s", RequestContextUtils.getCustomId(), RequestContextUtils.getRequestContext().getBankLoginID());
    }

    public static byte[] getCfcaKey() {
        UserCertRepository userCertRepository = (UserCertRepository) SpringContextUtil.getBean(UserCertRepository.class);
        // Looks up the private-key certificate by the cfcafile config id plus the request's bank
        // login and custom ids; a missing record throws a message asking the user to configure it.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(ZsbOpaMetaDataImpl.cfcafile, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getRequestContext().getCustomID());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取客户私钥证书失败，请先到银企连接通道配置页面配置私钥证书。", "SdkInit_1", "ebg-aqap-banks-zsb-opa", new Object[0]));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            // The stored bytes are decrypted using the certificate's custom id, cipher version and
            // cert id before they are handed to the SDK.
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return fileContent;
        }
    }

    public static byte[] getCerKey() {
        UserCertRepository userCertRepository = (UserCertRepository) SpringContextUtil.getBean(UserCertRepository.class);
        // Same lookup and decryption as getCfcaKey, but for the public certificate under the
        // cerfile config id.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(ZsbOpaMetaDataImpl.cerfile, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getRequestContext().getCustomID());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取客户公钥证书失败，请先到银企连接通道配置页面配置公钥证书。", "SdkInit_2", "ebg-aqap-banks-zsb-opa", new Object[0]));
        } else {
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            return fileContent;
        }
    }

    public static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = (AESCipherSecurity) SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK basic decoder, which rejects characters outside the Base64
        // alphabet such as line breaks; other versions use commons-codec, which skips such
        // characters.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }
}

package kd.ebg.aqap.banks.gdb.opb.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.opb.GdbOpbMetaDataImpl;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;

/**
 * Posts one JSON request to the bank's gateway (login settings ip, exchangePort, exchangeUri) and
 * returns its reply. The request is signed with the customer's private key file (SHA256withRSA, a
 * PKCS#8 key, PEM or bare Base64), the signature going in the "signature" header.
 */
public class SendUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SendUtil.class);

    public static String send(String bizCode, String rqstStr) throws Exception {
        String charset = RequestContextUtils.getCharset();
        logger.info("广发银行{}请求报文:{}", bizCode, rqstStr);
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri(RequestContextUtils.getBankParameterValue("exchangeUri"));
        factory.setHttpHeader("Content-Type", "application/json;charset=" + charset);
        factory.setHttpHeader("signature", sign(rqstStr.getBytes(charset)));
        IConnection connection = factory.createExchangeConnection();
        connection.openConnection();
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(rqstStr.getBytes(charset));
            }
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(rsp);
            }
            String rspStr = rsp.toString(charset);
            logger.info("广发银行{}响应报文:{}", bizCode, rspStr);
            return rspStr;
        } finally {
            connection.closeConnection();
        }
    }

    private static String sign(byte[] data) throws Exception {
        CertInfo certInfo = SpringContextUtil.getBean(UserCertRepository.class).findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                GdbOpbMetaDataImpl.privateKey, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请先上传客户私钥文件。", "SendUtil_0", "ebg-aqap-banks-gdb-opb"));
        }
        CipherInfo cipherInfo = SpringContextUtil.getBean(AESCipherSecurity.class).getCipherInfo(certInfo.getFileContent());
        byte[] keyFile = DesUtil.decryptProxyCert(Base64.getDecoder().decode(cipherInfo.getCipherData()),
                RequestContextUtils.getCustomId(), cipherInfo.getCipherVersion(), "");
        String key = new String(keyFile, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}

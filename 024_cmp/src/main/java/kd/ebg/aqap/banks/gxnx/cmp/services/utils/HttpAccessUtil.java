/*
 * Every CBE transaction posts to one endpoint with a UTF-8 XML content type. The transaction code
 * travels as the body prefix, so buildRequest("CBE005", body) gives "CBE005|#" followed by the
 * body.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.utils;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 银行 httpAccess 接口：请求地址与报文头，请求报文为 "交易码|#报文体"。
 */
public class HttpAccessUtil {

    public static void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

    public static String buildRequest(String bizCode, String body) {
        return bizCode + "|#" + body;
    }
}

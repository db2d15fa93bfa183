/*
 * Builds the outbound message for this bank channel. `createData` starts the business JSON with
 * the operation name, a serial number and a request timestamp, and the caller adds its own fields
 * to it. `createRequest` then takes the finished JSON string and builds an XML root "simulator"
 * with a head and a body. The body carries that JSON base64-encoded as "data", next to a base64
 * configuration block built from the bank parameters. Because the JSON is encoded as one string,
 * every field must be added before `createRequest` is called.
 */
package kd.ebg.aqap.banks.bjb.opa.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CommonPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CommonPacker.class);

    public static JSONObject createData(String serialNo, String tranCode) {
        JSONObject requestJson = new JSONObject();
        requestJson.put("opName", tranCode);
        requestJson.put("serialNo", serialNo);
        // Timestamp format is yyyyMMddHHmmss, i.e. 14 digits with no separators.
        requestJson.put("reqTime", LocalDateUtil.formatLocalDateTime(LocalDateTime.now(), "yyyyMMddHHmmss"));
        return requestJson;
    }

    public static JSONObject createData(String tranCode) {
        JSONObject requestJson = new JSONObject();
        requestJson.put("opName", tranCode);
        // Same as the overload above, except that the serial number is generated here when the
        // caller has none.
        requestJson.put("serialNo", Sequence.genSequence());
        requestJson.put("reqTime", LocalDateUtil.formatLocalDateTime(LocalDateTime.now(), "yyyyMMddHHmmss"));
        return requestJson;
    }

    public static String createRequest(String subBizType, String data) {
        Element simulator = JDomUtils.createRoot("simulator");

        // The envelope sequence is always freshly generated and is independent of the `serialNo`
        // inside the JSON.
        Element head = createHead(subBizType, Sequence.genSequence());
        Element dataBody = createDataBody(data);

        JDomUtils.addChild(simulator, head);
        JDomUtils.addChild(simulator, dataBody);

        return JDomUtils.root2String(simulator, EBContext.getContext().getCharsetName());
    }

    private static Element createDataBody(String data) {
        logger.info("接口请求报文：{}", data);

        Element body = new Element("body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");

        // `encodeBase64Mes` rejects an empty string with a service exception, so an empty business
        // JSON stops the request here.
        JDomUtils.addChild(reqPara, "data", CommonUtils.encodeBase64Mes(data));
        // The configuration, including decrypted key material, is rebuilt on each request from the
        // bank parameters and the short-lived key cache.
        JDomUtils.addChild(reqPara, "config", CommonUtils.getConfig());

        return body;
    }

    public static Element createHead(String subBizType, String seqNo) {
        Element head = new Element("head");
        // Date uses yyyyMMdd; the time below uses hyphens (HH-mm-ss), unlike the colon-free JSON
        // timestamp.
        JDomUtils.addChild(head, "reqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(head, "reqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        JDomUtils.addChild(head, "bizType", "business");
        JDomUtils.addChild(head, "subBizType", subBizType);
        JDomUtils.addChild(head, "sequence", seqNo);
        return head;
    }
}

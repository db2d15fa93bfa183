/*
 * Reads the XML envelope returned for this bank channel. `parseCommonResponse` pulls the code,
 * message and data from body/rspPara/status, base64-decodes the data only when the code is
 * `SUBMIT_SUCCESS`, and returns all three in a `ResBean`. `parseResponse` is the strict form: it
 * returns the decoded data on success and throws a service exception carrying the message and code
 * otherwise.
 */
package kd.ebg.aqap.banks.bjb.opa.service.utils;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CommonParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CommonParser.class);

    public static String parseResponse(String rspStr) {
        ResBean resBean = parseCommonResponse(rspStr);

        if ("SUBMIT_SUCCESS".equals(resBean.getRetCode())) {
            return resBean.getData();
        } else {
            throw EBExceiptionUtil.serviceException(resBean.getRetMes(), resBean.getRetCode());
        }

    }

    public static ResBean parseCommonResponse(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        // Unlike "body", the "rspPara" and "status" children are looked up without a null check,
        // so an envelope missing either fails with a `NullPointerException`.
        Element status = body.getChild("rspPara").getChild("status");
        String code = status.getChildText("code");
        String msg = status.getChildText("msg");
        String data = status.getChildText("data");

        if ("SUBMIT_SUCCESS".equals(code)) {
            // On success the data must be non-empty, since `decodeBase64Mes` throws for empty
            // text; for other codes the data is left exactly as received.
            data = CommonUtils.decodeBase64Mes(data);
            logger.info("接口响应报文：{}", data);
        }

        ResBean resBean = new ResBean();
        resBean.setData(data);
        resBean.setRetCode(code);
        resBean.setRetMes(msg);
        return resBean;
    }
}

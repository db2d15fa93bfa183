/*
 * Fetches a named file's content from the bank front proxy. getContent builds an XML "simulator"
 * request, with a fetchFile head and the file name under body/reqPara, and sends it through the
 * inherited sendAndRecvMsg. It then parses the reply at two levels. The head rspcode must be
 * BIZ_SUCCESS, and body/rspPara/status/code must be SUCCESS, both compared ignoring case. Only
 * after both checks does it return the trimmed fileContent text.
 */
package kd.ebg.aqap.banks.zsb.dc.services.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailFileProxy extends FrontProxy {

    public String getContent(String fileName) throws EBServiceException {
        try {
            String rqstStr = pack(fileName);
            String rspStr = sendAndRecvMsg(rqstStr);
            return parse(rspStr);
        } catch (Exception e) {
            // Any failure from packing, sending or parsing, including the service exceptions
            // raised in parse, reaches the caller through EBExceiptionUtil.serviceException.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public String pack(String fileName) throws EBServiceException {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = this.createHead("fetchFile");
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        // The request is serialized with the request context charset, and parse decodes the reply
        // with that same charset.
        String requestStr = JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
        return requestStr;
    }

    public String parse(String rspStr) throws EBServiceException {

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = this.parseHeader(root);
        // Header-level check: any response code other than BIZ_SUCCESS raises an error carrying
        // the code and message from the head.
        if (!"BIZ_SUCCESS".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s %2$s]。", "DetailFileProxy_2", "ebg-aqap-banks-zsb-dc"), rsp.getResponseCode(), rsp.getResponseMessage()));
        }

        Element body = JDomUtils.getChildElementNotNull(root, "body");

        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        // The business status code is required, so a missing code element fails here, while msg at
        // the next line is read without that requirement.
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "DetailFileProxy_1", "ebg-aqap-banks-zsb-dc"));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        if (!"SUCCESS".equalsIgnoreCase(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s %2$s]。", "DetailFileProxy_2", "ebg-aqap-banks-zsb-dc"),ReturnCode, ReturnMsg));
        }

        // Unlike head, body, rspPara and status, fileContent is not read with a NotNull lookup, so
        // its presence is not enforced here.
        String fileContent = JDomUtils.getChildTextTrim(rspPara, "fileContent");
        return fileContent;
    }

}

/*
 * Downloads and uploads files through the front platform using "simulator" XML requests. download
 * and upload each pack a head from createHead plus a reqPara body, send it with the inherited
 * sendAndRecvMsg, and read the reply through parseDownload. That parser runs checkResponse before
 * returning rspPara/fileContent. Uploads reuse the same parser, so their replies are expected to
 * carry the same layout.
 */
package kd.ebg.aqap.banks.njb.dc.services.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 文件上传下载的模拟接口调用
 */
public class FileProxy extends FrontProxy {
    public String download(String fileName) {
        String rqstStr = packDownload(fileName);
        // Only download sets the context biz name before sending. upload sends without changing
        // it.
        EBContext.getContext().setBizName("downloadFile");
        String rspStr = sendAndRecvMsg(rqstStr);
        return parseDownload(rspStr);
    }

    public String upload(String fileName, String content) {
        String rqstStr = packUpload(fileName, content);
        String rspStr = sendAndRecvMsg(rqstStr);
        return parseUpload(rspStr);
    }


    private String packUpload(String fileName, String content) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead("uploadFile");
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        // The upload names the file under "file", while packDownload uses "fileName".
        JDomUtils.addChild(reqPara, "file", fileName);
        JDomUtils.addChild(reqPara, "fileContent", content);
        String rqstStr = JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
        return rqstStr;


    }


    private String parseUpload(String rspStr) {
        // The upload reply is parsed exactly like a download reply: it passes checkResponse and
        // then its fileContent text is returned.
        return parseDownload(rspStr);

    }


    public String packDownload(String fileName) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead("downloadFile");
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        String rqstStr = JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
        return rqstStr;
    }

    public String parseDownload(String rspStr) {

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        // Status is checked before the body is read, so a failed reply throws instead of returning
        // content.
        checkResponse(root);
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        return JDomUtils.getChildTextTrim(rspPara, "fileContent");
    }

    /**
     * 检查响应状态码
     */
    public void checkResponse(Element root) {
        // There are two levels of status. The head rspcode must equal BIZ_SUCCESS, then the body's
        // status code must equal SUCCESS, both compared ignoring case. Either failure throws with
        // that level's code and message.
        BankResponse rsp = parseHeader(root);
        if (!"BIZ_SUCCESS".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s %2$s]。", "FileProxy_4", "ebg-aqap-banks-njb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        // The business code is mandatory and its label is used in the error when it is missing.
        // msg is optional and only feeds the exception text.
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "FileProxy_1", "ebg-aqap-banks-njb-dc", new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        if (!"SUCCESS".equalsIgnoreCase(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s %2$s]。", "FileProxy_4", "ebg-aqap-banks-njb-dc", new Object[0]), ReturnCode, ReturnMsg));
        }
    }

}

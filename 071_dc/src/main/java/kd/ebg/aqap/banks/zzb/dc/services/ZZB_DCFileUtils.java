/*
 * Uploads a file to the bank over the front proxy connection. The request is a GBK-encoded
 * simulator XML with a head (date, time, bizType, sequence) and a reqPara body. The reply is read
 * as UTF-8. It must pass two checks, first the head rspcode and then the body status code, and
 * each must equal BIZ_SUCCESS before the fileContent text is returned. The static createHead and
 * parseHeader helpers build and read that head format. sendAndRecvMsg performs a separate one-shot
 * exchange on a new AbstractImpl.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ZZB_DCFileUtils extends AbstractImpl {
    /**
     * Value required in both the head rspcode and the body status code for an upload reply to be
     * accepted.
     */
    public static final String BIZ_SUCCESS = "BIZ_SUCCESS";

    /**
     * 上传文件
     *
     * @param fileName 文件名
     * @param fileContent 文件数据
     */
    public String uploadFile(String fileName, String fileContent) {
        try {
            String rqstStr = packUplaodFileXML(fileName, fileContent);
            String rspStr = sendAndRecvMsgNew(rqstStr);
            return parseUplaodFileXML(rspStr);
        } catch (Exception e) {
            // Any failure from packing, sending or parsing reaches the caller as a single service
            // exception type.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 文件上传XML拼接
     *
     * @param fileName 文件名
     * @param fileContent 文件数据
     */
    private String packUplaodFileXML(String fileName, String fileContent) {
        // The body carries the file name and the content side by side under reqPara, with bizType
        // uploadFile in the head.
        Element simulator = JDomUtils.createRoot("simulator");
        String uploadFile = "uploadFile";
        // 拼接文件head
        Element head = createHead(uploadFile);
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        // The request is serialised as GBK, while parseUplaodFileXML decodes the reply as UTF-8.
        return JDomUtils.root2String(simulator, "GBK");
    }

    /**
     * 上传文件XML报文解析
     *
     * @param rspStr 返回报文
     */
    private String parseUplaodFileXML(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, "UTF-8");
        BankResponse rsp = parseHeader(root);
        // This head-level check runs before the body is touched, so a rejected request fails with
        // the head code and message even if no body was returned.
        if (!BIZ_SUCCESS.equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传异常%1$s %2$s", "ZZB_DCFileUtils_8", "ebg-aqap-banks-zzb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // body
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        // The code is mandatory, and a missing element fails with the localized label. msg may be
        // absent and only feeds the error text.
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码",  "ZZB_DCFileUtils_2", "ebg-aqap-banks-zzb-dc", new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        if (!BIZ_SUCCESS.equals(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传失败 %1$s %2$s", "ZZB_DCFileUtils_9", "ebg-aqap-banks-zzb-dc", new Object[0]), ReturnCode, ReturnMsg));
        }
        // This is reached only after both checks pass. The trimmed fileContent text becomes the
        // result of uploadFile.
        Element filContent = JDomUtils.getChildElementNotNull(rspPara, "fileContent");
        String fileName = filContent.getTextTrim();
        return fileName;
    }

    public static Element createHead(String bizType) {
        // Each call draws a new sequence number from Sequence.genSequence instead of taking one
        // from the caller.
        return createHead(bizType, Sequence.genSequence());
    }

    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        // Both values come from the local clock at build time. The date uses yyyy-MM-dd and the
        // time uses HHmmss, so 2:05:09 pm gives 140509.
        JDomUtils.addChild(head, "reqDate", ZZB_Packer.formatDate(LocalDate.now()));
        JDomUtils.addChild(head, "reqTime", LocalTime.now().format(ZZB_Packer.TIME_FORMATTER));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }

    public static BankResponse parseHeader(Element root) {
        // Reads the lowercase head, rspcode and rspMsg names. A missing rspcode raises an error
        // labelled with the localized response-code text, and a missing rspMsg becomes blank.
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head,
                "rspcode", ResManager.loadKDString("响应码", "ZZB_DCFileUtils_6", "ebg-aqap-banks-zzb-dc", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;
    }

    public static String sendAndRecvMsg(String head, String body) {
        AbstractImpl abstractImpl = new AbstractImpl();
        ConnectionFactory factory = abstractImpl.getConnectionFactory();
        // The head argument is used as the connection URI, and body is the payload written to it.
        factory.setUri(head);
        IConnection conn = abstractImpl.getConnection(factory);
        //连接
        abstractImpl.openConnection(conn);
        try (
                OutputStream os = abstractImpl.getOutputStream(conn);
                InputStream is = abstractImpl.getInputStream(conn);
        ) {
            abstractImpl.send(os, body);
            //接收响应信息
            String rsp = abstractImpl.recv(is);
            return rsp;
        } catch (Throwable t) {
            // Both streams are closed by try-with-resources. Any Throwable, including errors, is
            // rethrown as a service exception.
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    private String sendAndRecvMsgNew(String rqstStr) {
        try {
            ConnectionFactory factory = getConnectionFactory();
            // Unlike sendAndRecvMsg, this uses this object's own factory through the front proxy
            // connection.
            IConnection conn = getFrontProxyConnection(factory);
            openConnection(conn);
            try (OutputStream os = getOutputStream(conn);) {
                send(os, rqstStr);
                // The output is closed right after the request is written, before the input stream
                // is opened to read the reply.
                closeOutputStreamQuietly(os);
                try (InputStream is = getInputStream(conn);) {
                    String rspStr = recv(is);
                    closeInputStreamQuietly(is);
                    return rspStr;
                }
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

}

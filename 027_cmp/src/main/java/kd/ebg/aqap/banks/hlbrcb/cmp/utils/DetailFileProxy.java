/*
 * Downloads a file's content from the bank over the front proxy connection. getContent runs three
 * steps in order. pack wraps the file name in a simulator message with a fetchFile head,
 * sendAndRecvMsg writes it and reads the reply over one connection, and parse checks two status
 * levels before returning the fileContent text. Any exception from these steps is rethrown through
 * EBExceiptionUtil.serviceException.
 */
package kd.ebg.aqap.banks.hlbrcb.cmp.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailFileProxy extends AbstractImpl 
{

    public String getContent(String fileName) 
    {
        try
        {
            String rqstStr = pack(fileName);
            String rspStr = sendAndRecvMsg(rqstStr);
            return parse(rspStr);

        } catch (Exception e) 
        {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private String pack(String fileName) 
    {
        Element simulator = JDomUtils.createRoot("simulator");

        {
            Element head = createHead("fetchFile");
            JDomUtils.addChild(simulator, head);
        }

        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);

        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    private String parse(String rspStr) 
    {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        BankResponse rsp = parseHeader(root);
        // Two checks, both ignoring case: first the head's rspcode must be BIZ_SUCCESS, then
        // body/rspPara/status/code must be SUCCESS. If either fails, an error is raised carrying
        // that level's code and message.
        if (!"BIZ_SUCCESS".equalsIgnoreCase(rsp.getResponseCode())) 
        {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s，%2$s]。", "DetailFileProxy_3", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "DetailFileProxy_1","ebg-aqap-banks-hlbrcb-cmp", new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        if (!"SUCCESS".equalsIgnoreCase(ReturnCode)) 
        {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 [%1$s，%2$s]。", "DetailFileProxy_3", "ebg-aqap-banks-hlbrcb-cmp", new Object[0]), ReturnCode, ReturnMsg));
        }
        // The element text is returned trimmed, as it arrives; no decoding of the content is done
        // here.
        String fileContent = JDomUtils.getChildTextTrim(rspPara, "fileContent");
        return fileContent;
    }

    public Element createHead(String bizType) 
    {
        // A fresh value from Sequence.genSequence fills the head's sequence element; use the
        // two-argument form to supply your own.
        return createHead(bizType, Sequence.genSequence());
    }

    public Element createHead(String bizType, String seqno) 
    {
        Element head = new Element("head");
        {
            // Date as yyyyMMdd via BASIC_ISO_DATE and time as HHmmss, both read from the local
            // clock at packing time.
            JDomUtils.addChild(head, "reqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            JDomUtils.addChild(head, "reqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
            JDomUtils.addChild(head, "bizType", bizType);
            JDomUtils.addChild(head, "sequence", seqno);
        }
        return head;
    }

    public BankResponse parseHeader(Element root) 
    {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        // rspcode is read with the NotNull getter and a label, while rspMsg falls back to blank
        // when absent.
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "DetailFileProxy_2","ebg-aqap-banks-hlbrcb-cmp", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");

        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);

        return response;
    }

    public String sendAndRecvMsg(String rqstStr) 
    {
        String rspStr = "";
        try 
        {
            ConnectionFactory factory = getConnectionFactory();
            IConnection connection = getFrontProxyConnection(factory);
            openConnection(connection);
            // The request is fully sent before the input stream is opened, so the reply is read
            // only after writing ends. Both streams are closed by the quiet close calls and again
            // by the try-with-resources blocks.
            try (OutputStream os = getOutputStream(connection)) 
            {
                send(os, rqstStr);
                try (InputStream is = getInputStream(connection)) 
                {
                    rspStr = recv(is);
                    closeOutputStreamQuietly(os);
                    closeInputStreamQuietly(is);
                }
            }
        } catch (Exception e) 
        {
            throw EBExceiptionUtil.serviceException(e);
        }
        return rspStr;
    }
}

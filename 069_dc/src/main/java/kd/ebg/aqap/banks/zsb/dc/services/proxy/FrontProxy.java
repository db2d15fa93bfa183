/*
 * Shared base for the front-proxy services. createHead builds the request head from the current
 * date and time, the business type and a sequence number. parseHeader reads the reply head's
 * rspcode, which is required, and rspMsg, which becomes blank if absent, into a BankResponse.
 * sendAndRecvMsg reads the ip, frontProxy_Port and timeout bank parameters, posts the request over
 * an HttpConnection and returns the raw reply text. Subclasses chain these three methods: build
 * the head into a request, send it, then check the reply header.
 */
package kd.ebg.aqap.banks.zsb.dc.services.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.HttpConnection;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FrontProxy extends AbstractImpl {


    public Element createHead(String bizType) throws EBServiceException {
        // A new sequence number is generated on every call, so each request head gets its own
        // sequence.
        return createHead(bizType, Sequence.genSequence());
    }

    public Element createHead(String bizType, String seqno) throws EBServiceException {

        // 设置报文通讯头

        Element head = new Element("head");
        // Date and time go into separate elements, formatted as yyyyMMdd and HHmmss.
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.format(new Date(), "yyyyMMdd"));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.format(new Date(), "HHmmss"));
        JDomUtils.addChild(head, "bizType",  bizType);
        JDomUtils.addChild(head, "sequence", seqno);

        return head;

    }

    public BankResponse parseHeader(Element root) throws EBServiceException {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");

        // Tag names are matched exactly as written, so the reply must use lower-case rspcode but
        // camel-case rspMsg.
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码","FrontProxy_0","ebg-aqap-banks-zsb-dc"));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg" );

        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);

        return response;
    }

    public String sendAndRecvMsg(String rqstStr) throws EBServiceException,Exception{
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String portStr = RequestContextUtils.getBankParameterValue("frontProxy_Port");
        String timeOutStr = RequestContextUtils.getBankParameterValue("timeout");
        // These parses run before the try block, so a missing or non-numeric port or timeout
        // throws NumberFormatException directly, without the wrapping at the catch.
        int port = Integer.parseInt(portStr);
        int timeOut = Integer.parseInt(timeOutStr);
        String rspStr = "";
        // In a unit-test context no connection is made, and the empty string set just above is
        // returned.
        if (!EBContext.getContext().isUnitTest()) {
            try {
                // The HTTP header map is empty, and the connection is built with an empty path
                // string.
                Map<String, String> header = new HashMap<String, String>(16);
                IConnection conn = new HttpConnection(ip, port, "", header, timeOut);
                // The connection is opened before the streams are taken. The request is fully
                // written before the response stream is read, and try-with-resources closes the
                // input stream before the output stream.
                openConnection(conn);
                try (OutputStream os = getOutputStream(conn)) {
                    send(os, rqstStr);
                    try (InputStream is = getInputStream(conn)) {
                        rspStr = recv(is);
                    }
                }
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(e);
            }

        }
        return rspStr;
    }

}

/*
 * Base proxy for the front platform. It builds request heads carrying date, time, business type
 * and sequence, and reads the head rspcode and rspMsg of replies into a BankResponse. It also
 * performs one send and receive round trip over a connection from the inherited connection
 * factory. FileProxy builds its requests and checks on these methods.
 */
package kd.ebg.aqap.banks.njb.dc.services.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FrontProxy extends AbstractImpl {
    //外联平台的接口代理
    public Element createHead(String bizType) throws EBServiceException {
        // Each call gets a fresh value from Sequence.genSequence. The two-argument overload lets a
        // caller supply its own sequence.
        return createHead(bizType, Sequence.genSequence());
    }

    public Element createHead(String bizType, String seqno) throws EBServiceException {
        Element head = new Element("head");

        //请求日期
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.format(new Date(), "yyyyMMdd"));

        //请求时间
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.format(new Date(), "HHmmss"));

        //业务类型
        JDomUtils.addChild(head, "bizType", bizType);

        //唯一序列号
        JDomUtils.addChild(head, "sequence", seqno);

        return head;
    }

    public BankResponse parseHeader(Element root) throws EBServiceException {

        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        // rspcode is mandatory, and the "响应码" label names it in the error. A missing rspMsg
        // becomes blank rather than failing.
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "FrontProxy_0", "ebg-aqap-banks-njb-dc", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");

        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);

        return response;
    }

    /**
     * 对外联平台发起请求
     */
    public String sendAndRecvMsg(String rqstStr) {

        String rspStr = "";

        try {
            ConnectionFactory factory = this.getConnectionFactory();
            IConnection connection = getFrontProxyConnection(factory);

            // The connection is opened before any stream is taken from it.
            this.openConnection(connection);

            // Try-with-resources closes both streams when the block ends; the quiet closes inside
            // only run after a reply has been received.
            try (OutputStream os = this.getOutputStream(connection)) {
                this.send(os, rqstStr);

                try (InputStream is = this.getInputStream(connection)) {

                    rspStr = this.recv(is);
                    this.closeOutputStreamQuietly(os);
                    this.closeInputStreamQuietly(is);
                }
            }
        } catch (Exception e) {
            // Any failure while connecting, sending or receiving is rethrown as a service
            // exception, so callers never get the empty initial value back.
            throw EBExceiptionUtil.serviceException(e);
        }

        return rspStr;
    }

}

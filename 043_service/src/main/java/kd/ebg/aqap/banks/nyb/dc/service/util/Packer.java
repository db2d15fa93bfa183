/*
 * Builds the skeleton of an XML request, works out the bank endpoint from the bank parameters in
 * the current context, and sends a message string through a Hessian proxy, returning the reply
 * string. getMessage calls getURL and reads the timeout from the same context parameters, so that
 * context must be set before a call.
 */
package kd.ebg.aqap.banks.nyb.dc.service.util;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Packer.class);

    /**
     * The returned root holds a header and an empty body, and callers add their content under
     * body; reqTime is local time to the second.
     */
    public static Element buildHead(String seqNo, String transCode) {
        Element root = new Element("request");
        Element head = JDomUtils.addChild(root, "header");
        JDomUtils.addChild(head, "reqTime",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        JDomUtils.addChild(head, "tradeCode", transCode);
        JDomUtils.addChild(head, "serialId", seqNo);
        JDomUtils.addChild(root, "body");
        return root;
    }

    public static String getURL() {

        IParameter parameter = EBContext.getContext().getParameter();
        String ip = parameter.getBankParameter("ip");
        String exchangePort = parameter.getBankParameter("exchangePort");
        String exchangeProtocol = parameter.getBankParameter("exchangeProtocol");
        String url = RequestContextUtils.getBankParameterValue("URL");
        return exchangeProtocol + "://" + ip + ":" + exchangePort + url;
    }

    public static String getMessage(String content) {
        logger.info(content);
        String url = getURL();
        DealService basic = null;
        HessianProxyFactory factory = new HessianProxyFactory();
        IParameter parameter = EBContext.getContext().getParameter();
        String timeOut = parameter.getBankParameter("timeout");
        // timeout parameter is in minutes
        factory.setReadTimeout(Integer.parseInt(timeOut)*60*1000);
        try {
            // Only MalformedURLException is caught and wrapped; exceptions thrown by transfer
            // propagate unchanged.
            basic = (DealService) factory.create(DealService.class, url);
            String responseStr = basic.transfer(content);
            logger.info(responseStr);
            return responseStr;
        } catch (MalformedURLException e) {
            String errorMsg = ResManager.loadKDString("交互异常", "Packer_0", "ebg-aqap-banks-nyb-dc");
            if (!StringUtils.isEmpty(e.getMessage())) {
                errorMsg = String.format(ResManager.loadKDString("交互异常:%s。", "Packer_1", "ebg-aqap-banks-nyb-dc"), e.getMessage());
            }
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }
}

/*
 * Builds request text for the XMB_DC channel in two steps. First an XML element tree is
 * serialized, stripped of line-break control characters and prefixed with an XML declaration. Then
 * it is framed as session id, service id and body. packQueryPay chains both steps to build a
 * CBE008 status query for one payment, reading the session id from LoginAndOut at call time.
 */
package kd.ebg.aqap.banks.xmb.dc;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.banks.xmb.dc.service.utils.DomHelper;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {
    public static String packFormatXmlMsg(Element root, String encoding) {
        String xmlMessage = DomHelper.element2StringPlain(root, encoding);
        //去除 \n 到 \r 之间的换行类控制字符
        String reg = "[\n-\r]";
        // The range covers 0x0A–0x0D (\n, vertical tab, form feed, \r). For example, "<a>\r\n
        // <b/>" becomes "<a>  <b/>", and the indentation spaces remain.
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(xmlMessage);
        String formatXmlMsg = m.replaceAll("");
        StringBuilder buffer = new StringBuilder();
        // The declaration is added after stripping. For "GBK" the result starts <?xml
        // version="1.0" encoding="GBK"?><XCCBEBankData>.
        buffer.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>");
        buffer.append(formatXmlMsg);
        return buffer.toString();
    }

    /**
     * Frames the request as sessionId|serviceId|#xml, for example "S1|CBE008|#<?xml...". The
     * values are not escaped, so a "|" inside them would shift the fields.
     */
    public static String packAll(String sessionId, String serviceId, String xmlMessage) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(sessionId);
        buffer.append("|");
        buffer.append(serviceId);
        buffer.append("|");
        buffer.append("#");
        buffer.append(xmlMessage);
        return buffer.toString();
    }

    public static String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        // Only arrays longer than one are rejected here. An empty array passes this check and then
        // fails at paymentInfos[0].
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。", "Packer_0", "ebg-aqap-banks-xmb-dc", new Object[0]));
        }
        Element XCCBEBankData = new Element("XCCBEBankData");
        Element opReq = JDomUtils.addChild(XCCBEBankData, "opReq");
        // Each call gets a fresh serial number from Sequence, and reqTime records the moment the
        // request is built.
        JDomUtils.addChild(opReq, "serialNo", Sequence.genSequence());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
        JDomUtils.addChild(ReqParam, "JYXH", paymentInfos[0].getPackageId());

        String xmlMessage = packFormatXmlMsg(XCCBEBankData, "GBK");
        String sessionId = LoginAndOut.getLoginAndOut().getLoginSessionId();

        return packAll(sessionId, "CBE008", xmlMessage);
    }
}

/*
 * Builds the XML request messages for this bank. Every message is a request root holding a head of
 * packet_id, tran_code and session_id, followed by one body element per parameter map, each entry
 * written as a parameter with name and value children. The payment classes build their own bodies
 * and call the head and body helpers directly, while status queries are packed whole here.
 */
package kd.ebg.aqap.banks.shrcb.dc.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.login.LoginImpl;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {
    /**
     * 创建通用报文头
     */
    public static Element createCommonHead(String tr_code, String sessionID) {
        // Uses a freshly generated sequence as packet_id, so each call gets a new ID rather than a
        // payment's own.
        return createCommonHead(tr_code, sessionID, Sequence.genSequence());
    }

    /**
     * 创建通用报文头：request 根节点下的 head 含 packet_id、tran_code、session_id
     *
     * @param tr_code 交易码
     * @param sessionID 会话ID
     * @param req_no    请求流水号
     */
    public static Element createCommonHead(String tr_code, String sessionID, String req_no) {
        // 请求报文根节点
        Element request = new Element("request");
        // 报文头
        Element head = JDomUtils.addChild(request, "head");
        JDomUtils.addChild(head, "packet_id", req_no);// 请求流水号
        JDomUtils.addChild(head, "tran_code", tr_code);// 交易码
        JDomUtils.addChild(head, "session_id", sessionID);// 会话ID
        return request;
    }

    public static void addBody(Element root, List bodyList) {
        // An empty list adds no body; each map adds its own body element in list order, with
        // parameters in the map's iteration order.
        for (int i = 0; i < bodyList.size(); i++) {
            Element bodyElement = JDomUtils.addChild(root, "body");
            Map body = (Map) bodyList.get(i);
            Set set = body.entrySet();
            for (Iterator it = set.iterator(); it.hasNext(); ) {
                Map.Entry oneParameter = (Map.Entry) it.next();
                String key = (String) oneParameter.getKey();
                // Keys and values are cast to String, so a map holding other types throws
                // ClassCastException here.
                String value = (String) oneParameter.getValue();
                Element parameterElement = JDomUtils.addChild(bodyElement, "parameter");
                JDomUtils.addChild(parameterElement, "name", key);
                JDomUtils.addChild(parameterElement, "value", value);
            }
        }
    }

    /**
     * 组装付款状态同步报文
     */
    public static String packQueryPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        // 只支持单笔查询
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量付款状态同步。", "Packer_0", "ebg-aqap-banks-shrcb-dc", new Object[0]));
        }
        // An empty list passes the size check and fails here at get(0).
        PaymentInfo payInfo = paymentInfos.get(0);
        LoginImpl loginImpl = new LoginImpl();
        String sessionID = loginImpl.getSessionID();
        // packet_id here is a new sequence; the payment being checked is identified only by
        // EntReqSeqNo below, which carries the bank detail sequence ID that the payment request
        // used as its packet_id.
        Element root = createCommonHead("0014", sessionID);

        List<Map<String, String>> bodyList = new ArrayList<>(16);
        Map<String, String> param = new LinkedHashMap<>(16);
        param.put("EntReqSeqNo", payInfo.getBankDetailSeqId());// 原请求序列号
        bodyList.add(param);

        addBody(root, bodyList);
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }
}

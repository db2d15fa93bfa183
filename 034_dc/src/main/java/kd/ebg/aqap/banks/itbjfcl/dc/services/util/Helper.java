package kd.ebg.aqap.banks.itbjfcl.dc.services.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import kd.ebg.aqap.banks.itbjfcl.dc.ITBJFCLMetaDataImpl;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Builds the Iss_Itreasury requests and reads the QueryRen replies shared by every service of this
 * bank.
 */
public class Helper {

    /**
     * Whether the account is an internal account of the finance company. The kind is chosen per
     * bank login configuration (acc_type_select), so every account of the configuration has the same
     * kind; only "outerAcnt" makes it external, as the setting defaults to "innerAcnt".
     */
    public static boolean isInnerAcnt(String accNo) {
        // The match is exact and case-sensitive, so a missing (null) parameter or any other value
        // counts as inner.
        return !"outerAcnt".equals(RequestContextUtils.getBankParameterValue(ITBJFCLMetaDataImpl.acc_type_select));
    }

    /**
     * A request of one QueryContent: the head with the operation type (1 payment, 2 its state
     * query, 3 detail, 4 to 7 balances), the fields the service adds, then the five empty reserved
     * fields.
     */
    public static String pack(String operationType, Consumer<Element> queryContentFields) {
        Element root = JDomUtils.createRoot("Iss_Itreasury");
        Element queryReq = JDomUtils.addChild(root, "QueryReq");

        JDomUtils.addChild(queryReq, "OperationType", operationType);
        JDomUtils.addChild(queryReq, "SystemID", "ERP");
        // The local time of the JVM as "yyyy-MM-dd HH:mm:ss", then a space and three millisecond
        // digits.
        JDomUtils.addChild(queryReq, "SendTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS")));

        Element queryContent = JDomUtils.addChild(queryReq, "QueryContent");
        // The service's fields are added before the reserved ones, so they always precede REVERSE1
        // to REVERSE5 in the element.
        queryContentFields.accept(queryContent);
        JDomUtils.addChild(queryContent, "REVERSE1", "");
        JDomUtils.addChild(queryContent, "REVERSE2", "");
        JDomUtils.addChild(queryContent, "REVERSE3", "");
        JDomUtils.addChild(queryContent, "REVERSE4", "");
        JDomUtils.addChild(queryContent, "REVERSE5", "");
        // Encoded with the request's charset, the same one getQueryRen decodes replies with.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * The QueryRen element of a reply.
     */
    public static Element getQueryRen(String responseText) {
        Element root = JDomUtils.string2Root(responseText, RequestContextUtils.getCharset());
        return JDomUtils.getChildElement(root, "QueryRen");
    }

    /**
     * The QueryRen element of a query's reply; any code other than "0000" fails the whole query.
     */
    public static Element getSuccessQueryRen(String responseText) {
        Element queryRen = getQueryRen(responseText);
        String processCode = JDomUtils.getChildText(queryRen, "ProcessCode");
        String processDesc = JDomUtils.getChildText(queryRen, "ProcessDesc");
        // A reply without ProcessCode also fails here, because equalsIgnoreCase(null) is false.
        if (!"0000".equalsIgnoreCase(processCode)) {
            // The message carries both the bank's code and its description; the tests look for
            // each.
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(processCode, processDesc));
        }
        return queryRen;
    }
}

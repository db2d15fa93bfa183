/*
 * Builds signed XML requests with a fixed-width text header for the bank's API. packXML creates an
 * opReq body from the operation name, the serial, bank parameters from the request context and a
 * ReqParam child built from a map. It signs a msg_head/msg_body wrapper around that body into a
 * BankData root, appends the body, and prefixes the result with the serial, the zero-padded
 * operation name and the zero-padded byte length of the root. parserRep checks the serial kept
 * through setThreadSeq against the response.
 */
package kd.ebg.aqap.banks.sdcs.dc.services;

import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PackerHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PackerHelper.class);

    /**
     * The keys are localized labels loaded through ResManager, so a lookup matches only text from
     * the same language resource.
     */
    public static final Map<String,String> DSCRPCODEMAP=new HashMap<>(16);
    static {
        DSCRPCODEMAP.put(ResManager.loadKDString("直接上划", "PackerHelper_0", "ebg-aqap-banks-sdcs-dc"), "8201");
        DSCRPCODEMAP.put(ResManager.loadKDString("直接下拨", "PackerHelper_1", "ebg-aqap-banks-sdcs-dc"), "8202");
        DSCRPCODEMAP.put(ResManager.loadKDString("同级调拨", "PackerHelper_2", "ebg-aqap-banks-sdcs-dc"), "8205");
    }
    /**
     * DateTimeFormatter is immutable and thread-safe, so these shared instances can serve
     * concurrent calls. formatDateTime yields 14 digits, formatDate 8 and formatMonth 6.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");

    /**
     * The serial is kept per request context under the key "ThreadSeq", and parserRep reads it
     * back to compare it with the response.
     */
    public static String getThreadSeq() {
        return RequestContextUtils.getRunningParam("ThreadSeq");
    }

    public static void setThreadSeq(String seq) {
        RequestContextUtils.setRunningParam("ThreadSeq", seq);
    }

    public static String formatDateTime(LocalDateTime localDateTime){
        return localDateTime.format(DATE_TIME_FORMATTER);
    }

    public static String formatDate(LocalDate localDate){
        return localDate.format(DATE_FORMATTER);
    }
    public static String formatMonth(LocalDate localDate){
        return localDate.format(MONTH_FORMATTER);
    }
    /**
     * The input must match yyyyMMdd exactly, or DateTimeParseException is thrown.
     */
    public static LocalDate parseDate(String str){
        return LocalDate.parse(str, DATE_FORMATTER);
    }
    public static LocalDateTime parseDateTime(String str){
        return LocalDateTime.parse(str, DATE_TIME_FORMATTER);
    }
    /**
     * Returns a BankData root that holds only the Sign element; packXML appends the body
     * afterwards.
     */
    public static Element createRequestHander(Element element){
        // The signature covers the msg wrapper around a copy of the body, serialized in UTF-8
        // without indentation, and not the final BankData text. PubKey is always sent empty.
        String dataMsg = JDomUtils.root2StringNoIndentLineNoSeparator(createSignElement(element), "UTF-8");
        Element transaction = JDomUtils.createRoot(Constants.BANK_DATA);
        Element sign=new Element(Constants.SIGN);
        JDomUtils.addChild(sign,Constants.SIGNED_DATA,SignHelper.sign(dataMsg));
        JDomUtils.addChild(sign, Constants.PUBKEY, "");
        JDomUtils.addChild(transaction,sign);
        return transaction;
    }

    public static Element createSignElement(Element element) {
        Element root = new Element("msg");
        Element head = new Element("msg_head");
        JDomUtils.addChild(head, "msg_type", "0");
        JDomUtils.addChild(head, "msg_id", "1005");
        JDomUtils.addChild(head, "msg_sn", "0");
        JDomUtils.addChild(head, "version", "1");
        JDomUtils.addChild(root, head);
        Element body = new Element("msg_body");
        Element originData = new Element("origin_data");
        // A clone is needed because a JDOM element can have only one parent, and packXML later
        // attaches the original body to the BankData root.
        originData.addContent(element.clone());
        JDomUtils.addChild(body, originData);
        JDomUtils.addChild(root, body);
        return root;
    }

    /**
     * cstNo, userId and userNo come from the bank parameters of the current request context;
     * reqTime is the current local time in yyyyMMddHHmmss form.
     */
    public static Element createRequestBody(String opName,String serial){
        Element element=new Element(Constants.OPREQ);
        JDomUtils.addChild(element,Constants.OPNAME,opName);
        JDomUtils.addChild(element,"cstNo",RequestContextUtils.getBankParameterValue("cstNo"));
        JDomUtils.addChild(element,Constants.SERIAL_NO,serial);
        JDomUtils.addChild(element,Constants.USER_ID,RequestContextUtils.getBankParameterValue("userId"));
        JDomUtils.addChild(element,Constants.USER_NO,RequestContextUtils.getBankParameterValue("userNo"));
        JDomUtils.addChild(element,Constants.REQ_TIME,PackerHelper.formatDateTime(LocalDateTime.now()));
        return element;
    }

    public static Element crateParamElement(Map<String,String> map){
       return crateElement(Constants.REQ_PARAM,map);
    }

    /**
     * Adds one child per map entry in the map's iteration order, which is unspecified for a
     * HashMap.
     */
    public static Element crateElement(String eleName,Map<String,String> map){
        Element element=new Element(eleName);
        map.forEach((key,value)-> JDomUtils.addChild(element,key,value));
        return element;
    }

    /**
     * The serial is not padded here. Strings.padStart pads but never truncates, so an operation
     * name longer than 25 characters keeps its length. Example: "otherAccPay" (11 characters)
     * becomes 14 zeros followed by the name, and a 1234-byte root gives "00001234".
     */
    public static StringBuilder createReportHeader(Element bodyEelement,String opname,String serial){
        StringBuilder builder=new StringBuilder(serial);
        builder.append(Strings.padStart(opname,Constants.OPNAME_LENGTH,'0'));
        builder.append(Strings.padStart(getElementLength(bodyEelement),Constants.CONTENT_LENGTH,'0'));
        return builder;
    }

    public static String addUrl(){
       return "/yqbank/APIReqServlet";
    }

    /**
     * Synchronized on the class, so concurrent serial builds in one JVM run one at a time.
     */
    public synchronized static String getSeq(){
//        日期时间 + 客户号 + 用户标识 + 四位循环流水号
        return DateTimeUtils.format(new Date(),"yyyyMMddHHmmss")+ RequestContextUtils.getBankParameterValue("constid")
                +RequestContextUtils.getBankParameterValue("userId")+ Sequence.getAutoincrementNumberWithCycle(4);
    }

    public static String getElementLength(Element element){
        int len=0;
        try {
            String charsetName=EBContext.getContext().getCharsetName();
            // The length is counted in bytes of the context charset, not in characters. On any
            // failure the error is logged and "0" is returned.
            len=JDomUtils.root2StringNoIndentLineNoSeparator(element.clone(),charsetName).getBytes(charsetName).length;
        } catch (Exception e) {
            logger.error("获取报文长度异常",e);
        }
        return String.valueOf(len);
    }

    public static String packXML(Map<String,String> params,String opName) {
        String serial = PackerHelper.getSeq();
        Element bodyElement= PackerHelper.createRequestBody(opName,serial);
        // ReqParam must be in the body before signing, because createRequestHander signs a copy of
        // the body as it stands at that moment.
        JDomUtils.addChild(bodyElement,PackerHelper.crateParamElement(params));
        Element rootElement=createRequestHander(bodyElement);
        // The body is appended after signing, so the BankData root holds Sign followed by opReq.
        JDomUtils.addChild(rootElement,bodyElement);
        // The length in the header is measured on the full root, including both Sign and the body.
        StringBuilder stringBuilder= PackerHelper.createReportHeader(rootElement,opName,serial);
        return stringBuilder.append(JDomUtils.root2StringNoIndentLineNoSeparator(rootElement,EBContext.getContext().getCharsetName())).toString();
    }


    /**
     * Does the same as packXML above, but with a serial supplied by the caller instead of a new
     * getSeq value.
     */
    public static String packXML(Map<String,String> params,String opName,String serialNo) {
        Element bodyElement= PackerHelper.createRequestBody(opName,serialNo);
        JDomUtils.addChild(bodyElement,PackerHelper.crateParamElement(params));
        Element rootElement=createRequestHander(bodyElement);
        JDomUtils.addChild(rootElement,bodyElement);
        StringBuilder stringBuilder= PackerHelper.createReportHeader(rootElement,opName,serialNo);
        return stringBuilder.append(JDomUtils.root2StringNoIndentLineNoSeparator(rootElement,EBContext.getContext().getCharsetName())).toString();
    }


    /**
     * Maps the payment fields to the parameter names of the transfer request. getAmount must not
     * be null, since toString is called on it.
     */
    public static Map<String,String> packParam(PaymentInfo paymentInfo) {
        Map<String,String> map=new HashMap<>(16);
        map.put("payAccount",paymentInfo.getAccNo());
        map.put("payAccountName",paymentInfo.getAccName());
        map.put("recAccount",paymentInfo.getIncomeAccNo());
        map.put("recAccountName",paymentInfo.getIncomeAccName());
        map.put("payAmount",paymentInfo.getAmount().toString());
        map.put("currencyType",paymentInfo.getCurrency());
        map.put("payUse",paymentInfo.getExplanation());
        map.put("orderFlowNo",PaymentInfoSysFiled.get(paymentInfo,Constants.SERIAL));
        map.put("trsDateTime",PackerHelper.formatDateTime(LocalDateTime.now()));
        return map;
    }

    /**
     * Each field is padded through StringHelper; unlike createReportHeader, this also pads the
     * serial, to 23 characters.
     */
    public static StringBuilder createReportHander(Element bodyEelement,String opname,String serial){
//        请求序列号 C(23) + 操作名 C(25) + 报文长度 C(8)，均左补零

        String[] arrString=new String[3];
        arrString[0]= StringHelper.leftAddZero(serial, Constants.SERIAL_NO_LENGTH);
        arrString[1]= StringHelper.leftAddZero(opname,Constants.OPNAME_LENGTH);
        arrString[2]= StringHelper.leftAddZero(StringHelper.getElementLength(bodyEelement),Constants.CONTENT_LENGTH);
        StringBuilder stringBuilder=new StringBuilder();
        for (String string : arrString) {
            stringBuilder.append(string);
        }
        return  stringBuilder;
    }
}

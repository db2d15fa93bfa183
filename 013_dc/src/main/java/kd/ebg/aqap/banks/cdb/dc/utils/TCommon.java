/*
 * Builds the pieces shared by every request and response on this bank channel: a serial number,
 * the Packet/Data/Pub common header, the endpoint URI, and the parsed return code and message.
 * createCommonHead calls getSerialNumber, and both read the GID bank parameter from the request
 * context, so the same GID appears in Pub and inside Fseqno.
 */
package kd.ebg.aqap.banks.cdb.dc.utils;

import java.util.Calendar;
import java.util.Date;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TCommon {
    static EBGLogger logger = EBGLogger.getInstance().getLogger(TCommon.class);
    /**
     * 获取业务流水号
     * @return 业务流水号
     */
    public static String getSerialNumber() {

        // The result is YQ, then GID, then the date, then the HHmmss time, then a cycling sequence
        // value requested with width 6. The date is the trimmed BankResponseDate parameter when
        // that is set, and today's yyyyMMdd otherwise.
        StringBuilder sb = new StringBuilder("YQ");
        sb.append(RequestContextUtils.getBankParameterValue("GID"));
        String sdate = RequestContextUtils.getBankParameterValue("BankResponseDate");
        if (!StringUtils.isEmpty(sdate)) {
            sb.append(sdate.trim());
        } else {
            sb.append(DateTimeUtils.format(new Date(), "yyyyMMdd"));
        }
        sb.append(DateTimeUtils.format(Calendar.getInstance().getTime(), "HHmmss")).append(Sequence.getAutoincrementNumberWithCycle(6));
        return sb.toString();

    }

    /**
     * 创建交易通用头
     * @param TransCode 交易码
     * @return 交易通用头对象
     */
    public static Element createCommonHead(String TransCode) {
        Element Packet = JDomUtils.createRoot("Packet");
        Element Data = JDomUtils.addChild(Packet, "Data");
        Element Pub = JDomUtils.addChild(Data, "Pub");
        JDomUtils.addChild(Pub, "TransCode", TransCode);
        JDomUtils.addChild(Pub, "GID", RequestContextUtils.getBankParameterValue("GID"));
        JDomUtils.addChild(Pub, "BankCode", RequestContextUtils.getBankParameterValue("BankCode"));
        // A single Date feeds both TransDate and TransTime, so the two agree; Fseqno reads the
        // clock separately and can differ from them by a second.
        Date d = new Date();
        JDomUtils.addChild(Pub, "TransDate", DateTimeUtils.format(d, "yyyyMMdd"));
        JDomUtils.addChild(Pub, "TransTime", DateTimeUtils.format(d, "HHmmss"));
        JDomUtils.addChild(Pub, "Fseqno", getSerialNumber());
        return  Packet;
    }


        public static String getHttpUrl(String type){
        String  httpuri = "";
         // The comparison ignores case, and a null type falls to the else branch. Any other type
         // uses the HttpUri parameter; if reading it throws EBServiceException, the message is
         // logged and an empty string is returned.
         if ("sign".equalsIgnoreCase(type)){
              httpuri = "/debankclient/SignTxControl";
          }else {
             try {
                 httpuri = RequestContextUtils.getBankParameterValue("HttpUri");
             }catch (EBServiceException e){
                 logger.error(e.getMessage());
             }

         }
         return httpuri;

    }

    /**
     * 解析银行响应
     * @param head 交易通用头对象
     * @return 解析的银行端信息
     */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        // getChildTextTrim gives null when RetCode or RetMsg is absent. RetMsg is passed through
        // unchanged, with no lookup in BankStatusCode.
        String respondCode = head.getChildTextTrim("RetCode");
        String respondInfo = head.getChildTextTrim("RetMsg");
        String responseMessage = respondInfo;
        response.setResponseCode(respondCode);
        response.setResponseMessage(responseMessage);
        return response;
    }
}

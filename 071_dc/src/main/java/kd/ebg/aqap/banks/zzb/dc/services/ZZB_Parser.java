/*
 * Static helpers read the return code and message from a reply's Head, recognise a timeout reply,
 * build a download request path with query parameters, and take a file name from a reply. The
 * charset and the bank parameter are read from the current request context.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ZZB_Parser {
    public static BankResponse parserCommonInfo(Element root) {
        BankResponse bankResponse = new BankResponse();
        // Unlike ZZB_DCFileUtils.parseHeader, this reads a capitalised Head with IBSReturnCode and
        // IBSReturnMsg, and uses the non-strict getters.
        Element head = JDomUtils.getChildElement(root, "Head");
        String code = JDomUtils.getChildText(head, "IBSReturnCode");
        String msg = JDomUtils.getChildText(head, "IBSReturnMsg");
        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }

    public static Boolean isTimeOut(BankResponse bankResponse) {
        // A reply counts as a timeout only when the code is validation.errormsg and the message
        // contains the text of the TIME_OUT property.
        if ("validation.errormsg".equals(bankResponse.getResponseCode())
                && bankResponse.getResponseMessage().indexOf(PropertiesConstants.getValue("TIME_OUT")) != -1) { // 超时
            return true;
        }
        return false;
    }

    public static String getUploadFilePackHead(String transcode, String fileName, String clientPathID) {
        StringBuilder sb = new StringBuilder();
        // Transcode T, file name F and path id P give ...&fileName=F.txt&transCode=T|F|P, with the
        // userPassword bank parameter placed first.
        sb.append("/eb2e/downloadFile.do?");
        sb.append("userPassword=").append(RequestContextUtils.getBankParameterValue("userPassword"));
        sb.append("&fileName=").append(fileName).append(".txt");
        sb.append("&transCode=").append(transcode).append('|').append(fileName).append('|').append(clientPathID);
        return sb.toString();
    }

    /**
     * 文件上传报文
     */
    public static String getUploadFilePackString(PaymentInfo paymentinfo) {
        Element head = new Element("Message");
        return JDomUtils.element2StringPlain(head, RequestContextUtils.getCharset());
    }

    public static String getFileName(String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        // The file name is the text of the root's success child. Under JDOM it is null when that
        // child is absent.
        String fileName = bank_root.getChildText("success");
        return fileName;
    }


}

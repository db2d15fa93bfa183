/*
 * Helpers that turn a raw bank reply into parts the payment classes read. getResponseElement
 * strips a fixed 12-character prefix with parseRecvMsg and parses the rest as XML in the request
 * charset. parseBankResponse folds the head's fields into one response code and one message.
 * resSuccessCheck uses that code to throw on any non-success head.
 */
package kd.ebg.aqap.banks.cdcb.cms.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 解析工具类
 */
public class Parser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);

    /**
     * 从返回的XML对象中取到公共的ROOT element
     *
     * @param response 接口响应的字符串
     * @return 响应的返回值 element root
     */
    public static Element getResponseElement(String response) {
        String resData = parseRecvMsg(response);

        // Reached when the reply is empty, or exactly 12 characters long, since stripping the
        // prefix then leaves nothing.
        if (StringUtils.isEmpty(resData)) {
            logger.error("=======返回的响应报文为空=======");
            //应答数据为空
            throw new EBServiceException(ResManager.loadKDString("返回的响应报文为空", "Parser_0", "ebg-aqap-banks-cdcb-cms", new Object[0]));
        }

        String encoding = RequestContextUtils.getCharset();
        Element element = JDomUtils.string2Root(resData, encoding);
        return element;
    }

    /**
     * 去掉返回报文的字符串固定部分
     *
     * @param input 返回报文
     * @return 去掉前12位后的报文
     */
    public static String parseRecvMsg(String input) {
        // A non-empty input must hold at least 12 characters, as substring(12) throws on anything
        // shorter.
        if (!StringUtils.isEmpty(input)) {
            // 去掉前面的部分
            return input.substring(12);
        } else {
            return "";
        }
    }

    /**
     * 解析Head Element 成 bankResponse
     *
     * @param head Head Element
     * @return bankResponse
     */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        String succFlag = head.getChildTextTrim("succ_flag");
        String retCode = head.getChildTextTrim("ret_code");
        String retInfo = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");
        String responseMessage = retInfo;
        // ext_info is appended only when present, e.g. ret_info ok with ext_info x gives ok_x.
        if (!StringUtils.isEmpty(extInfo)) {
            responseMessage += "_" + extInfo;
        }
        // The code joins succ_flag and ret_code, so 0 and 0000 give 0_0000, the value callers
        // treat as success. A missing element puts null into the joined string, which then never
        // matches.
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(responseMessage);
        return response;
    }

    /**
     * 校验是否成功
     *
     * @param element 报文根元素
     */
    public static void resSuccessCheck(Element element) {
        // The element must contain a head, as parseBankResponse reads its children directly.
        Element head = element.getChild("head");
        BankResponse bankResponse = parseBankResponse(head);
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            logger.error("响应失败====retCode：" + bankResponse.getResponseCode() + "===异常信息:" + bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("接口响应失败%1$s", "Parser_1", "ebg-aqap-banks-cdcb-cms", new Object[0]), bankResponse.getResponseMessage()));
        }
        logger.info("响应成功====retCode：" + bankResponse.getResponseCode() + "===返回信息:" + bankResponse.getResponseMessage());

    }


}

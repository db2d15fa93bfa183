/*
 * Reads the bank's reply. getRespContext cuts off the header and removes the namespace
 * declaration. parseResponse then parses the remaining XML and copies ProcessCode and
 * ProcessResult from RspnInfo into a BankResponse, rethrowing any failure there as a service
 * exception.
 */
package kd.ebg.aqap.banks.adbc.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parser {

    private static final Logger logger = LoggerFactory.getLogger(Parser.class);

    /***
     * 解析应答信息组件
     * @param rsp 银行返回的完整报文
     * @return 含处理码和处理结果的应答
     */
    public static BankResponse parseResponse(String rsp) {
        BankResponse bankResponse = new BankResponse();
        String context = getRespContext(rsp);
        try {
            Element bankData = JDomUtils.string2Root(context, RequestContextUtils.getCharset());
            // 应答信息
            Element RspnInfo = bankData.getChild("RspnInfo");
            String processCode = RspnInfo.getChildTextTrim("ProcessCode");
            String processResult = RspnInfo.getChildTextTrim("ProcessResult");

            bankResponse.setResponseCode(processCode);
            bankResponse.setResponseMessage(processResult);
            logger.info("解析业务应答信息组件完成");
            return bankResponse;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析业务应答信息组件失败:。", "Parser_0", "ebg-aqap-banks-adbc-dc", new Object[0]), e);
        }
    }

    public static String getRespContext(String rsp){
        // 取包体
        int index = rsp.indexOf("}\r\n");
        String body = rsp.substring(index+1);
        logger.info("body========{}",body);
        // Cuts from the leading space of xmlns= through its closing quote, so <Root xmlns="urn:a">
        // becomes <Root>, and getChild can then match children by their plain names.
        String xmlnsAttr = body.substring(body.indexOf(" xmlns="),body.indexOf("\">") + 1);
        logger.info("xmlns======={}",xmlnsAttr);
        // 去掉命名空间
        String context = body.replace(xmlnsAttr,"");
        logger.info("context去掉xmlns后========{}",context);

        return context;
    }
}

/*
 * Builds the request body for one cross-bank payment from the first PaymentInfo in the list. The
 * customer number and signing-server address are read from bank parameters. The XML is laid out as
 * BankData/opReq/ReqParam, and a pipe-delimited summary of key fields is signed through
 * SvsSignInfoSec. Both the signature and the plain summary are placed in the XML. The XML is then
 * prefixed with a pipe-delimited header and passed through Base64Util for compression and
 * encoding.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.outer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hrb.dc.util.Base64Util;
import kd.ebg.aqap.banks.hrb.dc.util.SvsSignInfoSec;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 逐笔付款打包
 */
public class PayPacker {
    private static final Logger logger = LoggerFactory.getLogger(PayPacker.class);

    public String packPay(List<PaymentInfo> paymentInfos)
            throws EBServiceException {
        String cusNo = RequestContextUtils.getBankParameterValue("CUST_NO");
        // ip and signPort are used only for the signing call, not for the payment request itself.
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("signPort");

        Element BankData = new Element("BankData");

        Element opReq = new Element("opReq");
        JDomUtils.addChild(BankData, opReq);
        JDomUtils.addChild(opReq, "bsnCode", "CBE004");
        JDomUtils.addChild(opReq, "cstNo", cusNo);
        // The batch sequence ID doubles as the order serial number; QueryPayPacker later sends the
        // same value as orderFlowNo to look this payment up.
        JDomUtils.addChild(opReq, "serialNo", paymentInfos.get(0).getBankBatchSeqID());
        // The 14-digit timestamp is computed once and reused in the signed text, so the XML and
        // the signature always carry the identical time.
        String reqTime =LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        JDomUtils.addChild(opReq, "reqTime", reqTime);
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        String signData ="";
        String sign ="";
        String reqMsg ="";
        // Every field is taken from element 0, so the list must be non-empty; get(0) throws
        // IndexOutOfBoundsException on an empty list.
        String accNo = paymentInfos.get(0).getAccNo();
        String accName = paymentInfos.get(0).getAccName();
        String incomeAccNo = paymentInfos.get(0).getIncomeAccNo();
        String incomeAccName =paymentInfos.get(0).getIncomeAccName();
        // The amount string is built once and reused in both payAmount and the signed text, so the
        // two match character for character.
        String amount = paymentInfos.get(0).getAmount().toString();
        String explanation = paymentInfos.get(0).getExplanation();

        JDomUtils.addChild(ReqParam, "payAccount", accNo);
        JDomUtils.addChild(ReqParam, "payAccountName", accName);
        JDomUtils.addChild(ReqParam, "recAccount", incomeAccNo);
        JDomUtils.addChild(ReqParam, "recAccountName",incomeAccName );
        JDomUtils.addChild(ReqParam, "payAmount", amount);
        JDomUtils.addChild(ReqParam, "unionBankNo", paymentInfos.get(0).getIncomeCnaps());
        // An urgent payment is sent as "1"; every other payment is sent as "0".
        JDomUtils.addChild(ReqParam, "rmtType", paymentInfos.get(0).is2Urgent() ? "1" : "0");
        JDomUtils.addChild(ReqParam, "payUse", explanation);

        logger.info("付款币种："+ paymentInfos.get(0).getCurrency());
        // A null or empty currency falls back to "01"; any other value is sent exactly as stored.
        if (paymentInfos.get(0).getCurrency()==null||paymentInfos.get(0).getCurrency().equals("")) {
            JDomUtils.addChild(ReqParam, "currencyType", "01");
        } else {
            JDomUtils.addChild(ReqParam, "currencyType",  paymentInfos.get(0).getCurrency());
        }
        // The signed text lists the transaction code followed by the time, both accounts and
        // names, the amount and the CNAPS number, filled into %1$s to %7$s. It comes from a
        // resource string, so any translated resource must keep all seven placeholders.
        signData = String.format(ResManager.loadKDString(
                "交易码#CBE004|请求时间#%1$s|付款账号#%2$s|付款户名#%3$s|收款账号#%4$s|收款户名#%5$s|交易金额#%6$s|联行号#%7$s"
                ,"PayPacker_8", "ebg-aqap-banks-hrb-dc", new Object[0])
                ,  reqTime, accNo, accName, incomeAccNo, incomeAccName, amount,paymentInfos.get(0).getIncomeCnaps());
        sign = SvsSignInfoSec.signData(signData, ip, port);
        JDomUtils.addChild(ReqParam, "signData", sign);
        JDomUtils.addChild(ReqParam, "signDataField", signData);

        reqMsg =  JDomUtils.root2String(BankData, RequestContextUtils.getCharset());
        // The header is business code, customer number, the fixed 1106 field, then "#" before the
        // XML. PayParser splits the reply on "#" in the same way.
        reqMsg ="CBE004|"+cusNo+"|1106|#"+reqMsg;
        logger.info("签名数据：{},签名数据密文：{},跨行付款封装报文如下:{}", signData,sign,reqMsg);

        // Only this compressed, encoded form is returned; the readable reqMsg goes to the log.
        return Base64Util.compressDataAndEncode(reqMsg);
    }
}

/*
 * Turns the bank's reply to a batch result query into payment states. The public entry checks for
 * an empty reply and passes the text to the worker overload. The worker strips the header and the
 * root namespace, parses the XML and takes one of three paths: no PayResult element, a single
 * result applied to the first payment, or several results matched to payments by ListCode.
 * Payments with no matching result, or whose BizState is not VR00, VR01 or VR02, keep their
 * current state.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPayParser {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    /**
     * Entry point used by BatchQueryPayImpl; the overload with the reversed argument order does
     * the work.
     */
    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空。"
                    , "QueryPayParser_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        } else {
            // Only EBServiceException is rewrapped here, with a message saying the query reply was
            // faulty; other runtime exceptions pass through unchanged.
            try {
                parseQueryPay(rspStr, paymentInfos);
            } catch (EBServiceException e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次支付结果查询响应报文有误。"
                        , "QueryPayParser_1", "ebg-aqap-banks-adbc-dc", new Object[0]), e);
            }
        }
    }

    /**
     * 解析查询支付批量结果信息
     */
    public void parseQueryPay(String rspStr, PaymentInfo[] paymentInfos) {
        logger.info("解析批量支付结果查询报文开始-----");
        // The header is taken to end at a closing brace followed by CRLF, and the body starts
        // right after the brace. If no such sequence exists, indexOf gives -1 and the substring
        // starts at 0, so the whole reply is parsed.
        int index = rspStr.indexOf("}\r\n");
        String body = rspStr.substring(index + 1, rspStr.length());

        // 去掉根节点的命名空间声明，便于按名称取子节点
        String xmlnsAttr = body.substring(body.indexOf(" xmlns="), body.indexOf("\">") + 1);
        // The removed text runs from " xmlns=" through the closing quote before the first ">
        // sequence, so <Document xmlns="x"> becomes <Document>.
        String context = body.replace(xmlnsAttr, "");
        try {
            // The body is parsed as UTF-8 regardless of the charset named in the request.
            Element bankData = JDomUtils.string2Root(context, "UTF-8");
            Element payResult = bankData.getChild("PayResult");
            // Without PayResult, the reply's RspnInfo ProcessCode is combined with the response
            // code that PayParser saved when the batch was sent.
            if (payResult == null) {
                Element rspnInfo = bankData.getChild("RspnInfo");
                String processCode = rspnInfo.getChildTextTrim("ProcessCode");
                String preResponseCode = PaymentInfoSysFiled.get(paymentInfos[0], "preResponseCode");
                // Read from the first payment only. FAIL is set only when that code starts with
                // A00 or B00 and ProcessCode is S0127; for example, A0012 with S0127 gives FAIL,
                // while S0121 with S0127 gives UNKNOWN.
                if (StringUtils.isNotEmpty(preResponseCode)
                        && (preResponseCode.startsWith("A00") || preResponseCode.startsWith("B00"))
                        && "S0127".equals(processCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos
                            , PaymentState.FAIL
                            , ""
                            , "S0127"
                            , "");
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfos
                            , PaymentState.UNKNOWN
                            , ""
                            , ""
                            , "");
                }
                return;
            }
            Element totalRecord = payResult.getChild("TotalRecord");
            String  totalNumber = totalRecord.getChildTextTrim("TotalNumber");
            // A TotalNumber of 0 or 1 is handled as one result for the first payment only; a
            // non-numeric value throws and is reported through the catch below.
            if (Integer.parseInt(totalNumber)<=1) {
                Element payDetails = payResult.getChild("Paydetails");
                String str_bizState = payDetails.getChildTextTrim("BizState");
                Element rspnInfo = payDetails.getChild("RspnInfo");
                String str_processCode = rspnInfo.getChildTextTrim("ProcessCode");
                String str_processResult = rspnInfo.getChildTextTrim("ProcessResult");
                logger.info(str_processCode+"-------"+str_processResult);

                if ("VR02".equals(str_bizState)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos[0]
                            , PaymentState.FAIL
                            , ResManager.loadKDString("交易失败", "QueryPayParser_3", "ebg-aqap-banks-adbc-dc", new Object[0])
                            , str_processCode
                            , str_processResult);
                } else if ("VR00".equals(str_bizState)) {
                    // On success, the stored message is a fixed localized text instead of
                    // ProcessResult, unlike the multi-result path.
                    EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS
                            , ResManager.loadKDString("交易成功", "QueryPayParser_4", "ebg-aqap-banks-adbc-dc", new Object[0])
                            , str_processCode
                            , ResManager.loadKDString("成功", "QueryPayParser_6", "ebg-aqap-banks-adbc-dc", new Object[0]));
                } else if ("VR01".equals(str_bizState)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED
                            , ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-adbc-dc", new Object[0])
                            , str_processCode
                            , str_processResult);
                }
            } else {
                List<Element> paydetailsList = payResult.getChildren("Paydetails");
                // A total above one with no Paydetails marks every payment unknown.
                if (paydetailsList == null || paydetailsList.size() < 1) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN
                            , ResManager.loadKDString("交易结果未知", "QueryPayParser_2", "ebg-aqap-banks-adbc-dc", new Object[0]), "", "");
                    return;
                }
                for (int i = 0; i < paydetailsList.size(); i++) {
                    Element payDetails = paydetailsList.get(i);
                    String str_bizState = payDetails.getChildTextTrim("BizState");
                    Element rspnInfo = payDetails.getChild("RspnInfo");
                    String str_processCode = rspnInfo.getChildTextTrim("ProcessCode");
                    String str_processResult = rspnInfo.getChildTextTrim("ProcessResult");
                    // Echoes the ListCode sent in the query; for example, 002 selects the payment
                    // that was second in the packed batch.
                    String str_originalListCode = payDetails.getChildTextTrim("OriginalListCode");
                    for (int j = 0; j < paymentInfos.length; j++) {
                        String listCode = PaymentInfoSysFiled.get(paymentInfos[j], "ListCode");
                        if(!listCode.equals(str_originalListCode)){
                            continue;
                        }
                        logger.info("listCode-------"+listCode);
                        logger.info("str_bizState-------"+str_bizState);
                        if ("VR02".equals(str_bizState)) {
                            EBGBusinessUtils.setPaymentState(paymentInfos[j]
                                    , PaymentState.FAIL
                                    , ResManager.loadKDString("交易失败", "QueryPayParser_3", "ebg-aqap-banks-adbc-dc", new Object[0])
                                    , str_processCode
                                    , str_processResult);
                        } else if ("VR00".equals(str_bizState)) {
                            EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.SUCCESS
                                    , ResManager.loadKDString("交易成功", "QueryPayParser_4", "ebg-aqap-banks-adbc-dc", new Object[0])
                                    , str_processCode
                                    , str_processResult);
                        } else if ("VR01".equals(str_bizState)) {
                            EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.SUBMITED
                                    , ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-adbc-dc", new Object[0])
                                    , str_processCode
                                    , str_processResult);
                        }
                        // Each detail updates at most one payment, since the inner loop stops at
                        // the first ListCode match; details with no match are ignored.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in parsing or navigation, such as a NullPointerException from a
            // missing RspnInfo, ends as a service exception with a parse-failure message, and only
            // the exception message is logged.
            logger.info("构造字节流失败{}", e.getMessage());
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析支付结果查询报文失败。"
                    , "QueryPayParser_7", "ebg-aqap-banks-adbc-dc", new Object[0]), e);
        }
    }
}

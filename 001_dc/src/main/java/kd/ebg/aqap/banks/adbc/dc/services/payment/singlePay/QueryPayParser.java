/*
 * Reads the bank's answer to a status query and sets the payment states from it. The public entry
 * rejects an empty reply and delegates to the two-argument parseQueryPay. That method cuts off the
 * header at the first closing brace followed by a line break, strips the xmlns attribute so JDOM
 * child lookups need no namespace, and parses the XML. When a PayResult element is present, its
 * BizState code decides the state. Without one, the result depends on the preResponseCode that
 * PayParser stored during the original transfer.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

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

    public QueryPayParser() {
    }

    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("银行返回报文为空。",
                            "QueryPayParser_0", "ebg-aqap-banks-adbc-dc"));
        }
        try {
            // Only EBServiceException is rewrapped with the query-specific message; other runtime
            // exceptions propagate unchanged.
            this.parseQueryPay(rspStr, paymentInfos);
            logger.info("解析转账支付结果完成-----");
        } catch (EBServiceException e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("本次支付结果查询响应报文有误。",
                            "QueryPayParser_1", "ebg-aqap-banks-adbc-dc"),
                    e);
        }
    }

    public void parseQueryPay(String rspStr, PaymentInfo[] paymentInfos) {
        this.logger.info("解析支付结果查询报文开始-----");
        // If the reply contains no closing brace followed by a line break, indexOf gives -1 and
        // the whole reply is treated as the body. Otherwise the body starts just after the brace,
        // keeping its line break.
        int index = rspStr.indexOf("}\r\n");
        String body = rspStr.substring(index + 1, rspStr.length());
        this.logger.info("body========" + body);
        // The cut runs from the space before xmlns= up to and including the quote of the first
        // closing quote-and-bracket. For <Document xmlns="eb.biz.005.1">, replace therefore leaves
        // <Document>. A reply without xmlns= makes substring throw StringIndexOutOfBoundsException
        // before the try block.
        String xmlns = body.substring(body.indexOf(" xmlns="), body.indexOf("\">") + 1);
        this.logger.info("xmlns========" + xmlns);
        String context = body.replace(xmlns, "");
        this.logger.info("context去掉xmlns后========" + context);

        try {
            Element bankDate = JDomUtils.string2Root(context, "UTF-8");
            Element payResult = bankDate.getChild("PayResult");//支付交易结果
            // Without PayResult, the state comes from the top-level RspnInfo together with the
            // stored pay response code. A missing RspnInfo throws inside the try and is reported
            // as a parse failure.
            if (payResult == null) {
                Element rspnInfo = bankDate.getChild("RspnInfo");//响应信息
                String processCode = rspnInfo.getChildTextTrim("ProcessCode");
                String preResponseCode = PaymentInfoSysFiled.get(paymentInfos[0], "preResponseCode");
                // 支付时响应码以A00或B00开头，且查询的业务响应码为S0127时，判定交易失败
                if (StringUtils.isNotEmpty(preResponseCode)
                        && (preResponseCode.startsWith("A00") || preResponseCode.startsWith("B00"))
                        && "S0127".equals(processCode)) {
                    // This branch sets the state on the whole array, whereas the PayResult
                    // branches set it only on the first payment.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", "S0127", "");
                } else {
                    // Every other combination, including a missing preResponseCode, stays unknown
                    // rather than failed; for example, a stored code C001 with S0127 is left
                    // unknown.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", "", "");
                }
            } else {
                // Paydetails and its RspnInfo must both exist. A missing element causes a
                // NullPointerException, which the catch below turns into a parse failure.
                Element payDetails = payResult.getChild("Paydetails");//交易明细
                String str_bizState = payDetails.getChildTextTrim("BizState");//交易状态  VR02：交易失败 VR00：交易成功 VR01：交易提交
                Element rspnInfo = payDetails.getChild("RspnInfo");//响应信息
                String str_processCode = rspnInfo.getChildTextTrim("ProcessCode");//处理代码
                String str_processResult = rspnInfo.getChildTextTrim("ProcessResult");//处理结果
                logger.info(str_processCode + "-------" + str_processResult);
                logger.info(str_bizState + "-------" + str_bizState);

                // VR02 maps to FAIL, VR00 to SUCCESS and VR01 to SUBMITED, each carrying the
                // bank's process code and result. Any other BizState, including a missing one,
                // sets no state at all.
                if (("VR02").equals(str_bizState)) {
                    logger.info(str_bizState + "-------" + str_bizState);
                    EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL,
                            ResManager.loadKDString("交易失败",
                                    "QueryPayParser_3", "ebg-aqap-banks-adbc-dc"),
                            str_processCode, str_processResult);
                } else {
                    if (("VR00").equals(str_bizState)) {
                        logger.info(str_bizState + "-------" + str_bizState);
                        EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS,
                                ResManager.loadKDString("交易成功",
                                        "QueryPayParser_4", "ebg-aqap-banks-adbc-dc"),
                                str_processCode, str_processResult);
                    } else {
                        if (("VR01").equals(str_bizState)) {
                            logger.info(str_bizState + "-------" + str_bizState);
                            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                                    ResManager.loadKDString("银行处理中",
                                            "QueryPayParser_5", "ebg-aqap-banks-adbc-dc"),
                                    str_processCode, str_processResult);
                        }
                    }
                }

            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("解析支付结果查询报文失败。",
                            "QueryPayParser_7", "ebg-aqap-banks-adbc-dc"), e);
        }
    }
}

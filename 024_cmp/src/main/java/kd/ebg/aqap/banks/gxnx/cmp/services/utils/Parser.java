/*
 * Reads the bank's replies for all CBE transactions. parseHead and isSuccess judge the head, while
 * parseOpRep and getResultSet reach the decoded records. parsePay and parseQueryPay turn these
 * into payment states set in place on the caller's PaymentInfo list. A failed reply is handled
 * from the head alone, so the head is checked before the body is decoded.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 解析银行响应：响应码|响应信息#报文体，报文体经 URL 编码，解码后为 QLBankData/opRep。
 * 多条记录在 opRep/opResultSet 下，每条一个 opResult。
 */
public class Parser {

    /**
     * 响应头：第一个 '#' 之前的 "响应码|响应信息"，响应信息可省略。
     */
    public static BankResponse parseHead(String rspStr) {
        int index = rspStr.indexOf("#");
        // Example: "0000|ok#..." gives code "0000" and message "ok". "E01" with no '#' or '|'
        // gives code "E01" and an empty message, because a lone field splits into one element.
        String[] split = (index < 0 ? rspStr : rspStr.substring(0, index)).split("\\|");
        BankResponse response = new BankResponse();
        response.setResponseCode(split[0].trim());
        response.setResponseMessage(split.length > 1 ? split[1] : "");
        return response;
    }

    public static boolean isSuccess(BankResponse response) {
        // An exact match that ignores case. A null code is never a success.
        return "0000".equalsIgnoreCase(response.getResponseCode());
    }

    /**
     * 报文体的 opRep 节点。
     */
    public static Element parseOpRep(String rspStr) {
        // With no '#', indexOf returns -1 and the whole string is decoded. A reply without an
        // opRep element yields null here.
        String body = Packer.decodeResponse(rspStr.substring(rspStr.indexOf("#") + 1));
        Element root = JDomUtils.string2Root(body, RequestContextUtils.getCharset());
        return root.getChild("opRep");
    }

    /**
     * opRep/opResultSet 下的每条记录，没有时为空列表。
     */
    public static List<Element> getResultSet(Element opRep) {
        Element resultSet = opRep.getChild("opResultSet");
        // The empty list lets callers loop without a null check when a reply has no opResultSet.
        return resultSet == null ? new ArrayList<>() : resultSet.getChildren("opResult");
    }

    /**
     * 付款提交的应答：响应码 0000 表示银行已受理（结果由查询得知），其他响应码结果未知，不重复提交。
     */
    public static void parsePay(List<PaymentInfo> paymentInfos, String rspStr) {
        BankResponse head = parseHead(rspStr);
        if (isSuccess(head)) {
            // Only the head is read. The single state chosen from it is passed for the whole list,
            // so a 1000-payment salary batch is marked as one.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理", "Parser_0", "ebg-aqap-banks-gxnx-cmp"),
                    head.getResponseCode(), head.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_1", "ebg-aqap-banks-gxnx-cmp"),
                    head.getResponseCode(), head.getResponseMessage());
        }
    }

    /**
     * 付款查询的应答：响应码非 0000 时整批结果未知；否则按 opResultSet 中每条记录的 serialNo 找到付款，
     * 按其 stt 定状态（0 成功，1 失败，2 处理中，其他未知），sttInfo 为说明；未返回的付款结果未知。
     */
    public static void parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        BankResponse head = parseHead(rspStr);
        if (!isSuccess(head)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "Parser_1", "ebg-aqap-banks-gxnx-cmp"),
                    head.getResponseCode(), head.getResponseMessage());
            return;
        }
        List<PaymentInfo> found = new ArrayList<>(paymentInfos.size());
        // Rows whose serialNo matches no payment in the batch are skipped. A second row for the
        // same payment sets its state again.
        for (Element row : getResultSet(parseOpRep(rspStr))) {
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, row.getChildTextTrim("serialNo"));
            if (paymentInfo == null) {
                continue;
            }
            found.add(paymentInfo);
            String stt = row.getChildTextTrim("stt");
            String sttInfo = row.getChildTextTrim("sttInfo");
            if ("0".equals(stt)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "Parser_2", "ebg-aqap-banks-gxnx-cmp"), stt, sttInfo);
            } else if ("1".equals(stt)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "Parser_3", "ebg-aqap-banks-gxnx-cmp"), stt, sttInfo);
            } else if ("2".equals(stt)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "Parser_4", "ebg-aqap-banks-gxnx-cmp"), stt, sttInfo);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "Parser_1", "ebg-aqap-banks-gxnx-cmp"), stt, sttInfo);
            }
        }
        // Example for a batch of three: rows with stt 0 and 1 for the first two give SUCCESS and
        // FAIL. The third, returned by no row, becomes UNKNOWN with the head's code and message.
        for (PaymentInfo paymentInfo : paymentInfos) {
            if (!found.contains(paymentInfo)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行未返回该笔交易", "Parser_5", "ebg-aqap-banks-gxnx-cmp"),
                        head.getResponseCode(), head.getResponseMessage());
            }
        }
    }
}

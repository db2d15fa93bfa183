/*
 * Maps the bank's reply to a transfer submission onto payment states. The header return code is
 * checked first, and tranFlowState is read only from a reply with code 000000. Every payment in
 * the list receives the same state.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class XJNXTransferParser {

    public static void parseTransfer(List<PaymentInfo> paymentInfos, String rspStr){
        Element ebank_root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = Parser.parseHeader(ebank_root);
        String bankStatus = headRsp.getResponseCode();
        // Any code other than 000000, including a missing one, leaves the payments UNKNOWN rather
        // than FAIL, with the bank code and the header message.
        if (!"000000".equals(bankStatus)){
            //响应码不为成功则未知
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    // 交易未确认
                    ResManager.loadKDString("交易未确认", "XJNXTransferParser_0", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    bankStatus,headRsp.getResponseMessage());
            return;
        }
        //交易状态
        String orderState = ebank_root.getChildTextTrim("tranFlowState");
        //费用
        String chargeFee = ebank_root.getChildTextTrim("chargeFee");
        // State 20 is recorded as SUBMITED, not SUCCESS, with the fee in the message; chargeFee
        // 1.50 gives 交易成功，手续费：1.50. Among these files, SUCCESS is set only by the status query
        // parser.
        if ("20".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    // 交易成功
                    ResManager.loadKDString("交易成功", "XJNXTransferParser_1", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    orderState,
                    // 交易成功，手续费：%s
                    String.format(ResManager.loadKDString("交易成功，手续费：%s", "XJNXTransferParser_2",
                            "ebg-aqap-banks-xjnx-dc", new Object[0]), chargeFee));

        } else if ("21".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    // 交易失败
                    ResManager.loadKDString("交易失败", "XJNXTransferParser_3", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    orderState,
                    // 交易失败
                    ResManager.loadKDString("交易失败", "XJNXTransferParser_3", "ebg-aqap-banks-xjnx-dc", new Object[0]));

        } else if ("99".equals(orderState)) {
            // State 99 stays UNKNOWN. Any other or missing state, handled last, is treated as
            // still processing (SUBMITED), with a prompt to query later.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    // 交易未确认
                    ResManager.loadKDString("交易未确认", "XJNXTransferParser_0", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    orderState,
                    ResManager.loadKDString("交易未确认", "XJNXTransferParser_0", "ebg-aqap-banks-xjnx-dc", new Object[0]));

        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    // 银行处理中
                    ResManager.loadKDString("银行处理中", "XJNXTransferParser_4", "ebg-aqap-banks-xjnx-dc", new Object[0]),
                    orderState,
                    // 新疆农信接收了转账请求，请稍后查询状态！
                    ResManager.loadKDString("新疆农信接收了转账请求，请稍后查询状态！", "XJNXTransferParser_5", "ebg-aqap-banks-xjnx-dc", new Object[0]));

        }
    }
}

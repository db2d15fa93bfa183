/*
 * Builds the status query body: the common head plus tranFlowNo, which is the first payment's bank
 * detail sequence id, the same value sent as cbTransferNo when paying.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import kd.ebg.aqap.common.model.PaymentInfo;

public class XJNXTransforQueryPacker {
    public static String packQueryPay(PaymentInfo[] paymentInfos) {
        String newStr = Packer.getHead() +
                        // 流水号
                        "tranFlowNo=" + paymentInfos[0].getBankDetailSeqId();
        return newStr;
    }
}

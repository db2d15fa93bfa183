/*
 * Builds the single-item NWXM04 withdrawal request with the same header and TX_INFO layout as the
 * NWXM03 recharge packer, minus the account-name element. The body holds the income account as
 * Cst_AccNo, the payment's own account as Wlt_ID, the amount, the remark and the fixed summary
 * code 0065.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.withdrawal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.CCB_DC_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayPacker {

    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        // An empty array passes this check, but then fails with ArrayIndexOutOfBoundsException
        // when element 0 is read.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("NWXM05业务不支持批量。",
                    "PayPacker_0", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        }
        PaymentInfo info = paymentInfos[0];

        //构建报文头
        Element head = CCB_DC_Packer.createTransactionHeader("NWXM04", paymentInfos[0].getBankBatchSeqId());
        //构建对应报文交易参数
        Element txInfo = new Element("TX_INFO");

        JDomUtils.addChild(txInfo, "Cst_AccNo", info.getIncomeAccNo());
        JDomUtils.addChild(txInfo, "Wlt_ID", info.getAccNo());
        JDomUtils.addChild(txInfo, "TxnAmt", info.getAmount().toString());
        JDomUtils.addChild(txInfo, "Txn_Rmrk", info.getExplanation());
        JDomUtils.addChild(txInfo, "Smy_Cd", "0065");


        return CCB_DC_Packer.packAll2XML(head, txInfo);
    }


}

/*
 * Builds the request XML for the single-item NWXM05 transfer. It refuses arrays holding more than
 * one payment and takes a transaction header from CCB_DC_Packer, keyed by the payment's bank batch
 * sequence id. It then fills a TX_INFO element with the payer and payee wallet ids, names, amount,
 * remark and mobile. CCB_DC_Packer.packAll2XML joins header and body into the returned string.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.CCB_DC_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔的组包
 */
public class PayPacker {

    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        // Only arrays of length one pass. An empty array also passes this check, but then fails
        // with ArrayIndexOutOfBoundsException when element 0 is read.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("NWXM05业务不支持批量。",
                    "PayPacker_0", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        }
        PaymentInfo info = paymentInfos[0];

        //构建报文头
        Element head = CCB_DC_Packer.createTransactionHeader("NWXM05", paymentInfos[0].getBankBatchSeqId());
        //构建对应报文交易参数
        Element txInfo = new Element("TX_INFO");

        JDomUtils.addChild(txInfo, "Wlt_ID", info.getAccNo());
        JDomUtils.addChild(txInfo, "Cst_AccNo_Nm", info.getAccName());
        JDomUtils.addChild(txInfo, "In_Wlt_ID", info.getIncomeAccNo());
        JDomUtils.addChild(txInfo, "In_Cst_AccNo_Nm", info.getIncomeAccName());
        JDomUtils.addChild(txInfo, "TxnAmt", info.getAmount().toString());
        JDomUtils.addChild(txInfo, "Rmrk", info.getExplanation());
        JDomUtils.addChild(txInfo, "MblPh_No", info.getMobiles());
        return CCB_DC_Packer.packAll2XML(head, txInfo);
    }


}

/*
 * Builds the single-item NWXM03 recharge request. The header is keyed by the payment's bank batch
 * sequence id. TX_INFO maps the payment's income account to Cst_AccNo and its own account to
 * Wlt_ID, then adds amount, remark, a fixed summary code and the account name. More than one
 * payment is refused.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.recharge;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.CCB_DC_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔的
 */
public class PayPacker {

    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("NWXM05业务不支持批量。",
                    "PayPacker_0", "ebg-aqap-banks-ccb-ecny", new Object[0]));
        }
        PaymentInfo info = paymentInfos[0];

        //构建报文头
        Element head = CCB_DC_Packer.createTransactionHeader("NWXM03", paymentInfos[0].getBankBatchSeqId());
        //构建对应报文交易参数
        Element txInfo = new Element("TX_INFO");
        JDomUtils.addChild(txInfo, "Cst_AccNo", info.getIncomeAccNo());
        JDomUtils.addChild(txInfo, "Wlt_ID", info.getAccNo());
        JDomUtils.addChild(txInfo, "TxnAmt", info.getAmount().toString());
        JDomUtils.addChild(txInfo, "Txn_Rmrk", info.getExplanation());
        // Smy_Cd is always the constant 0065, whatever the payment contains.
        JDomUtils.addChild(txInfo, "Smy_Cd", "0065");
        // The payment's own account name goes into RcvPymtPs_AccNm. This element is the only one
        // that sets the recharge body apart from the withdrawal one.
        JDomUtils.addChild(txInfo, "RcvPymtPs_AccNm", info.getAccName());
        return CCB_DC_Packer.packAll2XML(head, txInfo);
    }


}

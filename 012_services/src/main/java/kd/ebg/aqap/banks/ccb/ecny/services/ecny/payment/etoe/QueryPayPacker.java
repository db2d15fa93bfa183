/*
 * Builds the NWXM06 status query XML. The header's request number is a fresh value from
 * Sequence.gen16NumSequence(). TX_INFO carries Bsn_Jrnl_No, set to the first payment's bank batch
 * sequence id; later elements of the array are never read.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.ebg.aqap.banks.ccb.ecny.services.CCB_DC_Packer;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 查询单笔的
 */
public class QueryPayPacker {

    public String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        String request_sn = Sequence.gen16NumSequence() + "";
        //构建报文头
        Element head = CCB_DC_Packer.createTransactionHeader("NWXM06", request_sn);
        //构建对应报文交易参数
        Element txInfo = new Element("TX_INFO");

        JDomUtils.addChild(txInfo, "Bsn_Jrnl_No", paymentInfos[0].getBankBatchSeqId());
        return CCB_DC_Packer.packAll2XML(head, txInfo);
    }


}

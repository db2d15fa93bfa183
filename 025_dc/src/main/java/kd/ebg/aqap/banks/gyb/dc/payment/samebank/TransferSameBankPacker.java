/*
 * Builds the XML request for a single same-bank transfer. packPay first adds a common head that
 * GYB_Packer builds from the transaction code and the payment's bank detail sequence ID. It then
 * adds a RequestBody holding one RequestRecord with the payer account, amount, note, payee name
 * and payee account. Finally it serializes the tree with the request context's charset, logs it
 * and returns it.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.samebank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TransferSameBankPacker {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(TransferSameBankPacker.class);
    /**
     * This must stay equal to the business code reported by TransferSameBankImpl.
     */
    private final String TRANCODE="B2eTransferInBank4UTF8";

    public String packPay(PaymentInfo[] paymentInfos) {
        // Only the first element is ever packed, so a longer array is rejected here rather than
        // having its extra payments silently dropped.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款。","TransferSameBankPacker_0","ebg-aqap-banks-gyb-dc",new Object[0]));
        }
        Element ebank_root = new Element("transaction");
        // The bank detail sequence ID in the head ties this request to the payment.
        JDomUtils.addChild(ebank_root, GYB_Packer.buildHead(TRANCODE, paymentInfos[0].getBankDetailSeqID()));
        /**
         *  <RequestBody >
         *            <RequestRecord>
         *               <AcctNo>...</AcctNo>
         *                 <Amount>...</Amount>
         *                <Note>...</Note>
         *                 <PayeeAcctName>...</PayeeAcctName>
         *                 <PayeeAcctNo>...</PayeeAcctNo>
         *             </RequestRecord>
         *         </RequestBody>
         *     </transaction>
         */
        Element RequestBody = JDomUtils.addChild(ebank_root, "RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(body,"AcctNo",paymentInfos[0].getAccNo());
        // The amount is written in its toString form, with no further formatting.
        JDomUtils.addChild(body,"Amount",paymentInfos[0].getAmount().toString());
        JDomUtils.addChild(body,"Note",paymentInfos[0].getExplanation());
        JDomUtils.addChild(body,"PayeeAcctName",paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(body,"PayeeAcctNo",paymentInfos[0].getIncomeAccNo());
        String requestXml = JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
        logger.info("行内转账请求报文，内容：" + requestXml);
        return requestXml;
    }

}

/*
 * Queries the status of a batch sent by PayImpl, using transaction code CebankQryKHReimburseOp.
 * pack builds a small request holding only the batch serial number. parse hands the reply to
 * ParserUtil.parseSalaryQueryResponse, the same parser the salary query classes use.
 */
package kd.ebg.aqap.banks.bjb.dc.service.payment.pay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjb.dc.service.PackerUtil;
import kd.ebg.aqap.banks.bjb.dc.service.ParserUtil;
import kd.ebg.aqap.banks.bjb.dc.service.login.LoginImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 付款查询业务实现
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {


    @Override
    public void configFactory(ConnectionFactory factory) {
        // Passes false to the session setup, as the other query classes do.
        LoginImpl.getInstance().configFactoryForSession(factory, false);
    }

    @Override
    public int getBatchSize() {
        return 60;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "CebankQryKHReimburseOp";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行代发报销查询", "QueryPayImpl_0", "ebg-aqap-banks-bjb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Same code that getBizCode returns.
        String transCode = "CebankQryKHReimburseOp";
        return packPayQuery(bankPayRequest, transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest paymentRequest, String responseStr) {
        return ParserUtil.parseSalaryQueryResponse(paymentRequest, responseStr);
    }

    /**
     * 请求报文拼装打包.
     *
     * @param request
     * @param bizCode
     * @return
     */
    public static String packPayQuery(BankPayRequest request, String bizCode) {
        //fileRoot根节点
        Element root = new Element("BCCBEBankData");
        //加入头部节点
        Element head = PackerUtil.createRequestHead(bizCode, Sequence.genSequence());

        // The head gets a freshly generated sequence as its own serial, while the batch being
        // queried is named only by batchSerialNo.
        Element param = JDomUtils.addChild(head, "ReqParam");
        // batchSerialNo is the first entry's bank batch id, the value PayImpl.packPay put into the
        // payment request's head; an empty list throws here.
        JDomUtils.addChild(param, "batchSerialNo", ((PaymentInfo) request.getPaymentInfos().get(0)).getBankBatchSeqId());
        JDomUtils.addChild(root, head);

        return PackerUtil.joinRequest(root, bizCode);
    }

}

/*
 * Sends one cross-bank transfer. match picks "pay" items whose payee is at another bank, pack
 * builds the B2ECrossBankTransfer XML, configFactory sets the endpoint, and parse turns the head
 * code into SUBMITED or UNKNOWN. This step never marks a payment SUCCESS or FAIL; the final
 * outcome comes from the QueryPayImpl named by defaultQueryClass.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.otherbank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.fjhxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Packer;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Parser;
import kd.ebg.aqap.banks.fjhxb.dc.services.FJHXB_Util;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack reads only get(0).
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class that settles payments left SUBMITED or UNKNOWN here.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, FJHXB_Packer.buildHead("B2ECrossBankTransfer", info.getBankBatchSeqId()));
        Element body = JDomUtils.addChild(ebank_root, "Body");
        Element List1 = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List1, "Map");
        JDomUtils.addChild(Map, "PayerAcNo", info.getAccNo());
        JDomUtils.addChild(Map, "PayerCurrency", info.getCurrency());
        JDomUtils.addChild(Map, "PayerAcName", info.getAccName());
        JDomUtils.addChild(Map, "PayeeAcNo", info.getIncomeAccNo());
        JDomUtils.addChild(Map, "PayeeAcName", info.getIncomeAccName());
        // The payee CNAPS code fills both UnionDeptId and DrecCode.
        JDomUtils.addChild(Map, "UnionDeptId", info.getIncomeCnaps());
        JDomUtils.addChild(Map, "DrecCode", info.getIncomeCnaps());
        JDomUtils.addChild(Map, "PayeeBankName", info.getIncomeBankName());
        // The payer currency is sent twice, once as PayerCurrency and again as Currency.
        JDomUtils.addChild(Map, "Currency", info.getCurrency());
        JDomUtils.addChild(Map, "Amount", info.getAmount().toString());
        String exp = info.getExplanation();
        // When the config flag is on, the Remark becomes bank detail seq id + KD_FLAG +
        // explanation. setKdFlagIDByBankDetailSeqID runs before the id is read for that prefix.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
            exp = info.getBankDetailSeqId() + FJHXB_Util.KD_FLAG + exp;
        }
        JDomUtils.addChild(Map, "Remark", exp);
        // AttachInfo always carries the plain explanation, even when Remark is prefixed.
        JDomUtils.addChild(Map, "AttachInfo", info.getExplanation());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element bank_root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = FJHXB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        // Only the head code is checked. A success code means the bank accepted the request, so
        // items become SUBMITED. Any other code gives UNKNOWN rather than FAIL, leaving the status
        // query to decide.
        if (FJHXB_Util.SUCCESS_CODE.equalsIgnoreCase(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_0", "ebg-aqap-banks-fjhxb-dc"),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "PaymentImpl_1", "ebg-aqap-banks-fjhxb-dc"),
                    bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2ECrossBankTransfer";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The "pay" sub-type is compared ignoring case. Same-bank payments are excluded so they
        // are not routed to the cross-bank endpoint.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The userPassword bank parameter is appended to the query string as is, together with
        // SIGDATA=1. The URI is set before the superclass configures the rest of the factory.
        String uri = "/eweb/B2ECrossBankTransfer.do?userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}

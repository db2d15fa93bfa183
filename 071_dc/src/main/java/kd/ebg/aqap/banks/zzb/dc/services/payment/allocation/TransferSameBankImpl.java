/*
 * Sends a single capital allocation, either an upward collection or a downward allocation, as one
 * bank transaction. pack builds a Message whose head carries a new sequence from
 * Sequence.gen18Sequence. The body holds the business type, the payer account, totals and one Map
 * detail for the payee. parse stores the bank's McJnlno and BatchNo on the payments;
 * QueryTransferImpl later sends that BatchNo. It then derives a state from the head code and
 * ProcessState. match accepts the same sub-business type that PretreatmentImpl routes here.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.allocation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 上划下拨
 */
public class TransferSameBankImpl extends AbstractPayImpl implements IPay {

    /**
     * Used both as the head transaction code and as the business code returned by getBizCode.
     */
    public static String TRANCODE = "B2EFundcollect";

    public int getBatchSize() {
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryTransferImpl.class;
    }

    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // More than one payment throws. An empty list fails at get(0) with an
        // IndexOutOfBoundsException.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款", "TransferSameBankImpl_0", "ebg-aqap-banks-zzb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        //报文的根节点
        Element ebank_root = new Element("Message");
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, Sequence.gen18Sequence()));
        /**
         * 请求报文体
         */
        Element body = JDomUtils.addChild(ebank_root, "Body");
        /**
         * 上划：0   下拨:1
         */
        boolean transUp = UseConvertor.isTransUp(paymentInfo);
        // UseConvertor.isTransUp decides the direction: "0" for an upward collection, "1" for a
        // downward allocation.
        if (transUp) {
            JDomUtils.addChild(body, "BusType", "0");
        } else {
            JDomUtils.addChild(body, "BusType", "1");
        }
        JDomUtils.addChild(body, "BusAcNo", paymentInfo.getAccNo());
        // With one detail, TotalNum is fixed at 1 and TotalAmt equals the detail Amount. For
        // example, an amount of 1500.00 writes "1500.00" to both.
        JDomUtils.addChild(body, "TotalNum", "1");
        JDomUtils.addChild(body, "TotalAmt", paymentInfo.getAmount().toString());
        Element List1 = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List1, "Map");
        // SeqNo is always 1 because the list holds exactly one Map.
        JDomUtils.addChild(Map, "SeqNo", "1");
        //AcNo：对方账号（收款的）
        JDomUtils.addChild(Map, "AcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(Map, "AcName", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(Map, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(Map, "Remark", paymentInfo.getExplanation());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    public EBBankPayResponse parse(BankPayRequest request, String response) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        String charst = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(response, charst);
        Element head = bank_root.getChild("Head");
        //流水号
        String mcJnlno = head.getChildText("McJnlno");
        // McJnlno is stored before the head code is checked, so it is kept even on error
        // responses.
        PaymentInfoSysFiled.set(paymentInfos, "McJnlno", mcJnlno);

        Element body = bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();

        String returnCode = JDomUtils.getChildText(body, "ProcessState");
        //批次号
        String BatchNo = JDomUtils.getChildText(body, "BatchNo");
        // BatchNo is saved unconditionally; QueryTransferImpl.pack reads this "BatchNo" field
        // later.
        PaymentInfoSysFiled.set(paymentInfos, "BatchNo", BatchNo);
        // With head code "000000", OK in any case gives SUCCESS. FL gives UNKNOWN here, while
        // QueryTransferImpl maps FL to FAIL. Any other ProcessState gives SUBMITED.
        if ("000000".equals(bankStatus)) {
            if ("OK".equalsIgnoreCase(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "TransferSameBankImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, ResManager.loadKDString("交易成功", "TransferSameBankImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]));
            } else if ("FL".equalsIgnoreCase(returnCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "TransferSameBankImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "TransferSameBankImpl_3", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            }
        } else if ("validation.errormsg".equals(bankStatus)) {
            //超过超时时间
            if (ZZB_Parser.isTimeOut(headRsp)) {
                // For a "validation.errormsg" code, a timeout reported by ZZB_Parser.isTimeOut
                // gives SUBMITED, and any other case gives UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "TransferSameBankImpl_3", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            } else {
                //未超过超时时间
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "TransferSameBankImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            }
        } else {
            // Any other head code gives UNKNOWN. No branch of this parse sets FAIL.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "TransferSameBankImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return TRANCODE;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("上划下拨", "TransferSameBankImpl_5", "ebg-aqap-banks-zzb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The match is case-sensitive, just like the routing check in PretreatmentImpl.
        return "pay_for_capital_allocation".equals(paymentInfo.getSubBizType());
    }

    /**
     * The same URI pattern as the query endpoint, but with SIGDATA=1 where the query sends 0.
     */
    public void configFactory(ConnectionFactory connectionFactory) {
        String uri = "/eb2e/B2EFundcollect.do?";
        //密码
        uri += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1&_locale=zh_CN";
        connectionFactory.setUri(uri);
        connectionFactory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}

/*
 * Sends a single outbound payment to the bank and records whether the bank accepted it. pay hands
 * the request to the inherited doBiz. pack builds an XML "ap" request with a head from GLBPacker
 * and a body filled from the first PaymentInfo, then wraps it with TCommon.createCommonMsg. parse
 * unwraps the reply with TCommon.parseRecvMsg and reads only its head. An accepted payment is
 * marked submitted, not successful; its final state is set later by CompanyPayQueryImpl, the class
 * that defaultQueryClass names.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.njb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.njb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.njb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.njb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(CompanyPayImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack and parse read only the first element of the
        // list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent by this class are followed up with CompanyPayQueryImpl, whose match
        // accepts exactly this class name.
        return CompanyPayQueryImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付", "CompanyPayImpl_0", "ebg-aqap-banks-njb-dc");
    }

    /**
     * 是否匹配
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts sub-business type "pay" in any letter case when the payment is alone or not
        // flagged for merging. For example, a merged group of three fails here, and
        // PretreatmentImpl routes such a group to CompanyBatchPayImpl instead.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && (paymentInfo.getTotalCount() == 1 || !paymentInfo.is2Merge());
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }


    /**
     * 对外支付请求数据报文拼装
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        //把list数据转换为数组
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        //报文请求根节点
        Element ebank_root = new Element("ap");
        //报文头
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2("300001", paymentInfos, "0"));
        //报文体
        Element body = JDomUtils.addChild(ebank_root, "body");
        // Every body field comes from paymentInfos[0]. An empty list throws
        // ArrayIndexOutOfBoundsException here, and any further entries are ignored.
        JDomUtils.addChild(body, "pay_acno", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos[0].getAccName());
        JDomUtils.addChild(body, "as_flag", "0");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "pay_accaddr", "");
        JDomUtils.addChild(body, "cert_type", "");
        // cert_no is filled with the detail sequence ID, while cert_type and the as_ fields stay
        // empty and as_flag is fixed to "0".
        JDomUtils.addChild(body, "cert_no", paymentInfos[0].getDetailSeqID());
        JDomUtils.addChild(body, "rcv_acno", paymentInfos[0].getIncomeAccNo());

        JDomUtils.addChild(body, "rcv_cur_code", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfos[0].getIncomeAccName());

        JDomUtils.addChild(body, "rcv_accaddr", paymentInfos[0].getIncomeAccDept());
        // For urgent payments, NJBPreCheck has already replaced the income CNAPS code with the
        // clearing bank number looked up by bank name, so that value is what goes out here.
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfos[0].getIncomeCnaps());

        JDomUtils.addChild(body, "rcv_bank_name", paymentInfos[0].getIncomeBankName());

        JDomUtils.addChild(body, "amt", paymentInfos[0].getAmount().toString());

        // Each of the three flags is "0" when its condition holds and "1" otherwise: same bank,
        // urgent, same city.
        JDomUtils.addChild(body, "bank_flag", paymentInfos[0].is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "urgency_flag", paymentInfos[0].is2Urgent() ? "0" : "1");
        JDomUtils.addChild(body, "area_flag", paymentInfos[0].is2SameCity() ? "0" : "1");
        //用途，开启标识时附加银行明细流水号
        if (BankBusinessConfig.isAddKDFlag()) {
            // Runs before the bank detail sequence ID is read on the next line, so purpose uses
            // whatever value this call leaves on the payment, joined with the explanation by
            // BizNoUtil.cont.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
            String cont = BizNoUtil.cont(paymentInfos[0].getBankDetailSeqID(),
                    paymentInfos[0].getExplanation());
            JDomUtils.addChild(body, "purpose", cont);
        } else {
            JDomUtils.addChild(body, "purpose", paymentInfos[0].getExplanation());
        }

        JDomUtils.addChild(body, "postscript", "");
        // Booking and delay flags are fixed to "0", and booking date and time are sent empty.
        JDomUtils.addChild(body, "booking_flag", "0");
        JDomUtils.addChild(body, "booking_date", "");
        JDomUtils.addChild(body, "booking_time", "");
        JDomUtils.addChild(body, "saverecvinfo_flag", "");
        JDomUtils.addChild(body, "mobiles", paymentInfos[0].getMobiles());
        JDomUtils.addChild(body, "delay_flag", "0");

        // Serialised with the request context charset and without an XML declaration, then passed
        // to TCommon.createCommonMsg to form the final message.
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(requestXml);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String recvMsg) {

        List<PaymentInfo> paymentInfolist = bankPayRequest.getPaymentInfos();
        //把list数据转换为数组
        PaymentInfo[] paymentInfos = new PaymentInfo[paymentInfolist.size()];
        paymentInfolist.toArray(paymentInfos);
        String encoding = RequestContextUtils.getCharset();
        // The raw reply is first unwrapped by TCommon.parseRecvMsg, then parsed with the same
        // charset that pack used.
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(recvMsg), encoding);
        Element head = bank_root.getChild("head");

        BankResponse headRsp = GLBParser.parseHeader(head);
        //响应码0000表示银行已受理
        String bankStatus = headRsp.getResponseCode();
        // Code "0000" marks every payment in the request SUBMITED with the "bank processing" text.
        // Any other code gives UNKNOWN rather than FAIL, which leaves the outcome to the query in
        // CompanyPayQueryImpl. The bank's code and message are stored on the payments in both
        // cases.
        if ("0000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "CompanyPayImpl_1", "ebg-aqap-banks-njb-dc"),
                    bankStatus, headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "CompanyPayImpl_2", "ebg-aqap-banks-njb-dc"),
                    bankStatus, headRsp.getResponseMessage());
        }

        // The array holds the same PaymentInfo references as the list, so the states set above are
        // visible in the returned list.
        return new EBBankPayResponse(paymentInfolist);
    }

}

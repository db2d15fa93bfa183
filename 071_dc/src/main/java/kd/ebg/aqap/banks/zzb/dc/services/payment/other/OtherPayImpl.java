/*
 * Sends one interbank transfer through the bank's B2E interface and reads the bank's immediate
 * answer. match selects payments whose sub-type is "pay" and whose payee is at another bank. pack
 * writes one PaymentInfo into a Message made of the shared head and a Body with payer, amount,
 * payee and CNAPS fields, and configFactory sets the request path and the XML content type. parse
 * saves the head's McJnlno on the payments, then maps the head code and ProcessState to a state
 * that is never SUCCESS or FAIL, leaving the final result to OtherQueryPayImpl.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.other;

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
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 跨行付款底层类
 */
public class OtherPayImpl extends AbstractPayImpl implements IPay {
	/**
	 * The same code goes into the message head and is returned as the business code; configFactory
	 * writes it out literally in the path.
	 */
	private static final String TRANCODE = "B2EIntelligentBankTransfer";

	@Override
	public int getBatchSize() {
		// One payment per request; pack also throws when given more than one.
		return 1;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return OtherQueryPayImpl.class;
	}

	@Override
	public String getDeveloper() {
		return "Brook";
	}

	@Override
	public String getBizCode() {
		return TRANCODE;
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("跨行支付", "OtherPayImpl_0", "ebg-aqap-banks-zzb-dc");
	}

	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// Sub-type "pay" is compared case-insensitively, and same-bank payments never match.
		return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) & !paymentInfo.is2SameBank();
	}

	@Override
	public String pack(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		// Enforces the batch size of 1; an empty list gets past this check and then throws from
		// get(0).
		if (paymentInfos.size() > 1) {
			throw EBExceiptionUtil
					.serviceException(ResManager.loadKDString("不支持多笔付款。", "OtherPayImpl_1", "ebg-aqap-banks-zzb-dc"));
		}
		PaymentInfo paymentInfo = paymentInfos.get(0);
		Element ebank_root = new Element("Message");
		// The head carries the bank batch sequence id; the query later sends the same id as
		// ErpJnlNo.
		JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, paymentInfo.getBankBatchSeqId()));

		Element body = JDomUtils.addChild(ebank_root, "Body");

		JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());
		JDomUtils.addChild(body, "TrsAmount", paymentInfo.getAmount().toString());
		JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());
		JDomUtils.addChild(body, "PayeeAcName", paymentInfo.getIncomeAccName());
		JDomUtils.addChild(body, "PayeeAcNo", paymentInfo.getIncomeAccNo());
		JDomUtils.addChild(body, "PayerCurrency", paymentInfo.getCurrency());
		// The payee bank is identified only by its CNAPS code.
		JDomUtils.addChild(body, "PayeeBankCode", paymentInfo.getIncomeCnaps());

		// Serialized with the request context charset, which parse also uses to read the reply.
		return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		String encoding = RequestContextUtils.getCharset();
		Element bank_root = JDomUtils.string2Root(rspStr, encoding);

		Element head = bank_root.getChild("Head");
		// McJnlno is stored before any status check, so it is kept even for an error reply;
		// OtherQueryPayImpl.pack reads it back under the same key.
		String mcJnlno = head.getChildText("McJnlno");
		PaymentInfoSysFiled.set(paymentInfos, "McJnlno", mcJnlno);

		Element body = bank_root.getChild("Body");

		// The response code and message come from the common head parser, while ProcessState is
		// read from Body.
		BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
		String bankStatus = headRsp.getResponseCode();
		String returnCode = JDomUtils.getChildText(body, "ProcessState");
		// On code 000000, ProcessState "FL" sets UNKNOWN and any other value sets SUBMITED, so
		// neither branch records a final result.
		if ("000000".equals(bankStatus)) {
			if ("FL".equals(returnCode)) {//交易失败
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
			} else {//成功
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
			}
		} else if ("validation.errormsg".equals(bankStatus)) {
			RequestContextUtils.getParameter().getBankParameter("signDate4Test");
			// For "validation.errormsg", a reply that ZZB_Parser.isTimeOut flags counts as
			// submitted; any other such reply is UNKNOWN.
			if (ZZB_Parser.isTimeOut(headRsp)) {
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
			} else {
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
			}
		} else {
			// Every other response code sets UNKNOWN, never FAIL.
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
		}

		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		// SIGDATA=1 here, while the query request sends SIGDATA=0; userPassword comes from the
		// bank parameters.
		String s = "/eb2e/B2EIntelligentBankTransfer.do?";
		s += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1&_locale=zh_CN";
		factory.setUri(s);
		factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
	}
}

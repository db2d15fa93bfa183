/*
 * Asks the bank for the outcome of a payment sent by AuthorizedPaymentImpl, using STDC0302. pack
 * needs the OrigMSGsID that the payment reply saved on the PaymentInfo, so the payment's parse
 * must have run first. The query is sent without a signature. parse maps the bank's Status to
 * SUCCESS, SUBMITED, FAIL or UNKNOWN, and refreshes the saved OrigMSGsID when the reply carries
 * one.
 */
package kd.ebg.aqap.banks.cdb.dc.services.payment.authorized;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class AuthorizedQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

	@Override
	public int getBatchSize() {
		// One payment per query, so only index 0 is read.
		return 1;
	}

	@Override
	public String getDeveloper() {
		return "jdoe";
	}

	@Override
	public String getBizCode() {
		return "STDC0302";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("查询支付结果", "AuthorizedQueryPayImpl_0", "ebg-aqap-banks-cdb-dc", new Object[0]);
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		factory.setUri(TCommon.getHttpUrl("unsign"));
		factory.setHttpHeader("Content-Type", "text/plain");
		factory.setHttpHeader("Accept-Charset", "utf-8");
	}

	@Override
	public String pack(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		
		String trCode = "STDC0302";
		Element Packet = TCommon.createCommonHead(trCode);
		Element Data = Packet.getChild("Data");
		// Req
		Element REQ = JDomUtils.addChild(Data, "Req");

		String origMSGsID = PaymentInfoSysFiled.get(paymentInfo, "origMSGsID");

		if (StringUtils.isEmpty(origMSGsID)) {
			// A missing id throws payUnknownException, so the payment's state is left unknown
			// rather than marked failed.
			throw EBExceiptionUtil
					.payUnknownException(ResManager.loadKDString("查询流水号OrigMSGsID为空。", "AuthorizedQueryPayImpl_4",
							"ebg-aqap-banks-cdb-dc", new Object[0]));
		}
		JDomUtils.addChild(REQ, "OrigMSGsID", origMSGsID);

		String encoding = RequestContextUtils.getCharset();
		// Unlike the payment request, no Signature element is added and the text is not trimmed.
		return JDomUtils.root2String(Packet, encoding);
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		Element packet = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
		Element data = JDomUtils.getChildElement(packet, "Data");
		Element pub = JDomUtils.getChildElement(data, "Pub");
		String retCode = JDomUtils.getChildText(pub, "RetCode");
		String retMsg = JDomUtils.getChildText(pub, "RetMsg");

		Element res = JDomUtils.getChildElement(data, "Res");
		String status = JDomUtils.getChildText(res, "Status");
		String origMSGsID = JDomUtils.getChildText(res, "OrigMSGsID");

		// The OrigMSGsID is overwritten with the value from the response. If Res lacks it, the
		// saved value is kept for later queries.
		if (!StringUtils.isEmpty(origMSGsID)) {
			PaymentInfoSysFiled.set(paymentInfo, "origMSGsID", origMSGsID);
		}

		// The same two all-zero codes as the payment reply are treated as accepted.
		if ("0000".equals(retCode) || "000000".equals(retCode)) {

			// S becomes SUCCESS only in this query; the payment reply maps the same status to
			// SUBMITED.
			if ("S".equals(status)) {
				EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS
						, "", status, "");
			} else if ("A".equals(status) || "P".equals(status)) {
				// A and P leave the payment submitted, so it can be queried again.
				EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED
						, "", status, "");
			} else if ("T".equals(status) || "F".equals(status)) {
				EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL
						, "", status,
						ResManager.loadKDString("申请处理失败", "AuthorizedQueryPayImpl_2",
								"ebg-aqap-banks-cdb-dc", new Object[0]));
			} else {
				EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN
						, "", status,
						ResManager.loadKDString("银行状态不识别。", "AuthorizedQueryPayImpl_3",
								"ebg-aqap-banks-cdb-dc", new Object[0]));
			}
		} else {
			// A non-zero return code leaves the state UNKNOWN with the bank's code and message,
			// never FAIL.
			EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN
					, ResManager.loadKDString("银企云不识别该标志。", "AuthorizedQueryPayImpl_1",
							"ebg-aqap-banks-cdb-dc", new Object[0]), retCode, retMsg);
		}

		return new EBBankPayResponse(paymentInfos);
	}
}

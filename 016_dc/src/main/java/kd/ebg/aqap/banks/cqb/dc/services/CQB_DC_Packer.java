/*
 * Builds the signed XML request strings sent to the bank for balance (4402), detail (4404), batch
 * payment (4409) and payment status (4407). Each of the four builders creates an "in" root and
 * adds a head from createCommonHead carrying the transaction code, the current date and time, the
 * CUST_NO customer number and a packet id. It then places its business fields under body/trans,
 * passes the body through Signature, and serialises the root with the request charset. The only
 * shared state is LAST_PACKET_ID, which keeps packet ids rising across all calls in the process.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class CQB_DC_Packer {

	/**
	 * Holds the last packet id handed out and is shared by all threads; the atomic updateAndGet in
	 * createCommonHead makes each new id greater than this one.
	 */
	private static final AtomicLong LAST_PACKET_ID = new AtomicLong();

	/**
	 * Rejects ranges longer than 30 days, then builds a 4404 detail request for the account and
	 * the date range.
	 */
	public static String createDetailMessage(BankDetailRequest bankDetailRequest) {
		LocalDate startDate = bankDetailRequest.getStartDate();
		LocalDate endDate = bankDetailRequest.getEndDate();
		// The gap is counted in whole days: the 1st to the 31st of a month gives 30 and passes,
		// while the 1st to the 1st of the next month gives 31 or so and throws. An end date before
		// the start gives a negative gap and passes this check.
		if(endDate.toEpochDay() - startDate.toEpochDay()>30){
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询开始日期与结束日期不能超过30天。",
					"CQB_DC_Packer_0", "ebg-aqap-banks-cqb-dc", new Object[0]));
		}
		Element in = new Element("in");
		Element head = createCommonHead("4404");
		Element body = new Element("body");
		Element trans = new Element("trans");
		JDomUtils.addChild(body, trans);
		JDomUtils.addChild(trans, "AccountNo", bankDetailRequest.getAcnt().getAccNo());
		// A configured TEST_TIME replaces the requested range, so the query covers that single day
		// for both dates.
		String testTime = RequestContextUtils.getBankParameterValue("TEST_TIME");
		if (StringUtils.isNotEmpty(testTime)) {
			JDomUtils.addChild(trans, "BgnDate", testTime);
			JDomUtils.addChild(trans, "EndDate", testTime);
		} else {
			JDomUtils.addChild(trans, "BgnDate", startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
			JDomUtils.addChild(trans, "EndDate", endDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		}
		JDomUtils.addChild(in, head);
		// The head is added unsigned; only the body passes through Signature, and the element it
		// returns follows the head under the root.
		JDomUtils.addChild(in, Signature.getInstance().sign(body));
		return JDomUtils.root2String(in, RequestContextUtils.getCharset());
	}

	/**
	 * Builds a 4402 balance request for one account number, with the head and signing handled the
	 * same way as the detail request.
	 */
	public static String createBalanceMessage(String accNo) {
		Element in = new Element("in");
		Element head = createCommonHead("4402");
		Element body = new Element("body");
		Element trans = new Element("trans");
		JDomUtils.addChild(body, trans);
		JDomUtils.addChild(trans, "AccountNo", accNo);
		JDomUtils.addChild(in, head);
		JDomUtils.addChild(in, Signature.getInstance().sign(body));
		return JDomUtils.root2String(in, RequestContextUtils.getCharset());
	}

	/**
	 * Builds the head used by every request; the customer number is read from the current request
	 * context, so it comes from the bank whose request is in progress.
	 */
	public static Element createCommonHead(String transCode) {
		Date date = new Date();
		long time = date.getTime();
		String dateline = time + "";
		// PacketId is the first 10 digits of the millisecond time, which is the epoch seconds:
		// 1700000000123 gives 1700000000. A packet built in the same second as an earlier one
		// takes the next higher number, so ids never repeat.
		String PacketId = String.valueOf(LAST_PACKET_ID.updateAndGet(
				last -> Math.max(last + 1, Long.parseLong(dateline.substring(0, 10)))));
		Element element = new Element("head");
		JDomUtils.addChild(element, "TransCode", transCode);
		// Date and time come from separate reads of the local clock, in yyyyMMdd and HHmmss form.
		JDomUtils.addChild(element, "TransDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
		JDomUtils.addChild(element, "TransTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
		String CorpNo = RequestContextUtils.getBankParameterValue("CUST_NO");
		JDomUtils.addChild(element, "MasterId", CorpNo);//客户号
		JDomUtils.addChild(element, "PacketId", PacketId);//包ID，发出去的包不能重复
		return element;
	}

	/**
	 * Builds a 4409 batch payment request. Payer account, payer name and OrderId come from the
	 * first payment only, so values on later items are not sent. An empty list fails at get(0).
	 */
	public static String packBatchPay(BankPayRequest bankPayRequest) {
		Element in = new Element("in");
		Element head = createCommonHead("4409");
		Element body = new Element("body");
		Element trans = new Element("trans");
		JDomUtils.addChild(body, trans);
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		JDomUtils.addChild(trans, "FromAcctNo", paymentInfos.get(0).getAccNo());
		JDomUtils.addChild(trans, "FromAcctName", paymentInfos.get(0).getAccName());
		JDomUtils.addChild(trans, "OrderId", paymentInfos.get(0).getBankBatchSeqID());
		JDomUtils.addChild(trans, "TotalCount", paymentInfos.size()+"");
		// The total starts at scale 2, and BigDecimal.add keeps the larger scale: 100.00 plus 25.5
		// gives 125.50.
		BigDecimal total = new BigDecimal("0.00");
		for (int i = 0; i < paymentInfos.size(); i++) {
			total = total.add(paymentInfos.get(i).getAmount());
		}
		JDomUtils.addChild(trans, "TotalAmount", total.toString());

		Element List1 = new Element("List");
		for (int i = 0; i < paymentInfos.size(); i++) {
			PaymentInfo paymentInfo = paymentInfos.get(i);
			Element transferInfo = new Element("TransferInfo");
			JDomUtils.addChild(transferInfo, "ToAcctNo", paymentInfo.getIncomeAccNo());
			JDomUtils.addChild(transferInfo, "ToAcctName", paymentInfo.getIncomeAccName());
			// TransStyle is 0 when the payee is at the same bank and 1 otherwise.
			JDomUtils.addChild(transferInfo, "TransStyle", paymentInfo.is2SameBank() ? "0" : "1");
			JDomUtils.addChild(transferInfo, "ToBankCode", paymentInfo.getIncomeCnaps());
			JDomUtils.addChild(transferInfo, "Amount", paymentInfo.getAmount().toString());
			JDomUtils.addChild(transferInfo, "Summary", paymentInfo.getExplanation());

			JDomUtils.addChild(List1, transferInfo);
		}
		JDomUtils.addChild(trans, List1);
		JDomUtils.addChild(in, head);
		JDomUtils.addChild(in, Signature.getInstance().sign(body));
		return JDomUtils.root2String(in, RequestContextUtils.getCharset());
	}

	/**
	 * Builds a 4407 status query that carries only the request's batch id as OrderId, the same
	 * field name packBatchPay sends.
	 */
	public static String packQueryBatchPay(BankPayRequest bankPayRequest) {
		Element in = new Element("in");
		Element head = createCommonHead("4407");
		Element body = new Element("body");
		Element trans = new Element("trans");
		JDomUtils.addChild(body, trans);
		JDomUtils.addChild(trans, "OrderId", bankPayRequest.getBankBatchSeqID());
		JDomUtils.addChild(in, head);
		JDomUtils.addChild(in, Signature.getInstance().sign(body));
		return JDomUtils.root2String(in, RequestContextUtils.getCharset());
	}
}

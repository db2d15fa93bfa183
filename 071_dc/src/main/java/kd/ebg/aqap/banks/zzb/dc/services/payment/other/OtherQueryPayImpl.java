/*
 * Queries the result of one transfer sent by OtherPayImpl and turns the bank's journal record into
 * a payment state. pack asks for one type-1 record (BeginCount 1, QueryCount 1) on the payer
 * account for a single date, identified by the batch sequence id and by the McJnlno that
 * OtherPayImpl.parse stored, so the transfer's parse must have run first. parse throws on any head
 * code other than 000000 and sets UNKNOWN when no record comes back. Otherwise it matches each
 * record to a payment by payee account and amount and maps its ProcessState to SUCCESS, FAIL,
 * SUBMITED or UNKNOWN.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.other;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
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
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OtherQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

	/**
	 * Used both in the message head and in the request path.
	 */
	private static final String TRANCODE = "SingleTrsJnlsQryB2E";

	@Override
	public int getBatchSize() {
		return 1;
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
		return ResManager.loadKDString("同步支付结果", "OtherQueryPayImpl_0", "ebg-aqap-banks-zzb-dc");
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		// Only the first payment is packed, which the batch size of 1 relies on.
		PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
		Element ebank_root = new Element("Message");
		JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, paymentInfo.getBankBatchSeqId()));
		Element body = new Element("Body");
		JDomUtils.addChild(body, "TrsType", "1");
		JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());
		// The bank parameter signDate4Test replaces the query date only when it is exactly 8
		// characters long (for example a yyyyMMdd value); when it is empty or any other length,
		// the payment's submit-success time is formatted as yyyyMMdd.
		String mode = RequestContextUtils.getParameter().getBankParameter("signDate4Test");
		String time = "";
		if (StringUtils.isEmpty(mode) || (mode.length() != 8)) {
			time = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		} else {
			time = mode;
		}
		// BeginDate and EndDate are equal, so the bank searches a single day.
		JDomUtils.addChild(body, "BeginDate", time);
		JDomUtils.addChild(body, "EndDate", time);
		JDomUtils.addChild(body, "ErpJnlNo", paymentInfo.getBankBatchSeqId());
		// The journal number saved by OtherPayImpl.parse goes through ZZB_Packer.checkSynNo before
		// it is sent as JnlNo.
		String McJnlno = PaymentInfoSysFiled.get(paymentInfo, "McJnlno");
		ZZB_Packer.checkSynNo(McJnlno);
		JDomUtils.addChild(body, "JnlNo", PaymentInfoSysFiled.get(paymentInfo, "McJnlno"));
		JDomUtils.addChild(body, "BeginCount", "1");
		JDomUtils.addChild(body, "QueryCount", "1");
		// Body is attached only after it is filled and after the head, so the message reads head
		// first, then body.
		JDomUtils.addChild(ebank_root, body);
		String encoding = RequestContextUtils.getCharset();
		String requestMessage = JDomUtils.root2String(ebank_root, encoding);
		return requestMessage;
	}
	

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		String encoding = RequestContextUtils.getCharset();
		Element bank_root = JDomUtils.string2Root(rspStr, encoding);
		Element body = bank_root.getChild("Body");
		BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
		String bankStatus = headRsp.getResponseCode();
		// A failed query throws with the bank's message and leaves payment states untouched.
		if (!"000000".equals(headRsp.getResponseCode())) {
			String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%s。", "OtherQueryPayImpl_7", "ebg-aqap-banks-zzb-dc"), headRsp.getResponseMessage());
			throw EBExceiptionUtil.serviceException(errorMsg);
		} else {
			// Records arrive as Map children of Body/List.
			Element list = body.getChild("List");
			List<Element> lists = list.getChildren("Map");
			if (lists.size() == 0) {// 当查询不到引用记录时如何处理？
				// An empty result gives UNKNOWN, with a message suggesting a date mismatch in a
				// test environment.
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, String.format(ResManager.loadKDString("银行返回数据为空，可能是测试环境时间问题%s。", "OtherQueryPayImpl_8", "ebg-aqap-banks-zzb-dc"), headRsp.getResponseMessage()));
			} else {
				for (Element element : lists) {
					String amount= element.getChildText("TrsAmount");
					// The amount must be present because it is parsed as a BigDecimal for
					// matching; a blank amount aborts the whole parse.
					if (StringUtils.isEmpty(amount)) {
						throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文格式错误，金额为空。", "OtherQueryPayImpl_4", "ebg-aqap-banks-zzb-dc"));
					}
					String accNo=element.getChildText("PayeeAcNo");
					// Records are matched by payee account and amount, and a record with no
					// matching payment throws instead of being skipped.
					PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accNo, new BigDecimal(amount));
					if (paymentInfo == null) {
						throw EBExceiptionUtil.serviceException(ResManager.loadKDString("根据返回报文的收款帐号和金额找不到相应的付款记录。", "OtherQueryPayImpl_5", "ebg-aqap-banks-zzb-dc"));
					}
					// OK gives SUCCESS, FL gives FAIL, UC or BH (BH in any case) gives SUBMITED,
					// and anything else gives UNKNOWN; FL here is final, unlike FL in the transfer
					// reply.
					String returnCode = JDomUtils.getChildText(element, "ProcessState");
					if ("OK".equals(returnCode)) {// 成功
						// Success stores fixed text rather than the bank's head message.
						EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", bankStatus, ResManager.loadKDString("交易成功", "OtherQueryPayImpl_6", "ebg-aqap-banks-zzb-dc"));
					} else if ("FL".equals(returnCode)) {// 失败
						EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
					} else if (("UC".equals(returnCode)) || ("BH".equalsIgnoreCase(returnCode))) {//处理中
						EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", bankStatus, headRsp.getResponseMessage());
					} else {
						EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
					}
				}
			}
		}

		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		// SIGDATA=0 here, unlike the transfer request.
		String s = "/eb2e/" + TRANCODE + ".do?";
		s += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=0&_locale=zh_CN";
		factory.setUri(s);
		factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
	}
}

/*
 * Builds a single cross-bank transfer request for one payment and maps the bank's reply back onto
 * that payment. pack starts from the shared body builder for the "B2ECrossBankTransfer" code, then
 * appends urgency, a fixed system flag and the payee's bank code. parse hands the raw reply to the
 * shared parser, and later status checks go through MainQryPaymentImpl.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.foreign;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonPacker;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ForeignPaymentImpl extends AbstractPayImpl implements IPay {

	@Override
	public int getBatchSize() {
		// Each request carries exactly one payment, which is why pack and parse read only index 0
		// of the list.
		return 1;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return MainQryPaymentImpl.class;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		Element root = CommonPacker.getCommonBody("B2ECrossBankTransfer", paymentInfo.getBankBatchSeqId(), paymentInfo);
		// The extra fields go into the Body element the shared builder already created, so
		// getCommonBody must return a root that contains a Body child.
		Element body = JDomUtils.getChildElement(root,"Body");
		// Urgent payments are sent with Priority "1" and all others with "0".
		JDomUtils.addChild(body,"Priority",paymentInfo.is2Urgent() ? "1" : "0");
		JDomUtils.addChild(body,"SysFlag","1");
		// 设置联行号
		JDomUtils.addChild(body,"UnionDeptId",paymentInfo.getIncomeCnaps());
		return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resData) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		CommonParser.parserCommonInfo(paymentInfo,resData);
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
		return false;
	}

	@Override
	public ConnectionFactory getConnectionFactory() {
		ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
		// Uses the same getURI(true) variant as the salary payment, whereas the salary detail
		// query calls getURI() with no argument.
		factory.setUri(ARCU_DC_Packer.getURI(true));
		configFactory(factory);
		return factory;
	}
}

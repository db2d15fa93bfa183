/*
 * Submits a salary batch of up to 500 payments as one "B2EAgentPayeeSalary" request and applies
 * the bank's reply to every payment in it. pack takes the header serial, request time, payer
 * account and total from the first payment and lists each payee as a Map entry. It also stamps the
 * configured agreement number onto every payment so that QrySalPaymentImpl can reuse it. parse
 * passes the whole list to the shared parser.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalPaymentImpl extends AbstractPayImpl implements IPay {

	@Override
	public int getBatchSize() {
		return 500;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return QrySalPaymentImpl.class;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		// The first payment's bank batch sequence id and request time form the header;
		// QrySalPaymentImpl later sends these same two values back as OrgSerialNo and OrgReqTime.
		Element root = ARCU_DC_Packer.getCommonHeader("B2EAgentPayeeSalary", paymentInfo.getBankBatchSeqId(),
				paymentInfo.getRequestTime());
		Element body = JDomUtils.addChild(root,"Body");
		// 代发交易中协议号必填
		String busiNo = RequestContextUtils.getBankParameterValue("BusiNo");
		// Unlike the query, this reads only the bank parameter, and a missing value stops packing
		// before any body field is written.
		if(StringUtils.isEmpty(busiNo)){
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
					"代发协议号必填，请在\"查询与支付\"-\"银企连接配置\"-\"银企连接通道配置\"-\"网银登录配置\"内配置代发协议号，再提交查询。", "SalPaymentImpl_0", "ebg-aqap-banks-arcu-dc"));
		}
		setBusNo(paymentInfos,busiNo);
		JDomUtils.addChild(body,"BusiNo",busiNo);
		JDomUtils.addChild(body,"PayerAcNo",paymentInfo.getAccNo());
		JDomUtils.addChild(body,"PayerAcName",paymentInfo.getAccName());
		JDomUtils.addChild(body,"Currency",paymentInfo.getCurrency());
		// TotalCount is the number of payments in this request, while Amount comes from the first
		// payment's getTotalAmount.
		JDomUtils.addChild(body,"TotalCount",paymentInfos.size() + "");
		JDomUtils.addChild(body,"Amount",paymentInfo.getTotalAmount().toString());
		Element list = JDomUtils.addChild(body,"List");
		for(int i = 0; i < paymentInfos.size(); ++i) {
			Element map = JDomUtils.addChild(list,"Map");
			paymentInfo = paymentInfos.get(i);
			// EmployeeNo is the zero-based position in the list, so three payments get 0, 1 and 2.
			JDomUtils.addChild(map,"EmployeeNo",i + "");
			JDomUtils.addChild(map,"PayeeAcNo",paymentInfo.getIncomeAccNo());
			JDomUtils.addChild(map,"PayeeAcName",paymentInfo.getIncomeAccName());
			// Payee account, name and amount are the same three values that QrySalPaymentImpl
			// joins into its matching key.
			JDomUtils.addChild(map,"Amount",paymentInfo.getAmount().toString());
		}
		return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
	}

	/**
	 * Runs inside pack so that each payment carries the agreement number that
	 * QrySalPaymentImpl.pack reads back through getBiz("BusiNo").
	 */
	private void setBusNo(List<PaymentInfo> paymentInfoList,String busNo){
		for(PaymentInfo paymentInfo:paymentInfoList){
			paymentInfo.setBiz("BusiNo",busNo);// 查询时使用
		}
	}
	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resData) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		CommonParser.parserCommonInfo(paymentInfos,resData);
		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public String getDeveloper() {
		return null;
	}

	@Override
	public String getBizCode() {
		return "B2EAgentPayeeSalary";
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
		factory.setUri(ARCU_DC_Packer.getURI(true));
		configFactory(factory);
		return factory;
	}
}

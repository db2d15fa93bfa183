/*
 * Queries the result of a salary batch sent by PaymentImpl, handling up to 2000 payments at a
 * time. pack builds a fresh message serial, records it with PackerHelper.setThreadSeq, and asks
 * about the batch by the "pay_serial" stored on the first payment. parse reads the batch state
 * from RepParam and applies it to all payments. On partial success it instead walks the tranDetail
 * rows and sets each matched payment on its own.
 */
package kd.ebg.aqap.banks.sdcs.dc.services.payment.salary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sdcs.dc.services.PackerHelper;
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
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * agencyPayQry    代发工资结果查询
 */
public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

	/**
	 * Used to log the reported batch state and any rows that match no payment.
	 */
	private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPaymentImpl.class);

	@Override
	public int getBatchSize() {
		return 2000;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);

		// This serial identifies the query message itself and differs from orderFlowNo, which
		// names the original batch.
		String serial = PackerHelper.getSeq();
		PackerHelper.setThreadSeq(serial);

		Element bodyEelement = PackerHelper.createRequestBody("agencyPayQry", serial);

		Map<String, String> map = new LinkedHashMap<>(8);

		// Reading only the first payment is enough because PaymentImpl stores one serial on every
		// payment of the batch.
		String serialNo = PaymentInfoSysFiled.get(paymentInfo, "pay_serial");
		if (StringUtils.isEmpty(serialNo))
			throw EBExceiptionUtil.payUnknownException(ResManager.loadKDString("流水号orderFlowNo为空。", "PaymentQuery_1", "ebg-aqap-banks-sdcs-dc", new Object[0]));
		map.put("orderFlowNo", serialNo);

		JDomUtils.addChild(bodyEelement, PackerHelper.crateParamElement(map));

		// The build order is the same as in PaymentImpl: the body is completed first, then the
		// root is made from it, then the report header goes in front of the XML.
		Element rootElement = PackerHelper.createRequestHander(bodyEelement);
		JDomUtils.addChild(rootElement, bodyEelement);
		StringBuilder stringBuilder = PackerHelper.createReportHander(rootElement, "agencyPayQry", serial);

		String xml = JDomUtils.root2StringNoIndentLineNoSeparator(rootElement, RequestContextUtils.getCharset());
		return stringBuilder.append(xml).toString();
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		// The batch id of the first payment is used for every row lookup in the partial-success
		// branch.
		String bankBatchSeqID = paymentInfos.get(0).getBankBatchSeqID();

		// The first 56 characters of the reply are skipped before XML parsing.
		Element root = JDomUtils.string2Root(rspStr.substring(56), RequestContextUtils.getCharset());
		Element opRep = root.getChild("opRep");
		String returnCode = opRep.getChildTextTrim("hostReturnCode");
		String errMsg = opRep.getChildTextTrim("hostErrorMessage");

		// If the host code is not all zeros, the query itself was not answered, so every payment
		// becomes UNKNOWN with the host code and message.
		if (Pattern.matches("0+", returnCode)) {
			Element repParam = opRep.getChild("RepParam");

			String state = repParam.getChildTextTrim("state");
			String errorMessage = repParam.getChildTextTrim("errorMessage");

			logger.info("状态state：" + state);
			// Example: state "0" marks all payments in the batch FAIL with the bank's
			// errorMessage, while state "3" sets them to SUBMITED.
			if("1".equals(state)) {  // 1成功，单据成功率为100%；状态为成功
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", state, "");
			} else if("0".equals(state)) { // 0失败，
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", state, errorMessage);
			} else if("3".equals(state)) { // 3 委托（银行还在执行中）
				EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", state, errorMessage);
			} else if("2".equals(state)) { // 2部分成功
				// Rows are matched by SalaryId, which PaymentImpl filled from each payment's bank
				// serial number, together with the batch id. Payments without a matching row keep
				// their earlier state.
				List<Element> list = repParam.getChild("tranDetail").getChildren("row");
				for(Element element : list) {
					String id = element.getChildText("SalaryId");
					PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, bankBatchSeqID, id);

					if(paymentInfo != null) {
						String detailState = element.getChildText("DetailState");
						// COMPLETE maps to SUCCESS and FAIL maps to FAIL; any other detail state
						// gives UNKNOWN with the row's error text.
						if("COMPLETE".equals(detailState)) {
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", detailState, "");
						} else if("FAIL".equals(detailState)) {
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", detailState, element.getChildText("DetailErrMsg"));
						} else {
							EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", detailState, element.getChildText("DetailErrMsg"));
						}
					} else {
						// A row whose id matches no payment is only logged and then skipped.
						logger.info("根据序号匹配付款失败：" + id);
					}
				}
			}
		} else {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", returnCode, errMsg);
		}
		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public String getDeveloper() {
		return null;
	}

	@Override
	public String getBizCode() {
		return null;
	}

	@Override
	public String getBizDesc() {
		return null;
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		factory.setUri(PackerHelper.addUrl());
	}
}

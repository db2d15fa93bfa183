/*
 * Asks the bank for the per-payee results of a submitted salary batch and writes each result back
 * onto the batch's payments. pack sends the original batch reference (agreement number, batch
 * serial and original request time) under a fresh request header. parse checks the response code,
 * reloads the whole batch by its bank batch sequence id, and matches each returned detail to a
 * payment by a key of payee account number, payee name and two-decimal amount. Details whose key
 * is listed in the context's "HashSetKeys" set are also collected into the context's
 * "bankDateMap". The shared same-item handlers run before and after this matching.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.salary;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.constant.PropertiesConstants;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QrySalPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

	@Override
	public int getBatchSize() {
		return 0;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		// The agreement number that SalPaymentImpl saved on the payment at submission takes
		// priority; only if it is absent does the current bank parameter apply, and packing fails
		// if neither is set.
		String busNo = paymentInfo.getBiz("BusiNo");
		if(StringUtils.isEmpty(busNo)){
			busNo = RequestContextUtils.getBankParameterValue("BusiNo");
			if(StringUtils.isEmpty(busNo)){
				throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
						"代发协议号必填，请在\"查询与支付\"-\"银企连接配置\"-\"银企连接通道配置\"-\"网银登录配置\"内配置代发协议号，再提交查询。", "SalPaymentImpl_0", "ebg-aqap-banks-arcu-dc"));
			}
		}

		// The header gets a new sequence and the current time because this is a separate request;
		// the original batch is identified by OrgSerialNo and OrgReqTime below, the latter
		// formatted as 14 digits in the pattern yyyyMMddHHmmss.
		Element root = ARCU_DC_Packer.getCommonHeader("B2EAgentSalaryDetailQry", Sequence.genSequence(), LocalDateTime.now());
		Element body = JDomUtils.addChild(root,"Body");
		JDomUtils.addChild(body,"BusiNo",busNo);
		JDomUtils.addChild(body,"OrgSerialNo",paymentInfo.getBankBatchSeqId());
		JDomUtils.addChild(body,"OrgReqTime", paymentInfo.getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
	}

	/**
	 * Replaces the request's payment list with every payment stored under the same bank batch
	 * sequence id, so the reply is matched against the whole batch and not only the payment that
	 * triggered the query; callers must use the returned list from then on.
	 */
	private List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
		PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
		List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(paymentInfo.getBankBatchSeqID());
		request.setPaymentInfos(paymentInfos);
		PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false,false);
		return paymentInfos;
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String resData) {
		Element root = JDomUtils.string2Root(resData, RequestContextUtils.getCharset());
		BankResponse bankResponse = ARCU_DC_Parser.parserCommonHeader(root);
		// Any code other than exactly "000000", including a missing code, aborts the parse with
		// the bank's code in the message and leaves every payment unchanged.
		if(null==bankResponse.getResponseCode() || !"000000".equals(bankResponse.getResponseCode())){
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询交易结果出错。银行返回:%s。",
					"QrySalPaymentImpl_7",
					"ebg-aqap-banks-arcu-dc"), bankResponse.getResponseCode()));
		}else {
			List<PaymentInfo> paymentInfos = preBatchSameItemCheck(bankPayRequest);
			
			Element body = JDomUtils.getChildElement(root, "Body");
			Element list = JDomUtils.getChildElement(body, "List");
			List<Element> mapsList = list.getChildren("Map");
			// Local keys are built with the same getKey as bank details, so a payment and a detail
			// match only when account number, name and amount all agree.
			Map<String,PaymentInfo> uniqueMap = getPaymentInfoUniques(paymentInfos);

			// Details whose key matches no payment are ignored here, and payments that no detail
			// matches keep their current state.
			for(int i = 0; i < mapsList.size(); ++i) {
				String key = getBankDataKey((Element)mapsList.get(i));
				if(uniqueMap.containsKey(key)) {
					String explain = JDomUtils.getChildText((Element)mapsList.get(i), "Explain");
					handlePayStatus((PaymentInfo)uniqueMap.get(key), explain);
				}
			}
			
			// Runs after direct matching and before backBatchSameItemHandler, and receives every
			// returned detail.
			processingBankItemDataHandler(mapsList);
			PayStatusMatchUtil.backBatchSameItemHandler(paymentInfos, false,false);
			return new EBBankPayResponse(paymentInfos);
		}
	}

	/**
	 * Acts only when the context result is a map. For each returned detail whose key is in its
	 * "HashSetKeys" set, a fresh PaymentInfo gets the status derived from Explain and is appended
	 * to the list under that key in "bankDateMap", so two details with one key yield a list of
	 * two. The map is created on first use and the result is stored back into the context.
	 */
	public void processingBankItemDataHandler(List<Element> mapsList){
		EBContext context = EBContext.getContext();
		Map<String, Object> batchQueryPayTempData = (Map<String, Object>) context.getResult();
		if (batchQueryPayTempData != null) {
			Set<String> HashSetKeys = (Set<String>) batchQueryPayTempData.get("HashSetKeys");
			if (HashSetKeys.size() > 0) {
				Map<String, List<PaymentInfo>> bankDataMap = (Map<String, List<PaymentInfo>>) batchQueryPayTempData.get("bankDateMap");
				if (bankDataMap == null)
					bankDataMap = new HashMap<>(16);
				for (Element element : mapsList) {
					String bankDataKey = getBankDataKey(element);
					if (HashSetKeys.contains(bankDataKey)) {
						String explain = JDomUtils.getChildText(element, "Explain");
						PaymentInfo tempInfo = new PaymentInfo();
						tempInfo.setToGiveUp(false);//设置放弃查询标志为false
						handlePayStatus(tempInfo, explain);

						List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
						if (tempList == null)
							tempList = new ArrayList<>(16);
						tempList.add(tempInfo);
						bankDataMap.put(bankDataKey, tempList);
						batchQueryPayTempData.put("bankDateMap", bankDataMap);
					}
				}
			}
			context.setResult(batchQueryPayTempData);
		}
	}
	@Override
	public String getDeveloper() {
		return null;
	}

	@Override
	public String getBizCode() {
		return "B2EAgentSalaryDetailQry";
	}

	@Override
	public String getBizDesc() {
		return null;
	}

	/**
	 * Explain is checked for the SUCCESS marker first and then for FAIL, both read from
	 * PropertiesConstants; a text containing both counts as success, and one with neither sets
	 * UNKNOWN while keeping the raw text.
	 */
	private void handlePayStatus(PaymentInfo tempInfo, String explain){
		if(-1 != explain.indexOf(PropertiesConstants.getValue("SUCCESS"))){
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, "",
					ResManager.loadKDString("银行返回成功",
							"QrySalPaymentImpl_2", "ebg-aqap-banks-arcu-dc"),explain);
		}else if(-1 != explain.indexOf(PropertiesConstants.getValue("FAIL"))){
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, "",
					ResManager.loadKDString("银行返回失败", 
							"QrySalPaymentImpl_4", "ebg-aqap-banks-arcu-dc"),explain);
		}else {
			// 状态无法匹配，置为未知状态
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, "",
					ResManager.loadKDString("明细无法匹配", 
							"QrySalPaymentImpl_6", "ebg-aqap-banks-arcu-dc"),explain);
		}
	}

	private String getBankDataKey(Element element){
		String payeeAcNo = JDomUtils.getChildText(element, "PayeeAcNo");
		String amountStr = JDomUtils.getChildText(element, "Amount");
		String payeeAcName = JDomUtils.getChildText(element, "PayeeAcName");
		// Amount is parsed as a BigDecimal, so a missing or non-numeric Amount throws
		// NumberFormatException.
		String key = getKey(payeeAcNo,payeeAcName,new BigDecimal(amountStr));
		return key;
	}
	/**
	 * Joins account number, name and amount with no separator; for example "123", "X" and 100.5
	 * give "123X100.50". setScale(2) is called without a rounding mode, so an amount that would
	 * need rounding to two decimals throws ArithmeticException.
	 */
	private String getKey(String incomeAccNo,String incomeAccName,BigDecimal amount){
		StringBuilder sb = new StringBuilder();
		sb.append(incomeAccNo).append(incomeAccName);
		sb.append(amount.setScale(2).toPlainString());
		return sb.toString();
	}

	/**
	 * A later payment overwrites an earlier one with the same key, so of several entries with
	 * identical account, name and amount only the last is matched directly.
	 */
	public Map<String, PaymentInfo> getPaymentInfoUniques(List<PaymentInfo> paymentInfos) {
		Map<String, PaymentInfo> uniqueMap = new ConcurrentHashMap<>();
		for (PaymentInfo paymentInfo : paymentInfos) {
			String incomeAccNo = paymentInfo.getIncomeAccNo();
			String incomeAccName = paymentInfo.getIncomeAccName();
			String key = getKey(incomeAccNo,incomeAccName,paymentInfo.getAmount());
			uniqueMap.put(key, paymentInfo);
		}
		return uniqueMap;
	}

	@Override
	public ConnectionFactory getConnectionFactory() {
		ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
		// Calls getURI() without the true argument that both payment classes pass.
		factory.setUri(ARCU_DC_Packer.getURI());
		configFactory(factory);
		return factory;
	}
}

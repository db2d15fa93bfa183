/*
 * Asks the bank for the result of an earlier batch transfer, using its batch sequence id, and
 * turns each returned row into a final SUCCESS or FAIL. parse reloads the whole batch from storage
 * and matches rows with PaymentImpl.selectPaymentInfo. It then stores status records for
 * duplicate-keyed rows in the map held by EBContext's result, keyed by payee account, payee name
 * and amount. PayStatusMatchUtil is called before and after matching to handle batches with
 * identical items, and the response is built from the reloaded list.
 */
package kd.ebg.aqap.banks.jxnx.dc.services.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jxnx.dc.services.Parser;
import kd.ebg.aqap.banks.jxnx.dc.util.FactoryUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.util.PayStatusMatchUtil;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
	public int getBatchSize() {
		return 0;
	}

	@Override
	public ConnectionFactory getConnectionFactory(){
		ConnectionFactory factory = super.getConnectionFactory();
		return FactoryUtil.setFactory(factory, "B2EBatchTrsResQry");
	}

	public String pack(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		org.jdom2.Element Message = JDomUtils.createRoot("Message");
		org.jdom2.Element Head = JDomUtils.addChild(Message, "Head");
		JDomUtils.addChild(Head, "TrsCode","B2EBatchTrsResQry");
		JDomUtils.addChild(Head, "ERPTrsTimestamp", DateTimeUtils.format(new java.util.Date(), "yyyy-MM-dd HH:mm:ss"));

		org.jdom2.Element Body = JDomUtils.addChild(Message, "Body");
		// This must equal the ERPJnlNo that PaymentImpl.pack sent, because that number is how the
		// bank finds the batch.
		JDomUtils.addChild(Body, "HistoryERPJnlNo", paymentInfo.getBankBatchSeqId());

		return JDomUtils.root2String(Message, RequestContextUtils.getCharset());
	}

	public EBBankPayResponse parse(BankPayRequest request, String respData) {
		List<PaymentInfo> paymentInfos = request.getPaymentInfos();
		org.jdom2.Element respElement = JDomUtils.string2Root(respData, RequestContextUtils.getCharset());
		BankResponse response = Parser.parseHeader(respElement);
		// A failed header leaves the state unknown rather than failed, so a later query can try
		// again.
		if (!"000000".equals(response.getResponseCode())) {
			EBGBusinessUtils.setPaymentState(paymentInfos,
					PaymentState.UNKNOWN,
					ResManager.loadKDString("交易结果未知", "QryPaymentImpl_0", "ebg-aqap-banks-jsnx-dc",
							new Object[0]),
					response.getResponseCode(), response.getResponseMessage());
			return new EBBankPayResponse(paymentInfos);
		}

		org.jdom2.Element ReturnBody = respElement.getChild("Body");

		org.jdom2.Element List = ReturnBody.getChild("List");
		List<org.jdom2.Element> ReturnList1 = List.getChildren("Map");
		String ReturnCode = "";
		String ReturnMsg = "";
		String PayerAcNo = "";
		String PayeeAcNo = "";
		String PayeeAcName = "";
		String Amount = "";
		// With no Map rows, every payment stays UNKNOWN and the stored batch is not reloaded.
		if (null == ReturnList1 || ReturnList1.size() == 0) {
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知,银行返回的<Map>节点为空.无法确定交易状态.", "QryPaymentImpl_1", "ebg-aqap-banks-jsnx-dc",
					new Object[0]), "", "");
			return new EBBankPayResponse(paymentInfos);
		}
		// Swaps the request's payments for all stored payments of the same batch, so the status
		// updates and the returned response cover the whole batch and not only the items passed
		// in.
		paymentInfos = preBatchSameItemCheck(request);
		for (int i = 0; i < ReturnList1.size(); i ++) {
			org.jdom2.Element ReturnList = ReturnList1.get(i);
			ReturnCode = ReturnList.getChildTextTrim("ReturnCode");
			ReturnMsg = ReturnList.getChildTextTrim("ReturnMsg");
			PayerAcNo = ReturnList.getChildTextTrim("PayerAcNo");
			PayeeAcNo = ReturnList.getChildTextTrim("PayeeAcNo");
			PayeeAcName = ReturnList.getChildTextTrim("PayeeAcName");
			Amount = ReturnList.getChildTextTrim("Amount");
			// Unlike PaymentImpl.parse, matched items are not removed, so rows with identical
			// fields all resolve to the same first payment.
			PaymentInfo paymentInfo = PaymentImpl.selectPaymentInfo(request.getPaymentInfoAsArray(), PayerAcNo, PayeeAcNo, PayeeAcName, Amount);
			if(null == paymentInfo){
				continue;
			}
			// In a query, any code other than 000000 is final and gives FAIL, whereas
			// PaymentImpl.parse gives UNKNOWN.
			handlePayStatus(paymentInfo, ReturnCode, ReturnMsg);
		}
		//数据处理
		processingBankItemDataHandler(ReturnList1);
		// Runs on the reloaded list after the per-row statuses and the context map are filled in,
		// which is why it comes last.
		PayStatusMatchUtil.backBatchSameItemHandler(request.getPaymentInfos(), false, false);

		return new EBBankPayResponse(request.getPaymentInfos());
	}

	private List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(request.getPaymentInfos().get(0).getBankBatchSeqID());
		request.setPaymentInfos(paymentInfos);
		PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
		return paymentInfos;
	}

	public void processingBankItemDataHandler(List<org.jdom2.Element> ReturnList1) {
		EBContext context = EBContext.getContext();
		// The context result is expected to be a Map that holds "HashSetKeys" and may hold
		// "bankDateMap". When it is null, nothing is recorded.
		Map batchQueryPayTempData = (Map) context.getResult();
		if(batchQueryPayTempData != null) {
			//合并银行返回名称一致的交易明细数据
			Set<String> HashSetKeys =    (Set)batchQueryPayTempData.get("HashSetKeys");
			// Records are collected only when at least one duplicate key was registered; otherwise
			// the map is written back unchanged.
			if(HashSetKeys.size() > 0)
			{
				Map<String,List<PaymentInfo>> bankDataMap = (Map<String, List<PaymentInfo>>) batchQueryPayTempData.get("bankDateMap");
				if(bankDataMap == null)
				{
					bankDataMap = new HashMap<String,List<PaymentInfo>>(16);
				}
				for(org.jdom2.Element element : ReturnList1)
				{
					String bankDataKey =  getBankDataKey(element);
					// Rows are compared by the same payee, name and amount key that getBankDataKey
					// builds. A row whose key is not in the set is skipped.
					if(HashSetKeys.contains(bankDataKey))
					{
						//交易结果
						String ReturnCode = element.getChildTextTrim("ReturnCode");
						String ReturnMsg = element.getChildTextTrim("ReturnMsg");
						// A fresh PaymentInfo holds only this row's status, so a list under one
						// key keeps one record per bank row, in reply order.
						PaymentInfo tempInfo = new PaymentInfo();
						tempInfo.setToGiveUp(false);
						handlePayStatus(tempInfo, ReturnCode, ReturnMsg);
						List<PaymentInfo> tempList = bankDataMap.get(bankDataKey);
						if(tempList == null)
						{
							tempList = new ArrayList<PaymentInfo>(16);
						}
						tempList.add(tempInfo);
						bankDataMap.put(bankDataKey,tempList);
						// The map is stored under "bankDateMap", spelled as in the get above, so
						// the two must stay the same.
						batchQueryPayTempData.put("bankDateMap",bankDataMap);
					}

				}
			}
			// The updated map is placed back as the context result so later steps in the same
			// context can read it.
			context.setResult(batchQueryPayTempData);
		}
	}

	public PaymentInfo handlePayStatus(PaymentInfo paymentInfo, String returnCode, String returnMsg) {

		// Sets the state on the given object, which is also returned, so callers can pass either a
		// real payment or a temporary holder.
		if ("000000".equals(returnCode)) {
			EBGBusinessUtils
					.setPaymentState(paymentInfo,
							PaymentState.SUCCESS, "", returnCode, returnMsg);
		} else {
			EBGBusinessUtils
					.setPaymentState(paymentInfo,
							PaymentState.FAIL, "", returnCode, returnMsg);
		}
		return paymentInfo;
	}

	private String getBankDataKey(org.jdom2.Element element)
	{
		String incomeNo = element.getChildText("PayeeAcNo");//收款信息
		String incomeName = element.getChildText("PayeeAcName");
		String amount =  element.getChildText("Amount");
		StringBuilder buffer = new StringBuilder();
		try {
			// Text is read without trimming, so surrounding spaces become part of the key. Payee
			// 6222, name A and amount 100.5 give "6222A100.50". An amount with more than two
			// decimals, such as 1.234, makes setScale(2) throw with no rounding mode, and a
			// missing or non-numeric amount also fails; both are raised as an amount format error.
			buffer.append(incomeNo).append(incomeName).append(new BigDecimal(amount).setScale(2).toString());
		} catch (Exception e) {
			throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips(), e);
		}
		return buffer.toString();
	}

	public String getDeveloper() {
		return null;
	}

	public String getBizCode() {
		// Returns the same trade code that pack writes as TrsCode.
		return "B2EBatchTrsResQry";
	}

	public String getBizDesc() {
		return null;
	}
}

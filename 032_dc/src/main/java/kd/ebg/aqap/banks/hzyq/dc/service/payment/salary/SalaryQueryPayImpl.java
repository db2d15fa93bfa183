/*
 * Queries the outcome of a salary batch sent by SalaryPayImpl, using trade code BY0009 and the
 * batch's bank sequence id. parse throws when the head retCode is not "0". Payments are marked
 * SUBMITED while batchState is 01 to 03 and UNKNOWN for unrecognized states. For 00 or 98 each
 * returned row is matched to a payment by account and amount. Before matching, parse reloads every
 * payment of the batch and runs PayStatusMatchUtil's same-item check. Afterwards, rows whose key
 * is listed in the EBContext result are recorded, so backBatchSameItemHandler can settle payments
 * that share account, name and amount.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.salary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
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
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay
{
	private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryQueryPayImpl.class);
	private static final String tradeName="BY0009";
	@Override
	public int getBatchSize() {
		return 20;
	}

	@Override
	public String getDeveloper() {
		return "";
	}
	@Override
	public String getBizCode() {
		return "";
	}
	@Override
	public String getBizDesc() {
		return "";
	}

	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// Only payments first sent through SalaryPayImpl are queried here; a null implementation
		// class name throws NullPointerException.
		return paymentInfo.getImplClassName().equals(SalaryPayImpl.class.getName());
	}

	public String pack(BankPayRequest request){

		PaymentInfo[] paymentInfos=Utils.listToArray(request.getPaymentInfos());
		Element root = new Element("body");

		//head部
		Element head = HZYQ_Packer.createHZYQRoot(tradeName);
		JDomUtils.addChild(root, head);

		//map部
		Element map = new Element("map");
		// wageNo is left empty, so the batch is found only by erpBatchNo. That is the first
		// payment's bank batch sequence id, the same value BY0008 sent.
		JDomUtils.addChild(map, "wageNo", "");   //发放后银行返回的任务编号
		JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());  //批次号
		JDomUtils.addChild(root, map);

		String encoding = RequestContextUtils.getCharset();
		String RspMsg=JDomUtils.root2String(root,encoding);
		// Framed exactly like the payment request: headnumber prefix first, then the TCommon wrap.
		String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;

		return TCommon.createCommonMsg(rspmsg);
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest request, String bankReturnMsg) {

		List<PaymentInfo> paymentInfos=request.getPaymentInfos();
		//解析返回报文
		Element root = JDomUtils.string2Root(bankReturnMsg, RequestContextUtils.getCharset());
		Element head = JDomUtils.getChildElement(root, "head");
		String erpSysCode = JDomUtils.getChildText(head, "erpSysCode");
		String custNo = JDomUtils.getChildText(head, "custNo");
		String TradeName = JDomUtils.getChildText(head, "tradeName");
		String retCode = JDomUtils.getChildText(head, "retCode");
		String retMsg = JDomUtils.getChildText(head, "retMsg");
		// Any retCode other than "0", including a missing one, throws a pay-unknown exception
		// carrying retMsg, so no payment state changes.
		if ("0".equals(retCode)) {
		}else {
			String errorMsg = String.format(ResManager.loadKDString("代发查询失败 :%s。", "SalaryQueryPayImpl_14", "ebg-aqap-banks-hzyq-dc")
					, retMsg);
			throw EBExceiptionUtil.payUnknownException(errorMsg);
		}

		Element map = JDomUtils.getChildElement(root, "map");
		String recordTotal = JDomUtils.getChildText(map, "recordTotal"); //总笔数
		// 01, 02 and 03 mean the batch is still in progress. Only 00 and 98 carry per-row results
		// in loopData.
		String batchState = JDomUtils.getChildText(map, "batchState"); //批次状态
		if ("01".equals(batchState) ||
				"02".equals(batchState) ||
				"03".equals(batchState)) {
			// batchState is stored as the bank code on every payment of the request.
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", batchState, "");
		}else if ("00".equals(batchState) ||
				"98".equals(batchState)) {
			Element loopData = JDomUtils.getChildElement(root, "loopData");
			if (loopData == null) {
				throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行返回的xml错误，loopData节点不存在。", "SalaryQueryPayImpl_11", "ebg-aqap-banks-hzyq-dc"));
			}
			// The batch is reloaded by its sequence id and stored back into the request. The
			// matching below, backBatchSameItemHandler and the returned response therefore all use
			// the reloaded list rather than the one passed in.
			paymentInfos = this.preBatchSameItemCheck(request);
			//获取多个row节点
			List<Element> list = loopData.getChildren("row");
			for (int i = 0; i < list.size(); i++) {
				Element row = list.get(i);
				String bankAcc = row.getChildTextTrim("bankAcc");
				String amt = row.getChildTextTrim("amt");
				// setScale(2) has no rounding mode: "100.5" becomes 100.50, but "100.505" throws
				// ArithmeticException. A missing amt fails before any later row is handled.
				BigDecimal amount = new BigDecimal(amt.trim());
				amount = amount.setScale(2);
				String payState = row.getChildTextTrim("payState");
				String payMsg = row.getChildTextTrim("payMsg");
				// Rows with no payment of that account and amount are skipped here and left to the
				// handler below.
				PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, bankAcc, amount);
				if (null != paymentInfo) {
					this.handlePayStatus(paymentInfo, payState, payMsg);
				}
			}

			this.processingBankItemDataHandler(list);
			PayStatusMatchUtil.backBatchSameItemHandler(request.getPaymentInfos(), false, false);

		}else {
			// Unrecognized or missing batch states leave every payment UNKNOWN, with batchState as
			// its code.
			EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", batchState, "");
		}
		return new EBBankPayResponse(request.getPaymentInfos());
	}
	/**
	 * Must run before rows are matched, because it replaces the request's payments and prepares
	 * the same-item bookkeeping that backBatchSameItemHandler later reads.
	 */
	private List<PaymentInfo> preBatchSameItemCheck(BankPayRequest request) {
		List<PaymentInfo> paymentInfos = PaymentInfoService.getInstance().selectByBankBatchSeqID(
				request.getPaymentInfos().get(0).getBankBatchSeqID());
		request.setPaymentInfos(paymentInfos);
		PayStatusMatchUtil.preBatchSameItemCheck(paymentInfos, false, false);
		return paymentInfos;
	}
	//处理银行明细数据，当业务数据当成一笔
	public void processingBankItemDataHandler(List<Element> elementList) {
		EBContext context = EBContext.getContext();
		Map<String, Object> batchQueryPayTempData = (Map)context.getResult();
		if (batchQueryPayTempData != null) {
			Set<String> HashSetKeys = (Set)batchQueryPayTempData.get("HashSetKeys");
			if (HashSetKeys.size() > 0) {
				Map<String, List<PaymentInfo>> bankDataMap = (Map)batchQueryPayTempData.get("bankDateMap");
				if (bankDataMap == null) {
					bankDataMap = new HashMap(16);
				}

				for (Element element : elementList) {
					String bankDataKey = this.getBankDataKey(element);
					if (HashSetKeys.contains(bankDataKey)) {

						String payState = element.getChildTextTrim("payState");
						String payMsg = element.getChildTextTrim("payMsg");

						PaymentInfo tempInfo = new PaymentInfo();
						tempInfo.setToGiveUp(false);
						this.handlePayStatus(tempInfo, payState, payMsg);

						List<PaymentInfo> tempList = (List)bankDataMap.get(bankDataKey);
						if (tempList == null) {
							tempList = new ArrayList(16);
						}

						((List)tempList).add(tempInfo);
						bankDataMap.put(bankDataKey, tempList);
						// The map is put back on each hit; it is the same map object, so repeated
						// puts only ensure it is present.
						batchQueryPayTempData.put("bankDateMap", bankDataMap);
					}
				}
			}

			context.setResult(batchQueryPayTempData);
		}
	}

	/**
	 * payState "0" gives SUCCESS with a localized message, and "2" gives FAIL with the bank's
	 * payMsg. Anything else, including null, gives UNKNOWN. The same object is returned.
	 */
	public PaymentInfo handlePayStatus(PaymentInfo tempInfo, String payState, String payMsg) {

		if ("0".equals(payState)) {
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.SUCCESS, "", payState, ResManager.loadKDString("处理成功", "SalaryQueryPayImpl_2", "ebg-aqap-banks-hzyq-dc"));
		} else if ("2".equals(payState)) {
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.FAIL, "", payState, payMsg);
		} else {
			EBGBusinessUtils.setPaymentState(tempInfo, PaymentState.UNKNOWN, "", payState, payMsg);
		}
		return tempInfo;

	}
	/**
	 * The key joins account, name and a two-decimal amount with no separator: bankAcc "123",
	 * userName "abc", amt "5" gives "123abc5.00". Missing account or name appends "null". A
	 * missing or bad amount raises a service exception with the amount-format tip.
	 */
	private String getBankDataKey(Element element) {
		String incomeNo = element.getChildText("bankAcc");
		String incomeName = element.getChildText("userName");
		String amount = element.getChildText("amt");
		StringBuilder buffer = new StringBuilder();
		try {
			buffer.append(incomeNo).append(incomeName).append((new BigDecimal(amount)).setScale(2).toString());
		} catch (Exception e) {
			throw EBExceiptionUtil.serviceException(ShowTipUtil.getAmountErrorFormatTips(), e);
		}

		return buffer.toString();
	}
	/**
	 * Same URI setup as SalaryPayImpl: a failed parameter read is logged and an empty URI is still
	 * set.
	 */
	@Override
	public void configFactory(ConnectionFactory connectionFactory) {
		super.configFactory(connectionFactory);
		String uri="";
		try{
			uri = RequestContextUtils.getBankParameterValue("uri");
		}catch(Exception e){
			log.error("杭州银企获取uri异常",e);
		}
		log.info("杭州财政系统URI路径:{}",uri);
		connectionFactory.setUri(uri);
	}
}

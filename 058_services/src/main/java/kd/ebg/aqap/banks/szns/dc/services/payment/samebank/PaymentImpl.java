/*
 * Builds and reads the XML messages for one CNY payment between two accounts at the same bank,
 * sent as B2EBankInnerTransfer. match accepts pay payments that are flagged same-bank and are in
 * CNY. pack fills the Map under Body/List of the head from Packer with the payer and payee account
 * numbers and names, the amount and the remark. configFactory builds the URI from the biz code and
 * the OpNo bank parameter, and parse sets the payment state from the header code and then the
 * body's ReturnCode. Unlike the cross-bank message, no currency, payee bank, path or priority
 * fields are sent.
 */
package kd.ebg.aqap.banks.szns.dc.services.payment.samebank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szns.dc.services.payment.Packer;
import kd.ebg.aqap.banks.szns.dc.services.payment.Parser;
import kd.ebg.aqap.banks.szns.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.sdk.ebg.trd.exception.SDKException;
import kd.sdk.ebg.trd.jdom.SDKElement;
import kd.sdk.ebg.trd.jdom.SDKElementUtil;

/**
 * 银企直联行内转账，报文名 B2EBankInnerTransfer
 */
public class PaymentImpl extends AbstractPayImpl
        implements IPay {

	/**
	 * Kept at 1 because pack writes only paymentInfos.get(0) into the message.
	 */
	@Override
	public int getBatchSize() {
		return 1;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return QryPaymentImpl.class;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		try{
			// Everything sits inside the try, so an SDKException from any step, including
			// buildHead, is rethrown as a service exception.
			List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
			PaymentInfo paymentInfo = paymentInfos.get(0);
			String hostTxnName = this.getBizCode();
			SDKElement xmlTree = Packer.buildHead(hostTxnName, paymentInfo.getBankBatchSeqId());
			SDKElement bodyNode = SDKElementUtil.getChild(xmlTree,"Body");
			// Assumes buildHead already created Body, List and Map; all payment fields go into
			// that single Map.
			SDKElement mapS = SDKElementUtil.getChild(bodyNode,"List").getChild("Map");
			SDKElementUtil.addChild(mapS,"PayerAcNo",paymentInfo.getAccNo());
			// The payer name is sent here, which the cross-bank message does not include.
			SDKElementUtil.addChild(mapS,"PayerAcName",paymentInfo.getAccName());
			SDKElementUtil.addChild(mapS,"PayeeAcNo",paymentInfo.getIncomeAccNo());
			SDKElementUtil.addChild(mapS,"PayeeAcName",paymentInfo.getIncomeAccName());
			SDKElementUtil.addChild(mapS,"Amount", paymentInfo.getAmount().toString());
            //用途，最多取前40个字符
            if(StringUtils.isNotEmpty(paymentInfo.getExplanation())){
                String memo = paymentInfo.getExplanation();
                // A 50-char explanation is cut to chars 0 to 39, while one of 40 chars or fewer
                // passes unchanged.
                memo = memo.length() > 40?memo.substring(0,40):memo;
                SDKElementUtil.addChild(mapS,"Remark",memo);
            }else{
                // Remark is written even when the explanation is empty, so the element stays in
                // every request.
                SDKElementUtil.addChild(mapS,"Remark","");
            }
			return SDKElementUtil.root2String(xmlTree,RequestContextUtils.getCharset());
		}catch (SDKException sdkex){
			throw EBExceiptionUtil.serviceException(sdkex);
		}
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
		try{
			// Decoded with the same request context charset that pack used to encode the request.
			SDKElement xmlTree = SDKElementUtil.string2Root(rspStr,RequestContextUtils.getCharset());
			BankResponse bankResponse = Parser.parseHeader(xmlTree);
			List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

			// Any header code other than 000000 skips the body entirely and records the header's
			// code and message instead.
			if("000000".equals(bankResponse.getResponseCode())){
				SDKElement bodyNode = SDKElementUtil.getChild(xmlTree,"Body");
				SDKElement mapS = SDKElementUtil.getChild(bodyNode,"List").getChild("Map");
				String returnCode = SDKElementUtil.getChildTextTrim(mapS,"ReturnCode");
				String returnMsg = SDKElementUtil.getChildTextTrim(mapS,"ReturnMsg");
				// 返回码 00~03 视为已提交银行
				if("00".equals(returnCode) || "01".equals(returnCode) || "02".equals(returnCode) || "03".equals(returnCode)){
					// Codes 00 to 03 mark the payment SUBMITED. For example, 03 is submitted,
					// while 05 stays UNKNOWN, so no outcome here becomes a final failure.
					EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.SUBMITED,
							ResManager.loadKDString("提交银行成功","PaymentImpl_0","ebg-aqap-banks-szns-dc",new Object[0]),
							returnCode,returnMsg);
				}else {
					EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.UNKNOWN,
							ResManager.loadKDString("交易未确认。","PaymentImpl_1","ebg-aqap-banks-szns-dc",new Object[0]),
							returnCode,returnMsg);
				}
			}else{
				EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.UNKNOWN,
						ResManager.loadKDString("交易未确认","PaymentImpl_2","ebg-aqap-banks-szns-dc",new Object[0]),
						bankResponse.getResponseCode(), bankResponse.getResponseMessage());
			}
			// Returns the request's own PaymentInfo list, which now holds the states just set.
			return new EBBankPayResponse(paymentInfos);
		}catch(SDKException sdkEx){
			throw EBExceiptionUtil.serviceException(sdkEx);
		}
	}

	@Override
	public String getDeveloper() {
		return "ebgdev";
	}

	@Override
	public String getBizCode() {
		return "B2EBankInnerTransfer";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("银企直联行内转账","PaymentImpl_4","ebg-aqap-banks-szns-dc",new Object[0]);
	}

	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// Mirrors the cross-bank match, except that is2SameBank must be true; the currency must
		// equal CNY exactly, while the sub-type pay ignores case.
		return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank()
				&& "CNY".equals(paymentInfo.getIsoCurrencyCode());
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		String prefixDir = "/eweb/";
		String postfixDir = ".do?userPassword=";
		String path = prefixDir + this.getBizCode() + postfixDir;
		String operator = RequestContextUtils.getParameter().getBankParameter("OpNo");
		// With OpNo A1 this yields /eweb/B2EBankInnerTransfer.do?userPassword=A1&SIGDATA=1.
		path = path + operator + "&SIGDATA=1";
		factory.setUri(path);
		// Called after setUri, so the base class works with the path set here.
		super.configFactory(factory);
	}
}

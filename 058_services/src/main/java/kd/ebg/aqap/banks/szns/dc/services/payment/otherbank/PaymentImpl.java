/*
 * Builds and reads the XML messages for one CNY payment to an account at another bank, sent as
 * B2ECrossBankTransfer. match picks payments with sub-type pay that are not same-bank and are in
 * CNY. pack fills the Map under Body/List of the head from Packer with the payer, currency, payee,
 * amount and payee-bank fields. configFactory sets the request URI, and parse reads the bank's
 * reply through Parser and sets the state of each payment.
 */
package kd.ebg.aqap.banks.szns.dc.services.payment.otherbank;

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

/*
 * 银企直联跨行转账，报文名 B2ECrossBankTransfer
 */
public class PaymentImpl extends AbstractPayImpl
        implements IPay {

	/**
	 * Returns 1 because pack writes only the first PaymentInfo of the request into the message, so
	 * any further entries would not be sent.
	 */
	@Override
	public int getBatchSize() {
		return 1;
	}

	/**
	 * Names QryPaymentImpl as the query implementation paired with this payment type.
	 */
	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return QryPaymentImpl.class;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		SDKElement xmlTree = null;
		try{
			String hostTxnName = this.getBizCode();
			xmlTree = Packer.buildHead(hostTxnName,paymentInfo.getBankBatchSeqId());
			// 获得body节点
			SDKElement bodyNode = SDKElementUtil.getChild(xmlTree,"Body");
			// Relies on the head from Packer.buildHead already holding Body, List and Map; every
			// payment field below goes into that one Map.
			SDKElement mapS = SDKElementUtil.getChild(bodyNode,"List").getChild("Map");
			SDKElementUtil.addChild(mapS,"PayerAcNo",paymentInfo.getAccNo());
			SDKElementUtil.addChild(mapS,"Currency",paymentInfo.getCurrency());
			SDKElementUtil.addChild(mapS,"PayeeAcNo",paymentInfo.getIncomeAccNo());
			SDKElementUtil.addChild(mapS,"PayeeAcName",paymentInfo.getIncomeAccName());
			SDKElementUtil.addChild(mapS,"Amount",paymentInfo.getAmount().toString());
			// The payee bank is given by its CNAPS number and its name, since the payee
			// account is held at another bank.
			SDKElementUtil.addChild(mapS,"UnionDeptId",paymentInfo.getIncomeCnaps());
			SDKElementUtil.addChild(mapS,"PayeeBankName",paymentInfo.getIncomeBankName());
			// PayPathCode and Priority are fixed values sent with every cross-bank transfer and
			// are never taken from the PaymentInfo.
			SDKElementUtil.addChild(mapS,"PayPathCode","1002");
			SDKElementUtil.addChild(mapS,"Priority","0");
            //用途，最多取前40个字符
            if(StringUtils.isNotEmpty(paymentInfo.getExplanation())){
                String memo = paymentInfo.getExplanation();
                // Truncation counts Java chars: a 55-char explanation is cut to its first 40,
                // while a 12-char one is sent whole.
                memo = memo.length() > 40?memo.substring(0,40):memo;
                SDKElementUtil.addChild(mapS,"Remark",memo);
            }else{
                // An empty Remark is still added, so the element is present in every request.
                SDKElementUtil.addChild(mapS,"Remark","");
            }

			// Encoded with the request context charset, which is the same one parse uses to decode
			// the reply.
			String resultMsg = SDKElementUtil.root2String(xmlTree,RequestContextUtils.getCharset());

			return resultMsg;
		}catch (SDKException sdkex){
			throw EBExceiptionUtil.serviceException(sdkex);
		}
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
		try{
			SDKElement xmlTree = SDKElementUtil.string2Root(rspStr,RequestContextUtils.getCharset());
			BankResponse bankResponse = Parser.parseHeader(xmlTree);
			List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

			// The body is read only when the header code is 000000; any other header code puts
			// every payment in UNKNOWN with the header's own code and message.
			if("000000".equals(bankResponse.getResponseCode())) {
				SDKElement bodyNode = SDKElementUtil.getChild(xmlTree,"Body");
				SDKElement mapS = SDKElementUtil.getChild(bodyNode,"List").getChild("Map");
				String returnCode = SDKElementUtil.getChildTextTrim(mapS,"ReturnCode");
				String returnMsg = SDKElementUtil.getChildTextTrim(mapS,"ReturnMsg");
				// 返回码 00~03 视为已提交银行
				if("00".equals(returnCode) || "01".equals(returnCode) || "02".equals(returnCode) || "03".equals(returnCode)) {
					// For example, ReturnCode 02 gives SUBMITED and keeps the bank's code and
					// message, while 04 or an empty code falls to UNKNOWN; no branch here marks a
					// payment as failed.
					EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.SUBMITED,
							ResManager.loadKDString("提交银行成功","PaymentImpl_0","ebg-aqap-banks-szns-dc",new Object[0]),
							returnCode, returnMsg);
				} else {
					EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
							ResManager.loadKDString("交易未确认。","PaymentImpl_1","ebg-aqap-banks-szns-dc",new Object[0]),
							returnCode, returnMsg);
				}
			}else{
				EBGBusinessUtils.setPaymentState(paymentInfos,PaymentState.UNKNOWN,
						ResManager.loadKDString("交易未确认","PaymentImpl_2","ebg-aqap-banks-szns-dc",new Object[0]),
						bankResponse.getResponseCode(),bankResponse.getResponseMessage());
			}
			// Returns the request's own PaymentInfo list, which now carries the states set above.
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
		return "B2ECrossBankTransfer";
	}

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("银企直联跨行转账","PaymentImpl_3","ebg-aqap-banks-szns-dc",new Object[0]);
	}

	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// The sub-type test ignores case but the currency must be exactly CNY; the samebank
		// PaymentImpl uses the same test with is2SameBank true, so each CNY pay payment matches
		// exactly one of the two.
		return "pay".equalsIgnoreCase(paymentInfo.getSubBizType())&&!paymentInfo.is2SameBank()
				&&"CNY".equals(paymentInfo.getIsoCurrencyCode());
	}

	@Override
	public void configFactory(ConnectionFactory factory) {
		String prefixDir = "/eweb/";
		String postfixDir = ".do?userPassword=";
		// With OpNo A1 the URI becomes /eweb/B2ECrossBankTransfer.do?userPassword=A1&SIGDATA=1, so
		// the OpNo bank parameter is placed as the userPassword query value.
		String path = prefixDir + this.getBizCode() + postfixDir;
		String opName = RequestContextUtils.getParameter().getBankParameter("OpNo");
		path = path + opName + "&SIGDATA=1";
		factory.setUri(path);
		// setUri runs before the superclass call, so the base configuration runs with this path
		// already in place.
		super.configFactory(factory);
	}
}
